/* Part of the Firebase Realtime Database stand-in: converts Java values (maps, lists, primitives, Strings, enums and POJOs through
   public getters and public fields, honouring @Exclude) into nodes, and nodes back into plain values or model classes (setters or
   fields, no-arg constructor, @IgnoreExtraProperties). */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Mapper {
    private Mapper() {
    }

    // ---- Java -> node ----

    static Node toNode(Object o) {
        if (o == null) return Node.EMPTY;
        if (o instanceof String || o instanceof Boolean) return Node.leaf(o, null);
        if (o instanceof Number) return Node.leaf(number((Number) o), null);
        if (o instanceof Character) throw new DatabaseException("Characters are not supported, please use Strings");
        if (o instanceof Enum) return Node.leaf(((Enum<?>) o).name(), null);
        if (o instanceof Map) return mapToNode((Map<?, ?>) o);
        if (o instanceof Collection) {
            TreeMap<String, Node> children = new TreeMap<>(Node.KEY_ORDER);
            int i = 0;
            for (Object e : (Collection<?>) o) {
                Node c = toNode(e);
                if (c.exists()) children.put(String.valueOf(i), c);
                i++;
            }
            return Node.branch(children, null);
        }
        if (o.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        return mapToNode(properties(o));
    }

    /** Also reads the export format: ".priority" and ".value" keys, and {".sv": "timestamp"}. */
    private static Node mapToNode(Map<?, ?> map) {
        // The server-timestamp placeholder becomes the device clock at write time in this stub,
        // whereas the Firebase SDK sends the placeholder so the stored value comes from the
        // server's clock.
        if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return Node.leaf(System.currentTimeMillis(), null);
        TreeMap<String, Node> children = new TreeMap<>(Node.KEY_ORDER);
        Object priority = null;
        Object leafValue = null;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (!(e.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
            String key = (String) e.getKey();
            if (key.equals(".priority")) {
                priority = priority(e.getValue());
            } else if (key.equals(".value")) {
                leafValue = toNode(e.getValue()).value;
            } else {
                Node c = toNode(e.getValue());
                if (c.exists()) children.put(key, c);
            }
        }
        return leafValue != null ? Node.leaf(leafValue, priority) : Node.branch(children, priority);
    }

    static Object priority(Object p) {
        if (p == null || p instanceof String) return p;
        if (p instanceof Number) return ((Number) p).doubleValue();
        throw new DatabaseException("Invalid Firebase Database priority (must be a String, a number or null): " + p);
    }

    /** Whole numbers are kept as Long, others as Double. */
    private static Object number(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
        return d;
    }

    private static Map<String, Object> properties(Object bean) {
        Class<?> c = bean.getClass();
        Map<String, Object> out = new LinkedHashMap<>();
        Set<String> excluded = new HashSet<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) if (f.isAnnotationPresent(Exclude.class)) excluded.add(f.getName());
        }
        try {
            for (Method m : c.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge() || m.isSynthetic()
                        || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
                String name = m.getName();
                String prop;
                if (name.startsWith("get") && name.length() > 3) {
                    prop = decapitalize(name.substring(3));
                } else if (name.startsWith("is") && name.length() > 2
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    prop = decapitalize(name.substring(2));
                } else {
                    continue;
                }
                if (m.isAnnotationPresent(Exclude.class)) {
                    excluded.add(prop);
                    continue;
                }
                m.setAccessible(true);
                out.put(prop, m.invoke(bean));
            }
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || out.containsKey(f.getName())) continue;
                f.setAccessible(true);
                out.put(f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read the properties of " + c.getName() + ": " + e, e);
        }
        out.keySet().removeAll(excluded);
        return out;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    // ---- node -> Java ----

    /** Leaf values, Lists for array-like children (integer keys filling more than half of 0..max), HashMaps otherwise. */
    static Object toPlain(Node n) {
        if (!n.exists()) return null;
        if (n.value != null) return n.value;
        int max = -1;
        boolean array = true;
        for (String key : n.children.keySet()) {
            Integer i = Node.intKey(key);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * n.children.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(n.child(String.valueOf(i))));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Node> e : n.children.entrySet()) map.put(e.getKey(), toPlain(e.getValue()));
        return map;
    }

    /** Like toPlain but with priorities kept as ".priority" (and ".value" for leaves), in key order. */
    static Object toExport(Node n) {
        if (!n.exists()) return null;
        if (n.value != null && n.priority == null) return n.value;
        Map<String, Object> map = new LinkedHashMap<>();
        if (n.value != null) map.put(".value", n.value);
        for (Map.Entry<String, Node> e : n.children.entrySet()) map.put(e.getKey(), toExport(e.getValue()));
        if (n.priority != null) map.put(".priority", n.priority);
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object plain, Class<T> type) {
        return (T) convert(plain, (Type) type);
    }

    private static Object convert(Object v, Type type) {
        if (v == null) return null;
        Class<?> c = raw(type);
        if (c.isPrimitive()) c = box(c);
        if (c == Object.class) return v;
        if (c == String.class || c == Boolean.class) {
            if (c.isInstance(v)) return v;
            throw cannotConvert(v, c);
        }
        if (Number.class.isAssignableFrom(c)) {
            if (!(v instanceof Number)) throw cannotConvert(v, c);
            Number n = (Number) v;
            double d = n.doubleValue();
            if (c == Integer.class) {
                if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw new DatabaseException("Numeric value out of 32-bit integer range: " + v);
                return n.intValue();
            }
            if (c == Long.class) {
                if (n instanceof Double && (d < Long.MIN_VALUE || d > Long.MAX_VALUE)) throw new DatabaseException("Numeric value out of 64-bit long range: " + v);
                return n.longValue();
            }
            if (c == Double.class) return d;
            if (c == Float.class) return n.floatValue();
            if (c == Number.class) return n;
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        if (c.isEnum()) {
            if (v instanceof String) {
                for (Object constant : c.getEnumConstants()) if (((Enum<?>) constant).name().equals(v)) return constant;
                throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + v + "\"");
            }
            throw cannotConvert(v, c);
        }
        if (Map.class.isAssignableFrom(c)) {
            if (!(v instanceof Map)) throw new DatabaseException("Expected a Map while deserializing, but got a " + v.getClass());
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            return out;
        }
        if (Collection.class.isAssignableFrom(c)) {
            if (!(v instanceof List)) throw new DatabaseException("Expected a List while deserializing, but got a " + v.getClass());
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) v) out.add(convert(e, typeArgument(type, 0)));
            return out;
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (v instanceof Map) return toBean((Map<?, ?>) v, c);
        throw cannotConvert(v, c);
    }

    private static Object toBean(Map<?, ?> map, Class<?> c) {
        Object bean;
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create an instance of " + c.getName() + ": " + e, e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = (String) e.getKey();
            try {
                Method setter = setter(c, key);
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = field(c, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                    continue;
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Failed to set " + key + " on " + c.getName() + ": " + ex, ex);
            }
            if (!c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                Log.w("ClassMapper", "No setter/field for " + key + " found on class " + c.getName());
            }
        }
        return bean;
    }

    private static Method setter(Class<?> c, String key) {
        Method loose = null;
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || m.isBridge()
                    || m.isAnnotationPresent(Exclude.class) || !m.getName().startsWith("set")) continue;
            String prop = m.getName().substring(3);
            if (prop.isEmpty()) continue;
            if (decapitalize(prop).equals(key)) return m;
            if (prop.equalsIgnoreCase(key)) loose = m;
        }
        return loose;
    }

    private static Field field(Class<?> c, String key) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getName().equals(key) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod)
                        && !f.isAnnotationPresent(Exclude.class)) return f;
            }
        }
        return null;
    }

    private static DatabaseException cannotConvert(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getSimpleName());
    }

    private static Type typeArgument(Type type, int i) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (i < args.length) return args[i];
        }
        return Object.class;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return raw(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return raw(((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return raw(((TypeVariable<?>) type).getBounds()[0]);
        return Object.class;
    }

    private static Class<?> box(Class<?> c) {
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
