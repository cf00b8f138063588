/*
 * Serializable pair of a channel name and its category, kept in a DthItem's list of additional
 * channels.
 */
package in.sydavel.android.ui.dth.util;

import java.io.Serializable;

public class DthChannelsJsonArrayItem implements Serializable {
    public String nameSub; // name of channel
    public String categorySub; // category of the channel
    public DthChannelsJsonArrayItem(String nameSub, String categorySub) {
        this.nameSub = nameSub;
        this.categorySub = categorySub;
    }
}
