/*
 * Wires the home screen widget's three buttons to UpdateWidgetService. onUpdate builds one
 * PendingIntent for each button, with the actions "0", "1" and "2", pushes the views to all of the
 * given widget ids, and then starts the service once with action "3" from a background thread.
 * Each intent carries the widget ids as EXTRA_APPWIDGET_IDS, and makeControlPendingIntent builds
 * all of them the same way.
 */
package com.evrilio.EvrilioOpenDoor;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class MyWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,final int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);


        PendingIntent control0PendingIntent = makeControlPendingIntent(context, "0", appWidgetIds);
        PendingIntent control1PendingIntent = makeControlPendingIntent(context, "1", appWidgetIds);
        PendingIntent control2PendingIntent = makeControlPendingIntent(context, "2", appWidgetIds);

        // The three commands map to the views izq, abrir and drch, in that order.
        remoteViews.setOnClickPendingIntent(R.id.izq, control0PendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.abrir, control1PendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.drch, control2PendingIntent);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

        // The thread starts the service with action "3" and then sleeps for five seconds before it
        // ends; any exception is swallowed, so a failed start is not reported.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    Intent active = new Intent(
                            context.getApplicationContext(), UpdateWidgetService.class);
                    active.setAction("3");
                    active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                    context.startService(active);

                    Thread.sleep(5000);

                } catch (Exception e) {
                }

            }
        });
        thread.start();

    }

    public static PendingIntent makeControlPendingIntent(Context context, String command, int[] appWidgetId) {
        Intent active = new Intent(context, UpdateWidgetService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

        // Data must be unique so the PendingIntent is diffrent one.
        Uri data = Uri.withAppendedPath(Uri.parse("mywidget://widget/id/#"+command+appWidgetId), String.valueOf(appWidgetId));
        active.setData(data);

        // Request code 0 is shared by all three, so Android tells them apart by the intent's
        // action and data; FLAG_UPDATE_CURRENT puts the new widget ids into an existing matching
        // PendingIntent.
        return PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
