/*
 * Maps each operator to the name used in web data, a long display name and a short display name.
 * Constants built with one argument fall back to their constant name for both display names, and
 * fromWebName turns a web name back into a constant.
 */
package in.sydavel.android.data.model;

/**
 * Enum of tariff services
 */
public enum ServiceEnum {
    Airtel("airtel"),
    Aircel("aircel"),
    BSNL("bsnl"),
    Idea("idea"),
    Jio("jio"),
    MTNL("mtnl"),
    MTS("mts"),
    Reliance4G("reliance-4g", "Reliance 4G", "Rel 4G"),
    RelianceGSM("reliance-gsm", "Reliance GSM", "Rel GSM"),
    Docomo("tata-docomo", "Tata Docomo GSM", "Docomo GSM"),
    Indicom("tata-indicom", "Tata Docomo CDMA", "Docomo CDMA"),
    T24("t24"),
    Uninor("uninor-telenor", "Uninor/Telenor", "Telenor"),
    Vodafone("vodafone");

    private String webName;

    private String longName;

    private String shortName;

    ServiceEnum(String webName, String longName, String shortName) {
        this.webName = webName;
        this.longName = longName;
        this.shortName = shortName;
    }

    /**
     * Long and short names stay null here; the getters then return name(), so BSNL shows as
     * "BSNL".
     */
    ServiceEnum(String webName) {
        this.webName = webName;
    }

    public String getLongName() {
        return (longName != null ? longName : name());
    }

    public String getShortName() {
        return (shortName != null ? shortName : name());
    }

    @Override
    public String toString() {
        return getLongName();
    }

    /**
     * Linear, case-insensitive scan: "RELIANCE-4G" yields Reliance4G, and an unknown or null name
     * returns null.
     */
    public static ServiceEnum fromWebName(final String webName) {
        for(ServiceEnum service:ServiceEnum.values()) {
            if(service.webName.equalsIgnoreCase(webName)) {
                return service;
            }
        }
        return null;
    }

    public String getWebName() {
        return webName;
    }
}
