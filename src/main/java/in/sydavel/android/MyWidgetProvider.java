/*
 * Builds the home-screen widget and keeps a stored flag matching whether any widget exists. On
 * each update, every widget id gets the widget_provider layout; tapping its root view opens
 * USSDWidgetActivity. onEnabled and onDisabled log analytics events and flip the flag in
 * PrefsHelper. updateWidget also sets the flag if it finds it cleared.
 */
package in.sydavel.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import in.sydavel.android.ui.USSDWidgetActivity;
import in.sydavel.android.util.PrefsHelper;

public class MyWidgetProvider extends AppWidgetProvider {

	static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		// Set enabled if not already
		if(!PrefsHelper.isWidgetEnabled(context)){
			PrefsHelper.setWidgetEnabled(context, true);
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_provider);
		
		// Request code 0 and flags 0 give the same PendingIntent for every widget instance.
		views.setOnClickPendingIntent(R.id.parentId, PendingIntent.getActivity(context, 0, new Intent(context, USSDWidgetActivity.class), 0));

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		// Each id is rendered on its own; an empty array does nothing.
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
		((MyApplication) context.getApplicationContext()).trackEvent("BalanceWidget", "AddWidget", null, null);
		
		PrefsHelper.setWidgetEnabled(context, true);
	}

	@Override
	public void onDisabled(Context context) {
		((MyApplication) context.getApplicationContext()).trackEvent("BalanceWidget", "RemoveWidget", null, null);
		PrefsHelper.setWidgetEnabled(context, false);
	}

}
