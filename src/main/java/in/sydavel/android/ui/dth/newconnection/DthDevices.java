/*
 * One device offer from the new connection response: its service, region, display name, image and
 * link URLs, two prices, HD and recorder flags, and an id. The prices arrive as text and the
 * constructor parses them to doubles. The adapter uses them for the discount badge, the price
 * labels and the analytics price.
 */
package in.sydavel.android.ui.dth.newconnection;

import in.sydavel.android.ui.dth.util.DthServiceEnum;
import in.sydavel.android.util.Utils;

public class DthDevices {

    public DthServiceEnum dthService;
    public DthRegionEnum region;
    public String name, thumbUrl, imageUrl, packListUrl, boxInfoUrl;
    /**
     * Each stays 0.0 when its text is empty.
     */
    public double mrp, discountedMrp;
    public boolean hd, recorder;
    public int deviceId;

    public DthDevices(DthServiceEnum dthService, DthRegionEnum region, String name, String thumbUrl, String imageUrl,
                      String packListUrl, String boxInfoUrl, String mrp, String discountedMrp, boolean hd, boolean recorder, int deviceId) {
        this.dthService = dthService;
        this.region = region;
        this.name = name;
        this.thumbUrl = thumbUrl;
        this.imageUrl = imageUrl;
        this.packListUrl = packListUrl;
        this.boxInfoUrl = boxInfoUrl;
        // Empty price text leaves the field at 0.0. Other text goes through Double.parseDouble, so
        // non-numeric text throws NumberFormatException.
        if (Utils.isStringNotEmpty(mrp)) {
            this.mrp = Double.parseDouble(mrp);
        }
        if (Utils.isStringNotEmpty(discountedMrp)) {
            this.discountedMrp = Double.parseDouble(discountedMrp);
        }
        this.hd = hd;
        this.recorder = recorder;
        this.deviceId = deviceId;
    }
}
