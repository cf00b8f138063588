/*
 * Model for one filter option and the click behavior of its tile. It keeps the option's name,
 * image URL, id, selected status, group position and option index, and maps the status to a
 * background drawable and text color for FilterAdapter. On click, a listener reports the tile's
 * content description, with the group position and index, to RouletteFragment. It then toggles the
 * tile's background between the selected and unselected drawables and keeps the view tag in step.
 */
package in.sydavel.android.roulette;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.sydavel.android.R;
import in.sydavel.android.ui.home.RouletteFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FilterItem extends Activity {

    private String name;
    private String image;
    private String filter_id;
    /**
     * The constructor takes a primitive boolean, so this boxed field is never null when the
     * comparisons with true unbox it.
     */
    private Boolean status;
    /**
     * pos is the group's position in the option array and index is the option's place within that
     * group; both are passed back on click.
     */
    private int pos;
    private int index;


    public FilterItem(String text, String image, String id, boolean status, int pos, int index) {
        this.filter_id = id;
        this.status = status;
        this.name = text;
        this.image = image;
        this.pos = pos;
        this.index = index;
    }

    public String getImageUrl() {
        return image;
    }

    public String getFilterId() {
        return filter_id;
    }

    /**
     * Downloads and decodes the image URL on the calling thread. It returns null when the URL is
     * malformed, the fetch fails or the data does not decode, and it closes the stream whenever
     * one was opened.
     */
    public Bitmap getImage() {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            URL url = new URL(image);
            in = url.openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }


    public String getText() {
        return name;
    }

    /**
     * An empty image string means the tile is drawn as text; a null image would throw here.
     */
    public Boolean hasImage() {
        if (image.length() > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Unselected options get the fixed color constant, and selected ones get the parsed color
     * string.
     */
    public int selectedColor() {
        int textColor = 0xFF222222;
        if (status == true) {
            textColor = Color.parseColor("#2962FF");
        }
        return textColor;
    }

    public int selectedDraw() {
        int draw = R.drawable.roulette_rect_border_black;
        if (status == true) {
            draw = R.drawable.roulette_rectborder;
        }
        return draw;
    }

    /**
     * The clicked view is the image tile itself, so findViewById on it finds the view by its own
     * id. The fragment is told before the toggle. The new state comes from the tag rather than
     * from the status field, which keeps its constructed value, so a tile tagged with the selected
     * drawable switches to the black border.
     */
    public View.OnClickListener onClickFilter() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ImageView imageView = (ImageView) view.findViewById(R.id.filter_image_view);
                RouletteFragment.onClickFilter(imageView.getContentDescription(), pos, index);
                // The tag must hold the integer drawable id set by FilterAdapter, or parsing it
                // throws.
                int draw = Integer.parseInt(imageView.getTag().toString());

                if ((R.drawable.roulette_rectborder) == draw) {
                    imageView.setBackgroundResource(R.drawable.roulette_rect_border_black);
                    imageView.setTag(R.drawable.roulette_rect_border_black);
                } else {
                    imageView.setBackgroundResource(R.drawable.roulette_rectborder);
                    imageView.setTag(R.drawable.roulette_rectborder);
                }
            }
        };
    }

    /**
     * Does the same toggle as onClickFilter for text tiles, and also switches the text color
     * between the unselected and selected values that selectedColor uses.
     */
    public View.OnClickListener onClickFiltertext() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final TextView textView = (TextView) view.findViewById(R.id.filter_text);
                RouletteFragment.onClickFilter(textView.getContentDescription(), pos, index);
                int draw = Integer.parseInt(textView.getTag().toString());

                if ((R.drawable.roulette_rectborder) == draw) {
                    textView.setBackgroundResource(R.drawable.roulette_rect_border_black);
                    textView.setTag(R.drawable.roulette_rect_border_black);
                    textView.setTextColor(Color.parseColor("#222222"));
                } else {
                    textView.setBackgroundResource(R.drawable.roulette_rectborder);
                    textView.setTag(R.drawable.roulette_rectborder);
                    textView.setTextColor(Color.parseColor("#2962FF"));
                }
            }
        };
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }

        @Override
        protected void onPreExecute() {
        }
    }

}
