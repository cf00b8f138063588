package in.sydavel.android.ui.dth.browseplan;

/**
 * Posted by DthBrowsePlanActivity once its plan, add-on and a-la-carte lists are filled. It has no
 * fields; each Frag re-reads the lists from the activity.
 */
public class DataReadyEvent {
}
