/*
 * Pages CardItem objects as inflated card views and keeps a parallel list of the live CardView for
 * each position, so callers can reach a card through CardAdapter. addCardItem appends an item and
 * reserves a null view slot. instantiateItem inflates, binds and records the card, and destroyItem
 * clears the slot again. The base elevation comes from the first card built and sets each card's
 * maximum elevation. Binding copies text and visibility from the item, loads images with Glide,
 * and fills up to three rating rows.
 */
package in.sydavel.android.roulette;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.widget.CardView;
import android.support.v4.view.PagerAdapter;

import com.bumptech.glide.Glide;

import in.sydavel.android.R;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter implements CardAdapter {
    private static final String LOG_TAG = CardPagerAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * mData and mViews must stay the same length, since instantiateItem and destroyItem index
     * mViews by page position.
     */
    private List<CardItem> mData;
    private float mBaseElevation;
    private List<CardView> mViews;

    public CardPagerAdapter() {
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
    }

    /**
     * Adding a null placeholder along with the item keeps mViews aligned with mData, so the later
     * set call at that position stays in range.
     */
    public void addCardItem(CardItem item) {
        mViews.add(null);
        mData.add(item);

    }

    public int getCount() {
        return mData.size();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        return mViews.get(position);
    }

    /**
     * instantiateItem returns the page view itself as the key object, so an identity comparison is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.roulette_adapter, container, false);
        // The view was inflated with attachToRoot false, so it is added to the container by hand
        // before it is returned as the page key.
        container.addView(view);
        bind(mData.get(position), view, container);
        CardView cardView = (CardView) view.findViewById(R.id.cardView);
        // A zero base elevation means no card has been built yet, so the first card's own
        // elevation becomes the base. For example, a base of 2 gives a maximum of 16 with the
        // factor of 8.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Clearing the slot makes getCardViewAt return null for pages the pager has dropped.
        container.removeView((View) object);
        mViews.set(position, null);
    }

    /**
     * The rating rows are filled before the try block, so an exception there propagates out of
     * instantiateItem. An exception in the text, image or listener setup is caught and ends
     * binding at that step.
     */
    private void bind(CardItem item, View view, ViewGroup container) {
        CardView cardView = (CardView) view.findViewById(R.id.cardView);
        TextView title = (TextView) view.findViewById(R.id.titleTextView);
        TextView content = (TextView) view.findViewById(R.id.contentTextView);
        ImageView bgImage = (ImageView) view.findViewById(R.id.bgimageView);
        TextView mSource = (TextView) view.findViewById(R.id.sourceText);

        LinearLayout mRating1 = (LinearLayout) view.findViewById(R.id.ratingCard0);
        LinearLayout mRating2 = (LinearLayout) view.findViewById(R.id.ratingCard1);
        LinearLayout mRating3 = (LinearLayout) view.findViewById(R.id.ratingCard2);
        ImageView playImage = (ImageView) view.findViewById(R.id.playButton);
        createRatingCards(mRating1, 1, item, view, container.getContext());
        createRatingCards(mRating2, 2, item, view, container.getContext());
        createRatingCards(mRating3, 3, item, view, container.getContext());

        try {
            TextView mSourceCount = (TextView) view.findViewById(R.id.sourceCountText);
            title.setText(item.getMTitle());

            content.setText(item.getText());
            Glide.with(container.getContext()).load(item.getImage()).into(bgImage);

            mSource.setText(item.getMSource());
            mSourceCount.setText(item.sourceCount());
            // visible() returns 1 or 0, so the count text is either shown or made fully
            // transparent while still taking up space.
            mSourceCount.setAlpha(item.visible());
            playImage.setOnClickListener(item.onClickImage());
            bgImage.setOnClickListener(item.onClickImage());
        } catch (Exception e) {

        }


    }

    /**
     * Sets the row's visibility from the item first, then fills the title, score and icon views
     * whose ids match slot num. A slot outside 1 to 3 only gets the visibility change. Empty or
     * missing entries give empty text, a hidden score and a null bitmap passed to Glide.
     */
    private void createRatingCards(LinearLayout layoutResource, int num, CardItem item, View view, Context context) {

        layoutResource.setVisibility(item.getVisibility(num));
        switch (num) {
            case 1:
                TextView textScoreView1 = (TextView) view.findViewById(R.id.textScoreView1);
                TextView scoreTextView1 = (TextView) view.findViewById(R.id.scoreTextView1);
                ImageView imageScoreView1 = (ImageView) view.findViewById(R.id.imageScoreView1);
                textScoreView1.setText(item.getScoreTitle(num));
                scoreTextView1.setText(item.getScore(num));
                scoreTextView1.setVisibility(item.getScoreVisibility(num));

                // getScoreIcon downloads on the calling thread, and Glide receives the decoded
                // bitmap afterwards.
                Glide.with(context).load(item.getScoreIcon(num)).into(imageScoreView1);
                break;

            case 2:
                TextView textScoreView2 = (TextView) view.findViewById(R.id.textScoreView2);
                TextView scoreTextView2 = (TextView) view.findViewById(R.id.scoreTextView2);
                ImageView imageScoreView2 = (ImageView) view.findViewById(R.id.imageScoreView2);
                textScoreView2.setText(item.getScoreTitle(num));
                scoreTextView2.setText(item.getScore(num));
                scoreTextView2.setVisibility(item.getScoreVisibility(num));

                Glide.with(context).load(item.getScoreIcon(num)).into(imageScoreView2);
                break;

            case 3:
                TextView textScoreView3 = (TextView) view.findViewById(R.id.textScoreView3);
                TextView scoreTextView3 = (TextView) view.findViewById(R.id.scoreTextView3);
                ImageView imageScoreView3 = (ImageView) view.findViewById(R.id.imageScoreView3);
                textScoreView3.setText(item.getScoreTitle(num));
                scoreTextView3.setText(item.getScore(num));
                scoreTextView3.setVisibility(item.getScoreVisibility(num));
                Glide.with(context).load(item.getScoreIcon(num)).into(imageScoreView3);
                break;
        }

    }
}
