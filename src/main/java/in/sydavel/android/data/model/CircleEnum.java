/*
 * Lists the circles, each with a web slug used for lookup and long, short and optional medium
 * display names. Constants built with three arguments have no medium name, and each getter falls
 * back to the constant's own name when its name is null. toString returns the long name, so any
 * view that renders the enum directly shows that name.
 */
package in.sydavel.android.data.model;

public enum CircleEnum {

    AndhraPradesh("andra-pradesh-telangana", "Andhra Pradesh & Telangana", "AP", "AP & Telangana"),
    Assam("assam", "Assam", "AS"),
    BiharJharkhand("bihar-jharkhand", "Bihar & Jharkhand", "BR", "Bihar Jharkhand"),
    Chennai("chennai", "Chennai", "Chennai"),
    Delhi("delhi-ncr", "Delhi NCR", "Delhi", "Delhi NCR"),
    Gujarat("gujarat", "Gujarat", "GJ"),
    Haryana("haryana", "Haryana", "HR"),
    HimachalPradesh("himachal-pradesh", "Himachal Pradesh", "HP", "Himachal Pradesh"),
    JammuKashmir("jammu-kashmir", "Jammu & Kashmir", "JK", "Jammu Kashmir"),
    Karnataka("karnataka", "Karnataka", "KA"),
    Kerala("kerala", "Kerala", "KL"),
    Kolkata("kolkata", "Kolkata", "Kolkata"),
    MadhyaPradesh("madhya-pradesh-chhattisgarh", "Madhya Pradesh & Chhattisgarh", "MP", "Madhya Pradesh"),
    Maharashtra("maharashtra-goa", "Maharashtra & Goa", "MH"),
    Mumbai("mumbai", "Mumbai", "Mumbai"),
    NorthEast("north-east", "North East", "NE", "North East"),
    NorthEast1("north-east-1", "North East 1", "NE1", "North East 1"),
    NorthEast2("north-east-2", "North East 2", "NE2", "North East 2"),
    Orissa("odisha", "Odisha", "OR", "Odisha"),
    Punjab("punjab", "Punjab", "PB"),
    Rajasthan("rajasthan", "Rajasthan", "RJ"),
    TamilNadu("tamil-nadu", "Tamil Nadu", "TN", "Tamil Nadu"),
    UttarPradeshEast("uttar-pradesh-east", "Uttar Pradesh East", "UPE", "UP East"),
    UttarPradeshWest("uttar-pradesh-west-uttarakhand", "Uttar Pradesh West & Uttarakhand", "UPW", "UP West"),
    WestBengal("west-bengal", "West Bengal", "WB", "West Bengal");

    private String webName;
    private String longName;
    private String shortName;
    private String mediumName;

    /**
     * Leaves mediumName null, so for example Assam.getMediumName() returns the constant name
     * "Assam".
     */
    CircleEnum(String webName, String longName, String shortName) {
        this(webName, longName, shortName, null);
    }

    CircleEnum(String webName, String longName, String shortName, String mediumName) {
        this.webName = webName;
        this.longName = longName;
        this.shortName = shortName;
        this.mediumName = mediumName;
    }

    /**
     * Every constant passes a long and a short name, so in practice only getMediumName ever
     * reaches its fallback.
     */
    public String getLongName() {
        return longName != null ? longName : name();
    }

    public String getShortName() {
        return shortName != null ? shortName : name();
    }

    public String getMediumName() {
        return mediumName != null ? mediumName : name();
    }

    @Override
    public String toString() {
        return getLongName();
    }

    /**
     * Matches the slug ignoring case, so "DELHI-NCR" returns Delhi; an unknown slug or null
     * returns null, because equalsIgnoreCase is false for null, and callers must handle that.
     */
    public static CircleEnum fromWebName(String webName) {
        for (CircleEnum circle: CircleEnum.values()) {
            if (circle.webName.equalsIgnoreCase(webName))
                return circle;
        }
        return null;
    }

    public String getWebName() {
        return webName;
    }
}
