package com.pelviria.rechargesdk.recharge;

import java.io.Serializable;

/**
 * The status of one recharge order, as the status screen shows it and OrderDB stores it.
 * statuscode "6" is success, "3" and "7" are failures, anything else is still in progress.
 * Text fields are never null unless a caller sets them so.
 */
public class StatusObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public String orderid = "";
    public String carrier = "";
    public String number = "";
    public String amount = "";
    public String status = "";
    public String statuscode = "";
    public String statusdesc = "";
    /** How many times the status has been checked in the background. */
    public int count = 0;

    public StatusObject() {
    }

    public StatusObject(String orderid, String carrier, String number, String amount, String status,
                        String statuscode, String statusdesc) {
        this(orderid, carrier, number, amount, status, statuscode, statusdesc, 0);
    }

    public StatusObject(String orderid, String carrier, String number, String amount, String status,
                        String statuscode, String statusdesc, int count) {
        this.orderid = orderid;
        this.carrier = carrier;
        this.number = number;
        this.amount = amount;
        this.status = status;
        this.statuscode = statuscode == null ? "" : statuscode;
        this.statusdesc = statusdesc;
        this.count = count;
    }

    /** True once the order has succeeded or failed, so there is nothing more to wait for. */
    public boolean isFinal() {
        return "6".equals(statuscode) || "3".equals(statuscode) || "7".equals(statuscode);
    }
}
