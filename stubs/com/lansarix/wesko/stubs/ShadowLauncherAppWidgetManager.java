// Stand-in for the launcher's and the widget service's part of AppWidgetManager under Robolectric:
// Robolectric's shadow has no partiallyUpdateAppWidget. As the service does, this one keeps each widget's
// views, merges a partial update into them and shows the result; a widget rebuilt from its kept views
// (ShadowAppWidgetManager.reconstructWidgetViewAsIfPhoneWasRotated) shows what a launcher shows after
// a restart.
package com.lansarix.wesko.stubs;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class ShadowLauncherAppWidgetManager extends ShadowAppWidgetManager {
    private final Map<Integer, RemoteViews> keptViews = new HashMap<>();

    @Override
    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        keptViews.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews kept = keptViews.get(appWidgetId);
            if (kept == null) {
                updateAppWidget(appWidgetId, views);
            } else {
                kept.mergeRemoteViews(views);
                super.updateAppWidget(appWidgetId, kept);
            }
        }
    }
}
