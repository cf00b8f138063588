/*
 * Plain record of one recharge, with its amount, validity and unit, circle, SIM and sender ids,
 * dates, reminder flag and SMS text, as public fields with no behaviour.
 */
package in.sydavel.android.data.model;

public class RechargeHistory {
    public String service;

    public double rechargeAmount;

    public double validity;

    public String validityUnit;

    public String circle;

    public String simId;

    public String senderId;

    public long rechargeDate;

    public boolean reminderEnabled;

    public long creationDate;

    public long expiryDate;

    public String smsText;
}
