/*
 * Lists stored notifications of the types "OrderStatus", "Announcement" and "Offer" from a cursor
 * supplied by NotificationDataSource. The user can clear them all after confirming in a dialog,
 * swipe away single rows, or tap a row to open order details, a web view or an external link.
 * onResume builds a new data source, cursor and adapter each time, and releases the previous
 * cursor first; onDestroy releases the last one. After every deletion the cursor is queried again
 * and showHideMenu hides the clear-all control once the list is empty.
 */
package in.sydavel.android.ui.notificationinbox;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import in.sydavel.android.AppConstants;
import in.sydavel.android.MyApplication;
import in.sydavel.android.R;
import in.sydavel.android.data.dataSource.NotificationDataSource;
import in.sydavel.android.data.model.StoredNotification;
import in.sydavel.android.ui.WebViewActivity;
import in.sydavel.android.ui.rechargenow.orders.OrderDetailActivity;

public class NotificationInboxActivity extends AppCompatActivity {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "NotifyInboxActivity";

	private ListView listView;
	NotificationDataSource notificationDataSource;
	private NotificationListAdapter notificationListAdapter;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_inbox_activity);

		listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.emptyLayout));

		findViewById(R.id.clearAllTextView).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NotificationInboxActivity.this);
				builder.setMessage("Do you want to clear all notifications?");
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Deletes in storage first, then swaps in a fresh query so the list
						// reflects the now-empty table; changeCursor also closes the stale cursor.
						notificationDataSource.deleteAllNotifications();
						notificationListAdapter.notifyDataSetChanged();
						notificationListAdapter.changeCursor(notificationDataSource.getNotifications("OrderStatus", "Announcement", "Offer"));
						showHideMenu();
					}
				});
				builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { }
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});

		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});

		// No adapter is set until onResume, so the count is 0 here and clear-all starts hidden;
		// onResume recomputes it.
		showHideMenu();
	}

	private void showHideMenu() {
		// getCount reads the adapter's row count, so this must run after the cursor has been
		// swapped to see the deletion.
		if(listView.getCount() == 0) {
			findViewById(R.id.clearAllTextView).setVisibility(View.GONE);
		} else {
			findViewById(R.id.clearAllTextView).setVisibility(View.VISIBLE);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).trackActivityStart(this, "notificationInbox");

		if(notificationListAdapter != null) {
			// Closes the cursor of the adapter left from an earlier resume before a new one
			// replaces it, so it is not left open.
			notificationListAdapter.changeCursor(null);
		}
		notificationDataSource = new NotificationDataSource(this);
		Cursor cursor = notificationDataSource.getNotifications("OrderStatus", "Announcement", "Offer");
		notificationListAdapter = new NotificationListAdapter(this, cursor);
		listView.setAdapter(notificationListAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A CursorAdapter item is its cursor moved to that row, so the notification is
				// read directly from the current row.
				StoredNotification notification = StoredNotification.fromCursor((Cursor) listView.getItemAtPosition(position));
				// Precedence: order status opens order details, else HTML content opens the web
				// view, else a link opens externally; a row with neither content nor link does
				// nothing on tap.
				if(notification.getType().equalsIgnoreCase("OrderStatus")) {
					Intent intent = new Intent(NotificationInboxActivity.this, OrderDetailActivity.class);
					intent.putExtra("in.sydavel.bundle.ctaLink", notification.getCtaLink());
					startActivity(intent);
				} else if(notification.getContent() != null) {
					Intent intent = new Intent(NotificationInboxActivity.this, WebViewActivity.class);
					intent.putExtra("in.sydavel.bundle.title", notification.getTitle());
					intent.putExtra("in.sydavel.bundle.content", notification.getContent());
					intent.putExtra("in.sydavel.bundle.campaign", notification.getCampaign());
					intent.putExtra("in.sydavel.bundle.cta", notification.getCta());
					intent.putExtra("in.sydavel.bundle.ctaLink", notification.getCtaLink());
					startActivity(intent);
				} else if(notification.getCtaLink() != null) {
					// The link is passed through AppConstants.substituteUtmValues before it is
					// parsed into a URI for a generic view intent.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.substituteUtmValues(notification.getCtaLink(), NotificationInboxActivity.this))));
				}
			}
		});

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
			// Every row may be swiped away.
			@Override public boolean canDismiss(int position) { return true; }
			@Override public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				// Positions arrive in descending order, so deleting a higher row first leaves
				// lower positions pointing at the same rows after each re-query.
				for (int position : reverseSortedPositions) {
					View listItemView = getViewByPosition(position, listView);
					// The title view carries the notification id as its tag
					int id = (Integer) listItemView.findViewById(R.id.title).getTag();
					notificationDataSource.deleteNotification(id);
					notificationListAdapter.notifyDataSetChanged();
					notificationListAdapter.changeCursor(notificationDataSource.getNotifications("OrderStatus", "Announcement", "Offer"));
					Toast.makeText(NotificationInboxActivity.this, "Notification deleted", Toast.LENGTH_SHORT).show();
					showHideMenu();
				}
			}
		});
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.makeScrollListener());

		showHideMenu();
	}

	/**
	 * Returns the on-screen row view when the position is visible, otherwise has the adapter build
	 * a fresh one. Example: first visible 5 with 4 children covers 5 to 8; position 7 gives child
	 * index 2, position 10 goes to getView.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	@Override protected void onPause() {
		super.onPause();
		((MyApplication) getApplication()).trackActivityEnd(this, "notificationInbox");
	}

	@Override protected void onDestroy() {
		// Closes the adapter's cursor so it does not outlive the activity.
		if(notificationListAdapter != null) {
			notificationListAdapter.changeCursor(null);
		}
		super.onDestroy();
	}
}
