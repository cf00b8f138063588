/*
 * Three DTH plan categories, each with a display label from getReadableName, such as "Add-on" for
 * Addon.
 */
package in.sydavel.android.ui.dth.util;

public enum PlanTypeEnum {

    Plan("Plan"),
    Addon("Add-on"),
    Alacarte("A-la-carte");

    private String readableName;

    PlanTypeEnum(String readableName) {
        this.readableName = readableName;
    }

    public String getReadableName() {
        return readableName;
    }
}
