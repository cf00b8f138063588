/*
 * Holds a pack's name, channel count, selling price, info link, MRP and validity as public fields,
 * each assigned directly from a constructor argument.
 */
package in.sydavel.android.ui.dth.newconnection;

public class DthPacks {

    public String name, packInfoUrl;
    public int numberOfChannels, validity;
    public double sellingPrice, mrp;

    public DthPacks(String name, int numberOfChannels, double sellingPrice, String packInfoUrl, double mrp, int validity) {
        this.name = name;
        this.numberOfChannels = numberOfChannels;
        this.sellingPrice = sellingPrice;
        this.packInfoUrl = packInfoUrl;
        this.mrp = mrp;
        this.validity = validity;
    }

}
