// Stand-in for the launcher's part of AppWidgetManager under Robolectric: Robolectric's shadow has no
// updateAppWidget(ComponentName, RemoteViews), so this one applies such an update to each widget bound
// to that provider, as a launcher does.
package com.lansarix.wesko.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowLauncherAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
