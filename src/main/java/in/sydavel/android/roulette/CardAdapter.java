/*
 * Contract for a card pager: base elevation, card views by position, and count.
 */
package in.sydavel.android.roulette;

import android.support.v7.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();

    CardView getCardViewAt(int position);

    int getCount();


}
