/*
 * Holds one card's title, text, image URL, link and source, plus up to three score entries from a
 * JSON array, and turns them into values that the pager adapter binds to views. Score slots are
 * numbered from 1. Each score accessor checks the slot against the capped rating length before it
 * reads entry num - 1, so a slot past the array or past three yields GONE, an empty string or
 * null. Clicking the card reports an event and opens the link in the web view activity.
 */
package in.sydavel.android.roulette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;

import in.sydavel.android.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;

public class CardItem extends Activity {
    private String mTitleResource;
    private String mTextResource;
    private String mBgImage;
    private String mUrl;
    private String mSource;
    private int mSourceCount;
    private JSONArray scoreArr;
    private int mRatingLength;
    private int mSourceVisible;
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = CardItem.class.getSimpleName();
    Context mContext;

    /**
     * The rating length is capped at three to match the three rating rows the pager binds: five
     * scores give 3, and two scores give 2. score must not be null, because its length is read
     * here.
     */
    public CardItem(String title, String text, String image, String url, Context context, String source, int sourceCount, JSONArray score) {
        mTitleResource = title;
        mTextResource = text;
        mBgImage = image;
        mUrl = url;
        mContext = context;
        mSource = source;
        mSourceCount = sourceCount;
        scoreArr = score;
        if (score.length() > 3) {
            mRatingLength = 3;
        } else {
            mRatingLength = score.length();
        }
        // Source visibility is kept as 1 or 0 because visible() feeds it to setAlpha, so the count
        // text turns opaque or transparent instead of leaving the layout.
        if (mSourceCount > 0)
            mSourceVisible = 1;
        else
            mSourceVisible = 0;

    }

    public String getmUrl() {
        return mUrl;
    }

    public String getMTitle() {
        return mTitleResource;
    }

    public String getText() {
        return mTextResource;
    }

    public String getImage() {
        return mBgImage;
    }

    public String getMSource() {
        return mSource;
    }

    /**
     * Shows rating slot num only when the card has at least num scores; with two scores, slot 3
     * returns GONE.
     */
    public int getVisibility(int num) {
        if (mRatingLength >= num)
            return LinearLayout.VISIBLE;
        else
            return LinearLayout.GONE;
    }

    public String sourceCount() {
        if (mSourceCount > 0) {
            return "+" + mSourceCount;
        } else {
            return "";
        }
    }

    public float visible() {
        return mSourceVisible;
    }

    /**
     * Unlike getVisibility, this also hides the value when the entry has no score key or an empty
     * score, since a failed read leaves the empty string in place.
     */
    public int getScoreVisibility(int num) {
        if (mRatingLength >= num) {
            String score = "";

            try {
                score = scoreArr.getJSONObject(num - 1).getString("score");
            } catch (Exception e) {

            }
            if (score.length() > 0) {
                return LinearLayout.VISIBLE;
            } else {
                return LinearLayout.GONE;
            }
        } else {
            return LinearLayout.GONE;
        }
    }

    public String getScore(int num) {
        String score = "";
        if (mRatingLength >= num) {
            try {
                score = scoreArr.getJSONObject(num - 1).getString("score");
            } catch (Exception e) {

            }

        }
        return score;
    }

    public String getScoreTitle(int num) {
        String title = "";
        if (mRatingLength >= num) {
            try {
                title = scoreArr.getJSONObject(num - 1).getString("name");
            } catch (Exception e) {

            }

        }
        return title;
    }

    /**
     * Fetches the entry's image URL on the calling thread and decodes it. It returns null for a
     * slot out of range or on any failure, and try-with-resources closes the stream.
     */
    public Bitmap getScoreIcon(int num) {
        Bitmap bitmap = null;
        if (mRatingLength >= num) {
            try {
                URL url = new URL(scoreArr.getJSONObject(num - 1).getString("image"));
                try (InputStream in = url.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
        return bitmap;
    }

    /**
     * Each call builds a new listener. On click it reports a tracking event through the
     * application object, then starts the web view activity with this card's link under the extra
     * key url, which CustomWebView reads back.
     */
    public View.OnClickListener onClickImage() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyApplication) mContext.getApplicationContext()).trackEvent("Roulette", "User_Click", "Click", null);
                Intent intent = new Intent(mContext, CustomWebView.class);
                intent.putExtra("url", mUrl);
                mContext.startActivity(intent);
            }
        };
    }
}
