/*
 * Wraps Java reflection so callers can find and invoke platform methods and public fields by name.
 * runMethod and getMethod both go through findMethod, which builds the parameter-type list from
 * the arguments' runtime classes. runMethod then invokes the found method through testMethod.
 * Failures are swallowed: runMethod, getMethod, getField and isClassExist return null or false,
 * while getValue rethrows as GeminiMethodNotFoundException.
 */
package in.sydavel.android.multisimlib;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {
	private static final String LOG_TAG = "ReflectionHelper";

	private static boolean debug = false;

	/**
	 * Searches the runtime class of the TelephonyManager service for methods with one parameter:
	 * long when type is "long", int for any other value. If classReturned is "-", method(slotID)
	 * is invoked on the manager. Otherwise classReturned(slotID) is invoked statically, and
	 * method() is then invoked on its result. Every failure, including a missing method, becomes
	 * GeminiMethodNotFoundException carrying the method name.
	 */
	public static Object getValue(String classReturned, String method, int slotID, String type, Context context)
			throws GeminiMethodNotFoundException {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Object outPut = null;
		try {
			Class[] param = new Class[1];
			if (type.equals("long")) {
				param[0] = long.class;
			} else {
				param[0] = int.class;
			}

			Object[] paramsObj = new Object[1];
			paramsObj[0] = slotID;

			Class<?> c = Class.forName(telephonyManager.getClass().getName());
			if (!classReturned.equals("-")) {
				Method m = c.getMethod(classReturned, param);
				Object smsObj = m.invoke(null, paramsObj);

				Method method_value = c.getMethod(method);
				outPut = method_value.invoke(smsObj);
			} else {
				Method method_value = c.getMethod(method, param);
				outPut = method_value.invoke(telephonyManager, paramsObj);
			}
		} catch (Exception e) {
			throw new GeminiMethodNotFoundException(method);
		}

		if (debug) {
			Log.d(LOG_TAG, "output:" + outPut);
		}
		return outPut;
	}

	/**
	 * Catches Throwable as well, so a class whose loading fails for any reason reports false; a
	 * null name also reports false.
	 */
	public static boolean isClassExist(String fullyQualifiedClassName) {
		boolean exist = false;
		try {
			if (fullyQualifiedClassName != null) {
				Class.forName(fullyQualifiedClassName);
				exist = true;
			}
		} catch (ClassNotFoundException cnfe) {
		} catch (Throwable t) {
		}
		return exist;
	}

	/**
	 * Current implementations does not support parameter overloading.
	 * 
	 * @param obj
	 *            is the object on which method on need to be run.
	 *            can be NULL if method is static or object is not available.
	 * @param fullyQualifiedClassName
	 *            class name with full qualification.
	 *            If NULL then method will try extracting class name
	 *            using obj.
	 * @param methodName
	 *            Method to run.
	 * @param methodParameters
	 *            Parameter for methods.
	 * 
	 * @return the method's result, or null on any failure.
	 */
	public static Object runMethod(Object obj, String fullyQualifiedClassName, String methodName,
								   Object... methodParameters) {
		Object returnObject = null;
		try {
			if (methodName != null) {
				returnObject = testMethod(obj, fullyQualifiedClassName, methodName, methodParameters);
			}
		} catch (Exception e) {
		}
		return returnObject;
	}

	/**
	 * Same lookup as runMethod, but returns the Method without invoking it, or null on any
	 * failure.
	 */
	public static Method getMethod(Object obj, String fullyQualifiedClassName, String methodName,
								   Object... methodParameters) {
		Method m = null;
		try {
			if (methodName != null) {
				m = findMethod(obj, fullyQualifiedClassName, methodName, methodParameters);
			}
		} catch (Exception e) {
		}
		return m;
	}

	/**
	 * getField searches only public fields, including inherited ones. A null instance, a missing
	 * field or an access failure gives null, and primitive values come back boxed.
	 */
	public static Object getField(Object anInstance, String fieldName) {
		Object obj = null;
		try {
			if (anInstance != null) {
				obj = Class.forName(anInstance.getClass().getName()).getField(fieldName).get(anInstance);
			}
		} catch (Exception e) {
		}
		return obj;
	}

	/* finds the method whose parameter types match the given arguments */
	public static Method findMethod(Object obj, String fullyQualifiedClassName, String methodName,
									 Object... args) throws NoSuchMethodException, ClassNotFoundException {
		Method m = null;

		if (fullyQualifiedClassName == null && obj != null) {
			fullyQualifiedClassName = obj.getClass().getName();
		}

		if (fullyQualifiedClassName != null && methodName != null) {
			Class targetClass = Class.forName(fullyQualifiedClassName);
			// Each argument's runtime class is used, except that Integer, Long, Float and Double
			// map to their primitive types and any Context subclass maps to Context. For example,
			// arguments (ctx, 5) look up (Context, int). A null argument throws
			// NullPointerException here, and a method declared with a boxed or supertype parameter
			// is not matched.
			if (args.length > 0) {
				Class[] mArgs = new Class[args.length];
				for (int i = 0; i < args.length; i++) {
					mArgs[i] = args[i].getClass();
					if (args[i] instanceof Integer) {
						mArgs[i] = int.class; // Integer cause exception.
					}
					else if (args[i] instanceof Context){
						mArgs[i] = Context.class;
					}
					else if(args[i] instanceof Long){
						mArgs[i] = long.class;
					}
					else if(args[i] instanceof Float){
						mArgs[i] = float.class;
					}
					else if(args[i] instanceof Double){
						mArgs[i] = double.class;
					}
				}
				m = targetClass.getMethod(methodName, mArgs);
			} else {
				m = targetClass.getMethod(methodName);
			}
		}
		return m;
	}

	public static Object testMethod(Object obj, String fullyQualifiedClassName, String methodName,
									 Object... args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
									ClassNotFoundException {
		Method m = findMethod(obj, fullyQualifiedClassName, methodName, args);

		Object returnObject = null;

		// obj is the receiver and may be null for static methods; exceptions from the invoked
		// method arrive wrapped in InvocationTargetException.
		if (args.length > 0) {
			Object[] mParameters = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				mParameters[i] = args[i];
			}
			returnObject = m.invoke(obj, mParameters);
		} else {
			returnObject = m.invoke(obj);
		}

		return returnObject;
	}

	/**
	 * Extends Throwable directly rather than Exception, so catch (Exception) blocks do not
	 * intercept it and callers must catch it by name or as Throwable.
	 */
	public static class GeminiMethodNotFoundException extends Throwable {
		private static final long serialVersionUID = 1L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
}
