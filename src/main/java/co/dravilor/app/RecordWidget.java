package co.dravilor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import co.dravilor.app.ui.SplashActivity;

/**
 * Home screen widget whose record button opens SplashActivity with the record extra set.
 */
public class RecordWidget extends AppWidgetProvider{

    public static final String EXTRA_RECORD = "extra_record";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    
        // Get all ids
        ComponentName thisWidget = new ComponentName(context,
                RecordWidget.class);
        
        // Refreshes every placed instance of this widget, not only the ids passed in.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        for (int widgetId : allWidgetIds) {
            
            // Launch the splash screen with the record extra
            Intent intent = new Intent(context, SplashActivity.class);
            intent.putExtra(EXTRA_RECORD, EXTRA_RECORD);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Encoding the intent, extras included, into its data makes it distinct per widget id.
            // Otherwise the pending intents, all with request code 0, would match as equal and
            // share one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            
            // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with this
            // one's.
            PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
 
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_record);
            
            remoteViews.setOnClickPendingIntent(R.id.record, pendIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    
    }

}
