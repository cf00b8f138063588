package in.sydavel.android.ui.dth.newconnection;

/**
 * Region of a new DTH connection offer. PrefsHelper stores the constant by name() and the server's
 * "region" values are matched by name(), so renaming a constant breaks both. toString() is the
 * text shown in the region list and spinner.
 */
public enum DthRegionEnum {

    North("North India"),
    South("South India"),
    East("East India"),
    West("West India");

    private String readableName;

    DthRegionEnum(String readableName) {
        this.readableName = readableName;
    }

    public String getReadableName() {
        return readableName;
    }

    @Override
    public String toString() {
        return readableName;
    }
}
