package in.sydavel.android.multisimlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns mobile connectivity broadcasts into session start and end callbacks. The state is static,
 * so all instances share it for the life of the process.
 */
public class DataBroadcastReceiver extends BroadcastReceiver {

	private final static String LOG_TAG = "DataBroadcastReceiver";
	private static final boolean DEBUG = false;

	private static Date dataCallStartTime;

	private static int lastState = TelephonyManager.DATA_DISCONNECTED;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					String state = networkInfo.getState().toString();
					// Every state other than "connected" counts as disconnected, so connecting or
					// suspended also end a session.
					onDataStateChanged(context, (state.toLowerCase().equals("disconnected") ? TelephonyManager.DATA_DISCONNECTED : 
						(state.toLowerCase().equals("connected") ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED)), intent);
				}
			}
		}
	}

	/**
	 * Called when data connection state changed
	 * 
	 * @param state
	 *            new state of the data
	 * @param intent
	 *            the received broadcast
	 */
	public void onDataStateChanged(Context context, int state, Intent intent) {
		// Repeated broadcasts of the same state are ignored. lastState starts disconnected, so an
		// end is always preceded by a start in this process and gets a non-null start time.
		if (lastState != state) {
			switch (state) {
			case TelephonyManager.DATA_CONNECTED:
				dataCallStartTime = new Date();
				onDataSessionStarted(context, dataCallStartTime, intent);
				break;
			case TelephonyManager.DATA_DISCONNECTED:
				onDataSessionEnded(context, dataCallStartTime, new Date());
				break;
			}
			lastState = state;
		}
	}

	/**
	 * Called when data connection session is started
	 * 
	 * @param context
	 *            Android context
	 * @param sessionStartTime
	 *            time of the data session start
	 */
	protected void onDataSessionStarted(Context context, Date sessionStartTime, Intent intent) {
	}

	/**
	 * Called when data connection session is ended
	 * 
	 * @param context
	 *            Android context
	 * @param sessionStartTime
	 *            time of the data session start
	 * @param sessionEndTime
	 *            time of the data session end
	 */
	protected void onDataSessionEnded(Context context, Date sessionStartTime, Date sessionEndTime) {
	}
}
