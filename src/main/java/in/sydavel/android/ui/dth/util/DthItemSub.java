/*
 * Serializable price and validity option for a DTH pack, with the validity both as display text
 * and as a day count.
 */
package in.sydavel.android.ui.dth.util;

import java.io.Serializable;

public class DthItemSub implements Serializable {
    public double price;
    public String validity;
    public int validityDays;

    public DthItemSub(double price, String validity, int validityDays) {
        this.price = price;
        this.validity = validity;
        this.validityDays = validityDays;
    }
}
