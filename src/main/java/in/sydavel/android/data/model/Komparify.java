/*
 * Holds a set of string request fields that can be reset in place.
 */
package in.sydavel.android.data.model;

public class Komparify {

    public String number;
    public String operatorName = "";
    public String operatorCode = "";
    public String amount = "";
    public String type = "";
    public String connectionType = "";
    public String aType = "";
    public String packId = "";
    public String regionId = "";
    public String param_1 = "";
    public String param_2 = "";
    public String param_3 = "";
    public String param_4 = "";

    /**
     * Package-private, so only classes in this package can create one.
     */
    Komparify() {

    }

    /**
     * Sets every field to an empty string, including number, which is null until the first clear.
     */
    public void clearContents() {
        number = "";
        operatorName = "";
        operatorCode = "";
        amount = "";
        type = "";
        connectionType = "";
        aType = "";
        packId = "";
        regionId = "";
        param_1 = "";
        param_2 = "";
        param_3 = "";
        param_4 = "";
    }
}
