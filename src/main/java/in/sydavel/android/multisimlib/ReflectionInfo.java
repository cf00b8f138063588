/*
 * Mutable bean holding the parameters for one named method lookup: class and method names, a
 * default accessor, the slot index value type and its min and max, an API level, a numeric id and
 * a MethodType category. It is visible only within this package. The setters do no validation, so
 * until set the int fields stay 0 and the others null, and nothing enforces that min does not
 * exceed max.
 */
package in.sydavel.android.multisimlib;

class ReflectionInfo {
    private int methodId;
    private String slotIndexValueType;
    private String className;
    private String defaultAccessor;
    private String methodName;
    private int slotIndexMax;
    private int slotIndexMin;
    private int apiVersion;
	private MethodType methodType;

	public MethodType getMethodType() {
		return methodType;
	}

	public void setMethodType(MethodType methodType) {
		this.methodType = methodType;
	}

	public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDefaultAccessor() {
        return defaultAccessor;
    }

    public void setDefaultAccessor(String defaultAccessor) {
        this.defaultAccessor = defaultAccessor;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getSlotIndexMax() {
        return slotIndexMax;
    }

    public void setSlotIndexMax(int slotIndexMax) {
        this.slotIndexMax = slotIndexMax;
    }

    public int getSlotIndexMin() {
        return slotIndexMin;
    }

    public void setSlotIndexMin(int slotIndexMin) {
        this.slotIndexMin = slotIndexMin;
    }

    public String getSlotIndexValueType() {
        return slotIndexValueType;
    }

    public void setSlotIndexValueType(String slotIndexValueType) {
        this.slotIndexValueType = slotIndexValueType;
    }

    public int getMethodId() {
		return methodId;
	}

	public void setMethodId(int methodId) {
		this.methodId = methodId;
	}

	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * Categories that a ReflectionInfo can be tagged with through methodType.
	 */
	public enum MethodType{
		OPERATOR,
		SIMSERIAL,
		DATA,
		OPERATORNAME;
	}
}
