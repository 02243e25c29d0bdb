/*
 * Keeps a home-screen widget showing the current time, date and day icon from VanaTime. onUpdate
 * gives each widget id a repeating alarm, and each alarm sends an update broadcast carrying that
 * id back to this provider. onReceive answers that broadcast by building RemoteViews and pushing
 * them to that one widget. Deletion cancels the alarm and clears the id's entry in the static
 * sLoaded map, which stops an id from getting a second alarm.
 */
package com.prinenia.vanatimepiece;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class VanaWidgetProvider extends AppWidgetProvider
{
    /**
     * Drawable ids indexed by VanaTime.getDay, with nine entries; index 8 is the null-day icon,
     * used as the fallback. It is filled lazily by loadResources.
     */
    private static int[] vanaDaysIcon = null;
    /**
     * Marks widget ids that already have an alarm; being static, it lasts only as long as the
     * process.
     */
    private static Map<Integer, Boolean> sLoaded = new HashMap<Integer, Boolean>();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for( int widgetId : appWidgetIds )
        {
            scheduleUpdate(context, widgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);

        for( int widgetId : appWidgetIds )
        {
            strikeUpdate(context, widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        VanaTime.updateBasisDate(context);

        String action = intent.getAction();
        if( AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) )
        {
            // -1 marks a broadcast without a widget id (system update)
            int extraID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // A broadcast without an id goes to the base class, which dispatches it to onUpdate
            // with the widget ids, and that schedules the per-widget alarms.
            if( extraID == -1 )
            {
                super.onReceive(context, intent);
            }
            else
            {
                Intent newIntent = new Intent(context, MainActivity.class);
                // Tapping the widget opens MainActivity.
                PendingIntent st = PendingIntent.getActivity(context, 0, newIntent, 0);

                // This must run before vanaDaysIcon is indexed below.
                loadResources(context);

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                views.setOnClickPendingIntent(R.id.top_linear, st);

                long now = System.currentTimeMillis();

                int i = VanaTime.getDay(now);
                // Any day outside 0..8, for example -1 or 9, shows index 8, the null-day icon.
                if( i < 0 || i > 8 )
                    i = 8;

                views.setTextViewText(R.id.widget_text_vana_time, VanaTime.getTime(now));
                views.setTextViewText(R.id.widget_text_vana_date, VanaTime.getDate(now));
                views.setImageViewResource(R.id.widget_image_vana_day, vanaDaysIcon[i]);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(extraID, views);
            }
        }
        else if( AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) )
        {
            int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                              AppWidgetManager.INVALID_APPWIDGET_ID);

            // onDeleted cancels this id's alarm and drops its sLoaded entry.
            if( widgetID != AppWidgetManager.INVALID_APPWIDGET_ID )
                onDeleted(context, new int[]{widgetID});
        }
        else
        {
            super.onReceive(context, intent);
        }
    }

    private static void loadResources(Context context)
    {
        // Built once; the static array is reused by later broadcasts in the same process.
        if( vanaDaysIcon == null )
        {
            vanaDaysIcon = new int[] {
                    R.drawable.ic_firesday,
                    R.drawable.ic_earthsday,
                    R.drawable.ic_watersday,
                    R.drawable.ic_windsday,
                    R.drawable.ic_iceday,
                    R.drawable.ic_lightningday,
                    R.drawable.ic_lightsday,
                    R.drawable.ic_darksday,
                    R.drawable.ic_nullday };
        }
    }

    private void scheduleUpdate(Context context, int wID)
    {
        // A null entry means the id was never scheduled, so repeated onUpdate calls for the same
        // id do not add duplicate alarms.
        Boolean temp = sLoaded.get(wID);
        boolean isLoaded = (temp == null ? false : temp.booleanValue());
        if( ! isLoaded )
        {
            sLoaded.put(wID, true);
            Intent widgetUpdate = new Intent(context, VanaWidgetProvider.class);
            widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wID);
            // The per-id data URI makes each intent distinct under Intent.filterEquals, which
            // ignores extras. So with request code 0, each widget still gets its own
            // PendingIntent, and FLAG_UPDATE_CURRENT does not merge them.
            widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("lolwut://widget/id/"), String.valueOf(wID)));
            PendingIntent newPending = PendingIntent.getBroadcast(
                    context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The alarm first fires immediately, then every 2400 ms of elapsed time;
            // ELAPSED_REALTIME does not wake a sleeping device.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                    2400, newPending);
        }
    }

    private void strikeUpdate(Context context, int wID)
    {
        // Clearing the flag lets a later onUpdate for the same id schedule again.
        sLoaded.remove(wID);

        Intent widgetUpdate = new Intent(context, VanaWidgetProvider.class);
        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // This uses the same component, action and data as scheduleUpdate, so the PendingIntent
        // matches the scheduled one. The extra can be left out because matching ignores extras.
        widgetUpdate.setData(Uri.withAppendedPath(Uri.parse("lolwut://widget/id/"), String.valueOf(wID)));
        PendingIntent newPending = PendingIntent.getBroadcast(
                    context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(newPending);
    }
}
