/*
 * Serializable description of one DTH pack: its name, its PlanTypeEnum category, a primary
 * DthItemSub price and validity, more DthItemSub options, and a list of extra channels. The
 * constructor stores the lists by reference, so the caller shares them.
 */
package in.sydavel.android.ui.dth.util;

import java.io.Serializable;
import java.util.ArrayList;

public class DthItem implements Serializable {
    public String name;
    public PlanTypeEnum category; // Plan, addon or a-la-carte
    public DthItemSub dthItemSubZero; // subscription type (pack) with price
    public ArrayList<DthItemSub> dthItemSubs;
    public ArrayList<DthChannelsJsonArrayItem> dthChannelsJsons; // additional channel list

    public DthItem(String name, PlanTypeEnum category, DthItemSub dthItemSubZero, ArrayList<DthItemSub> dthItemSubs, ArrayList<DthChannelsJsonArrayItem> dthChannelsJsons) {
        this.name = name;
        this.category = category;
        this.dthItemSubZero = dthItemSubZero;
        this.dthItemSubs = dthItemSubs;
        this.dthChannelsJsons = dthChannelsJsons;
    }
}
