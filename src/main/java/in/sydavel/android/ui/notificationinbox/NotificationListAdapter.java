/*
 * Binds each row of a notification cursor to an inbox item view. newView inflates the item layout
 * and stores a ViewHolder as its tag; bindView fetches that holder and fills it from the
 * StoredNotification read off the current row. The banner loads through a Volley ImageLoader when
 * the network is available and falls back to a static image otherwise. Title, text and
 * call-to-action are shown or hidden per row, and the notification id is stored on the title view
 * for the activity's swipe delete.
 */
package in.sydavel.android.ui.notificationinbox;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.model.StoredNotification;
import in.sydavel.android.util.VolleyManager;

import java.text.SimpleDateFormat;

public class NotificationListAdapter extends CursorAdapter {
	private static final SimpleDateFormat receivedDateDisplayFormat = new SimpleDateFormat("dd MMM h:mm a");

	private ImageLoader imageLoader;
	private Context context;

	public NotificationListAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		this.context = context;
		// The image loader is fetched once per adapter and shared by all rows.
		imageLoader = VolleyManager.getInstance(context).getGenericImageLoader();
	}

	@Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.notification_inbox_item, null);
		// The holder rides on the view's tag so recycled rows skip the view lookups in bindView.
		view.setTag(new ViewHolder(view));
		return view;
	}

	@Override public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.populateView(cursor);
	}

	public class ViewHolder {
		private View container;
		private NetworkImageView banner;
		private ImageView bannerNoNetwork;
		private TextView title;
		private TextView text;
		private View cta;

		public ViewHolder(View itemView) {
			container = itemView.findViewById(R.id.container);
			banner = (NetworkImageView) itemView.findViewById(R.id.banner);
			bannerNoNetwork = (ImageView) itemView.findViewById(R.id.bannerNoNetwork);
			title = (TextView) itemView.findViewById(R.id.title);
			text = (TextView) itemView.findViewById(R.id.text);
			cta = itemView.findViewById(R.id.cta);
		}

		public void populateView(Cursor cursor) {
			StoredNotification notification = StoredNotification.fromCursor(cursor);

			// Both banners are reset first because views are recycled; otherwise a row without a
			// banner URL would keep the previous row's banner.
			banner.setVisibility(View.GONE);
			bannerNoNetwork.setVisibility(View.GONE);
			if(notification.getBannerUrl() != null) {
				// Offline rows show the bannerNoNetwork image instead of attempting a network
				// load.
				if (((MyApplication) context.getApplicationContext()).isNetworkAvailable()) {
					banner.setVisibility(View.VISIBLE);
					banner.setImageUrl(notification.getBannerUrl(), imageLoader);
				} else {
					bannerNoNetwork.setVisibility(View.VISIBLE);
				}
			}

			if(notification.getTitle() != null) {
				title.setText(notification.getTitle());
				title.setVisibility(View.VISIBLE);
			} else {
				title.setVisibility(View.GONE);
			}

			if(notification.getText() != null) {
				text.setText(notification.getText());
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
			}

			// The call-to-action is hidden only when both link and content are null, matching the
			// cases where the activity's tap handler opens nothing for non-order rows.
			if(notification.getCtaLink() == null && notification.getContent() == null) {
				cta.setVisibility(View.GONE);
			} else {
				cta.setVisibility(View.VISIBLE);
			}

			// Kept on the title view so a swiped item can be deleted by id
			title.setTag(notification.getId());
		}
	}
}
