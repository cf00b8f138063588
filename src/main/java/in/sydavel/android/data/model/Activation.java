/*
 * Holds an activation's type, number and code as plain public fields.
 */
package in.sydavel.android.data.model;

public class Activation {

    public static final String TYPE_SMS = "sms";
    public static final String TYPE_USSD = "ussd";

    public String type;
    public String number;
    public String code;

}
