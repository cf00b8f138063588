package in.sydavel.android.ui.dth.util;

/**
 * Each constant carries a short and a long display name. Some constants use the same text for
 * both.
 */
public enum DthServiceEnum {

    /**
     * Constant order fixes ordinal() and compareTo(), so reordering changes both.
     */
    AirtelDigitalTv("Airtel", "Airtel Digital TV"),
    DishTv("Dish TV", "Dish TV"),
    RelianceDigitalTv("Reliance", "Reliance Digital TV"),
    SunDirect("Sun Direct", "Sun Direct"),
    TataSky("Tata Sky", "Tata Sky"),
    VideoconD2H("Videocon", "Videocon d2h");

    private String shortName;
    private String longName;

    /**
     * Constructor
     *
     * @param shortName String
     * @param longName String
     */
    DthServiceEnum(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
    }

    /**
     * Get short name
     *
     * @return Short name
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Get long name
     *
     * @return Long name
     */
    public String getLongName() {
        return longName;
    }
}
