package com.lansarix.wesko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String MAIL_HASH = "4a6f686e536d6974";
    private static final int WIDGET_ID = 7;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindWidget() {
        ComponentName provider = new ComponentName(app, Widget.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        idle();
    }

    @Test
    public void showsStateFromAppSettings() {
        assertEquals("Please sign in from app", text(R.id.appwidget_text));
        assertEquals(View.INVISIBLE, view(R.id.button).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.appwidget_text2).getVisibility());

        appWrites("userMailHash", "\"" + MAIL_HASH + "\"");
        assertEquals("Please configure a lock from app", text(R.id.appwidget_text));

        appWrites("deviceId", ADDRESS, "deviceName", "\"Front door\"", "devicePassword", "123456", "lockStatus", "true");
        assertEquals("Front door", text(R.id.appwidget_text));
        assertEquals(View.VISIBLE, view(R.id.button).getVisibility());
        assertEquals(R.drawable.unlocked, buttonImage());

        appWrites("lockStatus", "false");
        assertEquals(R.drawable.locked, buttonImage());
    }

    /** Writes widgetShare as the companion app does, then tells the widget that its settings changed. */
    private void appWrites(String... keysAndValues) {
        SharedPreferences.Editor editor = share().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
        app.sendBroadcast(new Intent("com.lansarix.wesko.plugin.intent.ACTION"));
        idle();
    }

    private SharedPreferences share() {
        return app.getSharedPreferences("widgetShare", Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int buttonImage() {
        return shadowOf(((ImageButton) view(R.id.button)).getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
