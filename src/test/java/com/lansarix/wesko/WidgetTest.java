/*
 * Drives the home-screen widget end to end under Robolectric, using settings written the way the
 * companion app writes them, taps on the widget's button, and a StandInLock that answers over
 * shadowed Bluetooth GATT. Each test reads back the views AppWidgetManager holds for one bound
 * widget id and the broadcasts the widget sends to the app. Main-looper work runs only when idle
 * or idleFor is called, so the helpers that write settings or tap idle before returning; the
 * lock's connection answer is itself posted to that looper.
 */
package com.lansarix.wesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lansarix.wesko.stubs.StandInLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String PASSWORD = "123456";
    private static final String MAIL_HASH = "4a6f686e536d6974";
    private static final int WIDGET_ID = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Shares PASSWORD and MAIL_HASH with the widget's settings, has no role and starts locked, so
     * the first successful tap unlocks it.
     */
    private final StandInLock lock = new StandInLock(PASSWORD, MAIL_HASH, "", "A1B2C3", false);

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

        // The mail hash is stored here inside quotes, while other tests store it bare; both must
        // get past the sign-in message.
        appWrites("userMailHash", "\"" + MAIL_HASH + "\"");
        assertEquals("Please configure a lock from app", text(R.id.appwidget_text));

        appWrites("deviceId", ADDRESS, "deviceName", "\"Front door\"", "devicePassword", PASSWORD, "lockStatus", "true");
        assertEquals("Front door", text(R.id.appwidget_text));
        assertEquals(View.VISIBLE, view(R.id.button).getVisibility());
        assertEquals(R.drawable.unlocked, buttonImage());

        appWrites("lockStatus", "false");
        assertEquals(R.drawable.locked, buttonImage());
    }

    @Test
    public void tapUnlocksThenLocks() {
        configureLock(PASSWORD);

        // The lock starts locked, so this tap unlocks it and the app is told 1 for this address.
        tap();
        assertEquals(R.drawable.unlocked, buttonImage());
        assertToldApp("1");
        assertEquals("Disconnected", text(R.id.appwidget_text2));

        // Rebuilding from the kept views shows that the unlocked state and the name were stored,
        // not just drawn once.
        launcherRestarts();
        assertEquals("Front door", text(R.id.appwidget_text));
        assertEquals(R.drawable.unlocked, buttonImage());
        tap();
        assertEquals(R.drawable.locked, buttonImage());
        assertToldApp("0");
        assertFalse(lock.isUnlocked());
        assertConnectionsClosed();
    }

    @Test
    public void tapWhileAnEarlierTapIsConnectingShowsItsOutcome() {
        configureLock(PASSWORD);
        // a device hands each broadcast to a new receiver, and the lock answers the first tap after the second
        Intent tap = new Intent(app, Widget.class).setAction("automaticWidgetSyncButtonClick");
        // Both taps reach fresh receivers before the looper runs; idleFor lets the posted
        // connection and any delays finish, and the last status sent to the app must still be 1.
        new Widget().onReceive(app, tap);
        new Widget().onReceive(app, tap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Disconnected", text(R.id.appwidget_text2));
        assertToldApp("1");
    }

    @Test
    public void tapWithBluetoothOffAsksToEnableIt() {
        configureLock(PASSWORD);
        shadowOf(adapter).setEnabled(false);

        tap();
        assertError("Enable Bluetooth");
    }

    @Test
    public void faultFromTheLockIsShownAndStateKept() {
        configureLock(PASSWORD);
        tap();
        lock.reportFault(247);

        // This tap gets the fault instead of a state change, which must show as Motor Jam while
        // the button stays unlocked.
        tap();
        assertError("Motor Jam");
        launcherRestarts();
        assertEquals(R.drawable.unlocked, buttonImage());
        assertTrue(lock.isUnlocked());
        assertConnectionsClosed();
    }

    @Test
    public void wrongPasswordFailsAuthenticationAndForgetsTheLock() throws InterruptedException {
        // The widget holds a different password from the lock's, so the lock rejects the first
        // auth block.
        configureLock("654321");

        tap();
        assertError("Authentication Failed");
        // the lock is forgotten on the widget's own timer thread, 3 s later
        for (int waited = 0; waited < 10000 && !text(R.id.appwidget_text).startsWith("Please"); waited += 100) {
            Thread.sleep(100);
        }
        assertEquals("Please configure a lock from app", text(R.id.appwidget_text));
        assertEquals("true", share().getString("isRemoved", ""));
        assertEquals(View.INVISIBLE, view(R.id.button).getVisibility());
    }

    @Test
    public void lockOutOfReachTimesOut() {
        // No placeAt here, so no device answers the connection.
        appWrites("userMailHash", MAIL_HASH, "deviceId", ADDRESS, "devicePassword", PASSWORD, "lockStatus", "false");
        shadowOf(adapter).setEnabled(true);

        tap();
        assertEquals("Connecting...", text(R.id.appwidget_text2));
        // Twenty seconds of looper time lets the widget's connection attempt time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertError("Unable to Connect");
    }

    /**
     * An empty roleType means the plain code keys are used; the lock is placed and Bluetooth
     * enabled before any tap.
     */
    private void configureLock(String password) {
        appWrites("userMailHash", MAIL_HASH, "deviceId", ADDRESS, "deviceName", "Front door",
                "devicePassword", password, "lockStatus", "false", "roleType", "");
        lock.placeAt(adapter.getRemoteDevice(ADDRESS));
        shadowOf(adapter).setEnabled(true);
    }

    /** Writes widgetShare as the companion app does, then tells the widget that its settings changed. */
    private void appWrites(String... keysAndValues) {
        SharedPreferences.Editor editor = share().edit();
        // Arguments alternate key and value; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Committed before the broadcast, so the values are there when the widget reads them.
        editor.commit();
        app.sendBroadcast(new Intent("com.lansarix.wesko.plugin.intent.ACTION"));
        idle();
    }

    /** The launcher builds the widget anew from the views that the widget service keeps for it. */
    private void launcherRestarts() {
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(WIDGET_ID);
    }

    private void tap() {
        // Clicks the button in the view shown for the widget, sending its click intent; idle then
        // delivers it and runs what it posts.
        view(R.id.button).performClick();
        idle();
    }

    private void assertToldApp(String lockStatus) {
        List<Intent> told = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.lansarix.wesko.plugin.intent.ACTION2".equals(intent.getAction()))
                .collect(Collectors.toList());
        // Only the latest ACTION2 broadcast counts; with none sent, get throws instead of passing.
        Intent last = told.get(told.size() - 1);
        assertEquals(ADDRESS, last.getStringExtra("deviceId"));
        assertEquals(lockStatus, last.getStringExtra("lockStatus"));
    }

    private void assertConnectionsClosed() {
        List<BluetoothGatt> connections = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // At least one GATT connection must have been made, and every one of them closed.
        assertFalse(connections.isEmpty());
        for (BluetoothGatt gatt : connections) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    private void assertError(String message) {
        assertEquals(message, text(R.id.appwidget_text2));
        assertEquals(Color.RED, ((TextView) view(R.id.appwidget_text2)).getCurrentTextColor());
    }

    private SharedPreferences share() {
        return app.getSharedPreferences("widgetShare", Context.MODE_PRIVATE);
    }

    private View view(int id) {
        // Fetched fresh on each call, so it reflects the latest update.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int buttonImage() {
        // Compares by the resource id the button's drawable was created from.
        return shadowOf(((ImageButton) view(R.id.button)).getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs only tasks already due; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
