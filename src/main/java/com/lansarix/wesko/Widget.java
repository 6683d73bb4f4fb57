/*
 * Runs a home-screen widget that shows a configured lock's name and state and, when its button is
 * tapped, connects to the lock over Bluetooth LE GATT to toggle it. Settings come from the
 * "widgetShare" shared preferences, which other code writes. The latest status text is written
 * back there under "currentState", so later broadcasts and the connect timeout can tell whether a
 * connection is still in progress. The GATT callbacks run three steps: a first and a second
 * authentication write, then a lock/unlock command. Each step is a write followed by a read of a
 * response characteristic, and the isSecondAuth and isLockUnlock flags choose which step a read
 * result belongs to. All status text passes through updateViewWithId, which also closes the GATT
 * connection whenever it shows an error.
 */
package com.lansarix.wesko;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {
    private static final String TAG = Widget.class.getName();
    private static final String APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    /**
     * Action set on the button's PendingIntent by hideButtonAndStatus and matched in onReceive, so
     * both uses must keep the same string.
     */
    private static final String SYNC_CLICKED    = "automaticWidgetSyncButtonClick";
    private static final String APP_NOTIFYING_INTENT = "com.lansarix.wesko.plugin.intent.ACTION";


    /**
     * Replaced by a new Timer after each cancel, because a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private Timer timer = new Timer();

    /**
     * Used both for the enabled check in onReceive and to resolve the remote device from deviceId
     * in toggleLock.
     */
    BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * All but macId are loaded by getSharedPrefers with every double quote stripped; macId is
     * taken from bytes 5 to 10 of the first authentication response and feeds the second-stage
     * key.
     */
    String deviceId,deviceName,lockStatus,userMailHash,roleType,devicePassword,macId;
    BluetoothGatt gatt;

    /**
     * Step selector for onCharacteristicRead: false/false is the first auth response, true/false
     * the second, false/true the lock/unlock response. isErrorMsgPresentOnscreen keeps an error
     * text from being overwritten by "Disconnected".
     */
    Boolean isSecondAuth = false, isLockUnlock  = false, isErrorMsgPresentOnscreen = false;
    String currentStatus = "";

    /**
     * AUTH_RESPONSE_UUID and DEFAULT_UUID hold the same value; the service UUID must contain all
     * four characteristics, because each callback looks them up through it.
     */
    UUID AUTH_WRITE_UUID = UUID.fromString("5A1D1AD2-08B0-462B-A6A8-370671280192");
    UUID AUTH_RESPONSE_UUID = UUID.fromString("08B7F076-89EB-11E4-B116-123B93F75CBA");
    UUID LOCK_UNLOCK_WRITE_UUID = UUID.fromString("56C55DC1-8046-416F-9A9B-F8C97F7C2D44");
    UUID LOCK_UNLOCK_RESPONSE_UUID = UUID.fromString("1C459D75-298D-44F1-B344-862945615F2C");
    UUID CSERVICE_UUID = UUID.fromString("37094397-97E6-46C1-812D-2F77E9E79CDD");
    UUID DEFAULT_UUID = UUID.fromString("08B7F076-89EB-11E4-B116-123B93F75CBA");

    /**
     * Shown in the status text view. These exact strings are stored as currentState, and
     * CONNECTING and CONNECTED are compared against that stored value in onReceive and in the
     * timeout runnable.
     */
    String ENABLE_BLUETOOTH         = "Enable Bluetooth";
    String AUTHENTICATION_FAIL      = "Authentication Failed";
    String LOCK_UNLOCK_FAIL         = "Lock/Unlock Failed";
    String MOTOR_JAM                = "Motor Jam";
    String KNOB_POSITION            = "Knob Position";
    String LOW_BATTERY              = "Low Battery";
    String SECURITY_LOCKOUT         = "Security Lockout";
    String CONNECTING               = "Connecting...";
    String CONNECTED                = "Connected";
    String DISCONNECTED             = "Disconnected";
    String DISCONNECTING            = "Disconnecting...";
    String UNABLE_TO_CONNECT        = "Unable to Connect";


    /**
     * getSharedPrefers sets the real text, visibility and click handler on every widget instance;
     * the RemoteViews passed to updateAppWidget here is the bare layout with nothing set on it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            Log.d(TAG, "onUpdate");
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.testwidget);
            getSharedPrefers(context,false);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        }
    }

    /**
     * Only logs; no per-install setup is needed.
     */
    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onUpdate");
    }
    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onUpdate");

    }

    /**
     * super.onReceive dispatches the standard widget broadcasts (such as update) to onUpdate and
     * the others. A button tap runs the toggle path, and any other action only reloads preferences
     * with isClicked false, so the icon is redrawn from the stored lockStatus.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive");

        Log.d(TAG, "Received action" +intent.getAction());
        if (SYNC_CLICKED.equals(intent.getAction())) {
            // isClicked true leaves the button icon untouched, so the stored lockStatus does not
            // overwrite it while a toggle is running.
            getSharedPrefers(context,true);
            // Cleared for the new attempt so that its eventual disconnect can show "Disconnected"
            // again.
            isErrorMsgPresentOnscreen = false;
            if (myAdapter.isEnabled()) {
                // Reports a timeout if the lock is still connecting after 20 seconds
                Runnable connectTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // Reads the persisted state rather than the field, so it sees whatever any
                        // later updateViewWithId call wrote. Only a status still exactly
                        // "Connecting..." after 20000 ms becomes an error, and that error also
                        // closes gatt.
                        if (getCurrentState(context).equals(CONNECTING)) {
                            updateViewWithId(context, UNABLE_TO_CONNECT, R.id.appwidget_text2, true);
                        }
                    }
                };
                // If an attempt is already connecting or connected, no second toggle starts; the
                // text is shown again and a fresh timeout is armed. For example, a quick double
                // tap: the first tap stores "Connecting..." through toggleLock, and the second
                // sees it and skips toggleLock.
                currentStatus = getCurrentState(context);
                if (currentStatus.equals(CONNECTING) || currentStatus.equals(CONNECTED)) {
                    updateViewWithId(context, CONNECTING, R.id.appwidget_text2, false);
                    new Handler().postDelayed(connectTimeout, 20000);
                } else {
                    // The timeout is armed before toggleLock, whose first step stores
                    // "Connecting...", so the runnable has a state to test.
                    new Handler().postDelayed(connectTimeout, 20000);
                    toggleLock(context);
                }
            }
            else
            {
                // No connection is attempted while Bluetooth is off; this red error text also
                // closes any existing gatt.
                updateViewWithId(context, ENABLE_BLUETOOTH, R.id.appwidget_text2, true);
            }
        }
        else{
            getSharedPrefers(context,false);

        }
    }


    /**
     * Builds an explicit broadcast back to this class with the given action. Request code 0 with
     * the same action resolves to a single PendingIntent, FLAG_UPDATE_CURRENT refreshes it, and
     * FLAG_IMMUTABLE is added only from API 23, where it exists.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String intentValue) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(intentValue);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            return PendingIntent.getBroadcast(context, 0, intent, 0);

    }
    /**
     * A missing key yields "", and quotes are removed anywhere in the value. For example, a stored
     * "\"Front\"" becomes Front. The loaded fields then decide whether the widget shows the lock
     * or a prompt.
     */
    public void getSharedPrefers(Context context, Boolean isClicked) {
        SharedPreferences pref = context.getSharedPreferences("widgetShare",Context.MODE_PRIVATE);

        deviceId = pref.getString("deviceId","");
        deviceId  = deviceId.replace("\"","");

        deviceName =  pref.getString("deviceName","");
        deviceName  = deviceName.replace("\"","");

        devicePassword  = pref.getString("devicePassword","");
        devicePassword  = devicePassword.replace("\"","");

        lockStatus =  pref.getString("lockStatus","");
        lockStatus  = lockStatus.replace("\"","");

        userMailHash =  pref.getString("userMailHash","");
        userMailHash  = userMailHash.replace("\"","");

        roleType =  pref.getString("roleType","");
        roleType  = roleType.replace("\"","");

        Log.d("AddNewRecord", "getAll in second: " + pref.getAll().keySet());
        Log.d("AddNewRecord", "Size in second: " + pref.getAll().size());

        Log.d("AddNewRecord", "Check Same : "+deviceId );

        // Hidden when either the device or the user hash is missing; hideButtonAndStatus picks the
        // prompt by checking userMailHash.
        if(deviceId.equals("")|| userMailHash.equals(""))
            hideButtonAndStatus(context,true,"","",isClicked);
        else
            hideButtonAndStatus(context,false,deviceName,lockStatus,isClicked);
    }

    /**
     * Shows "Connecting..." first, then starts a direct (autoConnect false) GATT connection.
     * Everything after that happens in the callback chain: connect, discover services, write,
     * read, and write again. getRemoteDevice requires deviceId to be a valid Bluetooth address
     * string and throws IllegalArgumentException otherwise.
     */
    public  void  toggleLock(final Context context)
    {
        updateViewWithId(context, CONNECTING, R.id.appwidget_text2, false);
        BluetoothDevice device;
        device = myAdapter.getRemoteDevice(deviceId);
        Log.d(TAG,"Is Bluetooth Enabled"+myAdapter.isEnabled());
        try
        {
            Log.d(TAG,"Device Name: "+device.getAddress());
            // Creates an RFCOMM socket record for DEFAULT_UUID and closes it without connecting.
            // An IOException here is the only one this try catches, and it skips connectGatt, so
            // the status stays "Connecting..." until the 20-second timeout reports Unable to
            // Connect.
            device.createRfcommSocketToServiceRecord(DEFAULT_UUID).close();
            // Stored in the field so that updateViewWithId can close this connection when it shows
            // an error.
            gatt = device.connectGatt(context,false,new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Connecting only starts service discovery. A disconnect shows "Disconnected"
                    // unless an error is on screen, then closes the client.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        Log.d(TAG, "Attempting to start service discovery:" +
                                gatt.discoverServices());
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "Disconnected from GATT server.");

                        if(!isErrorMsgPresentOnscreen)
                            updateViewWithId(context, DISCONNECTED, R.id.appwidget_text2, false);
                        gatt.close();
                    }
                }
                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Begins the first authentication step with a key derived from the password
                    // and role only. Its reply is fetched by onCharacteristicWrite, which reads
                    // AUTH_RESPONSE_UUID while isLockUnlock is false.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(TAG,"onServicesDiscovered Successfully."+ status);
                        BluetoothGattService gattService = gatt.getService(CSERVICE_UUID);
                        Log.d(TAG,"allCharecteristics Successfully."+gattService.getCharacteristics());
                        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(AUTH_WRITE_UUID);
                        characteristic   .setValue(Utils.encrypt(Utils.getAuthValue(devicePassword, userMailHash), Utils.getKey(devicePassword, roleType)));
                        Log.d(TAG,"---------Started First Authenticaltion-------");
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        Log.d(TAG, "onServicesDiscovered received: " + status);
                        updateViewWithId(context, AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                    }
                }

                @Override
                // Result of a characteristic read operation
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic
                                                         characteristic,
                                                 int status) {
                    // Each successful read is routed by the two flags. A failed read status at any
                    // step shows the authentication error.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d(TAG,"onCharacteristicRead Successfully."+ status);
                        if(!isSecondAuth && !isLockUnlock)
                        {
                            Log.d(TAG,"*********---Received First Authenticaltion Response---******");
                            byte[] devicedataCommand = Utils.decrypt(characteristic .getValue(),Utils.getKey(devicePassword, roleType));

                            if(devicedataCommand != null)
                            {
                                // The first byte is the state. The length check must hold before
                                // the slice that follows: bytes 5 to 10 need at least 11 bytes,
                                // and the accepted state bytes are 0, 1 and 2.
                                byte[] b = Arrays.copyOfRange(devicedataCommand, 0 ,1);//for State
                                if(devicedataCommand.length >= 11 && (b[0] == 0x00 || b[0] == 0x01 || b[0] == 0x02))
                                {
                                    // ISO-8859-1 maps each byte to exactly one char, so the six
                                    // bytes become a six-char macId that is reused to build the
                                    // second-stage key.
                                    byte[] macCommand = Arrays.copyOfRange(devicedataCommand, 5 ,11);//for mac id
                                    macId = new String(macCommand, StandardCharsets.ISO_8859_1);
                                    Log.d(TAG,macId);
                                    Log.d(TAG,"---------Started Second Authenticaltion-------");
                                    // Set before the write, so the next read result is treated as
                                    // the second authentication response.
                                    isSecondAuth = true;
                                    BluetoothGattCharacteristic characteristic1  =  gatt.getService(CSERVICE_UUID).getCharacteristic(AUTH_WRITE_UUID);
                                    characteristic1 .setValue(Utils.encrypt(Utils.getAuthValue(devicePassword, userMailHash), Utils.getKeyWithMacId(devicePassword, macId, roleType)));
                                    gatt.writeCharacteristic(characteristic1);
                                }
                                else
                                {
                                    updateViewWithId(context,AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                                }
                            }
                            else
                            {
                                // A null result from the first decrypt clears the stored lock
                                // fields and sets isRemoved after 3000 ms, then hides the button.
                                // userMailHash is kept in memory, so the hidden widget asks the
                                // user to configure a lock rather than to sign in.
                                timer.cancel();
                                timer =  new Timer();
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        SharedPreferences pref = context.getSharedPreferences("widgetShare",Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("deviceId","");
                                        editor.putString("deviceName","");
                                        editor.putString("devicePassword","");
                                        editor.putString("lockStatus","");
                                        editor.putString("roleType","");
                                        editor.putString("isRemoved","true");

                                        // commit writes synchronously on the timer thread, before
                                        // the widget is hidden.
                                        editor.commit();
                                        hideButtonAndStatus(context,true,"","",false);

                                    }
                                };
                                timer.schedule(task, 3000);
                                // The error text appears at once; the reset follows 3 seconds
                                // later.
                                updateViewWithId(context,AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                            }
                        }
                        else
                        {
                            if(isSecondAuth && !isLockUnlock)
                            {
                                Log.d(TAG,"*********---Received Second Authenticaltion Response---******");
                                // The flags move to the lock/unlock step before the payload is
                                // checked, so they stay there on the failure paths below too.
                                isSecondAuth = false;
                                isLockUnlock = true;

                                byte[] devicedataCommand2 = Utils.decrypt(characteristic .getValue(), Utils.getKeyWithMacId(devicePassword, macId, roleType));
                                if(devicedataCommand2 == null || devicedataCommand2.length < 1)
                                {
                                    updateViewWithId(context,AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                                    return;
                                }
                                byte[] b = Arrays.copyOfRange(devicedataCommand2, 0 ,1);
                                // The second step also accepts state byte 4, on top of the 0, 1
                                // and 2 accepted by the first.
                                if(b[0] == 0x00 || b[0] == 0x01 || b[0] == 0x02 || b[0] == 0x04 )
                                {
                                    updateViewWithId(context,CONNECTED, R.id.appwidget_text2, false);
                                    BluetoothGattCharacteristic characteristic1  =  gatt.getService(CSERVICE_UUID).getCharacteristic(LOCK_UNLOCK_WRITE_UUID);
                                    // The plaintext is "0", then the six-char macId, then nine 'x'
                                    // characters, which is 16 characters in all. It is sent to the
                                    // lock/unlock characteristic with the MAC-based key.
                                    characteristic1 .setValue(Utils.encrypt("0"+macId+"xxxxxxxxx", Utils.getKeyWithMacId(devicePassword, macId, roleType)));
                                    gatt.writeCharacteristic(characteristic1);
                                }
                                else
                                {
                                    updateViewWithId(context,AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                                }
                            }
                            else
                            {
                                // Third step: isLockUnlock is reset, so a later write would read
                                // the auth response again.
                                Log.d(TAG,"*********---Received Lock/Unlock Response---******");
                                isLockUnlock = false;
                                byte[] devicedataCommand2 = Utils.decrypt(characteristic .getValue(), Utils.getKeyWithMacId(devicePassword, macId, roleType));
                                // At least two bytes are needed: the state character at index 0
                                // and the result code at index 1.
                                if(devicedataCommand2 == null || devicedataCommand2.length < 2)
                                {
                                    updateViewWithId(context,LOCK_UNLOCK_FAIL, R.id.appwidget_text2, true);
                                    return;
                                }
                                byte[] b = Arrays.copyOfRange(devicedataCommand2, 0 ,1);
                                // Uses the platform default charset; only the ASCII characters '1'
                                // or '0' pass, and any other first byte shows the lock/unlock
                                // failure.
                                String stateCode =  new String(b);
                                if(stateCode.equals("1") || stateCode.equals("0"))
                                {
                                    // Result codes 247 to 250 have specific messages, and any
                                    // other code falls back to LOCK_UNLOCK_FAIL.
                                    HashMap<Integer, String> errorCodeList = new HashMap<Integer, String>();
                                    errorCodeList.put(247,MOTOR_JAM);
                                    errorCodeList.put(248,KNOB_POSITION);
                                    errorCodeList.put(249,LOW_BATTERY);
                                    errorCodeList.put(250,SECURITY_LOCKOUT);

                                    // The mask turns the signed byte into 0 to 255. For example,
                                    // byte 0xF7 (-9 as a Java byte) becomes 247, which maps to
                                    // MOTOR_JAM.
                                    Integer errorType = devicedataCommand2[1] & 0xFF;
                                    String errorMsg = LOCK_UNLOCK_FAIL;
                                    if(errorCodeList.containsKey(errorType)){
                                        errorMsg = errorCodeList.get(errorType);
                                    }

                                    // Only result code 3 counts as success. Every other code,
                                    // mapped or not, shows red text and closes gatt.
                                    if(errorType != 3)
                                    {
                                        updateViewWithId(context, errorMsg, R.id.appwidget_text2, true);
                                    }
                                    else
                                    {
                                        String lockStatus = "Locked";
                                        // State "1" draws the unlocked icon and "0" the locked
                                        // one.
                                        if(stateCode.equals("1")) {
                                            lockStatus = "Unlocked";
                                            updateLockUI(context,lockStatus, R.id.button);
                                        } else {
                                            lockStatus = "Locked";
                                            updateLockUI(context,lockStatus, R.id.button);
                                        }

                                        // Sent only to this app's own package, carrying deviceId
                                        // and the raw state character "0" or "1".
                                        Intent intent = new Intent();
                                        intent.setAction("com.lansarix.wesko.plugin.intent.ACTION2");
                                        intent.setPackage(context.getPackageName());
                                        intent.putExtra("deviceId", deviceId);
                                        intent.putExtra("lockStatus", stateCode);
                                        context.sendBroadcast(intent);

                                        // After success the connection is ended politely.
                                        // isErrorMsgPresentOnscreen is still false on this path,
                                        // so onConnectionStateChange then shows "Disconnected" and
                                        // closes the client.
                                        updateViewWithId(context,DISCONNECTING, R.id.appwidget_text2, false);
                                        gatt.disconnect();
                                    }

                                }
                                else
                                {
                                    updateViewWithId(context,LOCK_UNLOCK_FAIL, R.id.appwidget_text2, true);
                                }
                            }
                        }

                    } else {
                        updateViewWithId(context,AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                    }
                }

                @Override
                // Result of a characteristic write operation
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic
                                                          characteristic,
                                                  int status) {
                    // Each successful write is followed by a read of the matching response
                    // characteristic, chosen by isLockUnlock. A failed write at any step,
                    // including the lock command, shows the authentication error.
                    Log.d(TAG,"onCharacteristicWrite Successfully."+ status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if(!isLockUnlock)
                            gatt.readCharacteristic(gatt.getService(CSERVICE_UUID).getCharacteristic(AUTH_RESPONSE_UUID));
                        else
                            gatt.readCharacteristic(gatt.getService(CSERVICE_UUID).getCharacteristic(LOCK_UNLOCK_RESPONSE_UUID));
                    } else {
                        updateViewWithId(context,AUTHENTICATION_FAIL, R.id.appwidget_text2, true);
                    }
                }

            });
        }
        catch (IOException e) { Log.e("Error", "create() failed", e); }
    }



    /**
     * Either hides the button and status and shows a sign-in or configure prompt, or shows the
     * lock name, clears the status and binds the tap action. The icon is set only when not
     * clicked: a lockStatus of exactly "true" gives the unlocked icon, and anything else,
     * including "", gives the locked one.
     */
    public void hideButtonAndStatus(Context context, Boolean toBeHidden,String str,String lockStatus,Boolean isClicked)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.testwidget);

        if(toBeHidden)
        {
            views.setViewVisibility(R.id.button, View.INVISIBLE);
            views.setViewVisibility(R.id.appwidget_text2, View.INVISIBLE);
            if(userMailHash.equals(""))
                views.setTextViewText(R.id.appwidget_text,"Please sign in from app");

            else
                views.setTextViewText(R.id.appwidget_text,"Please configure a lock from app");
        }else{
            views.setViewVisibility(R.id.button, View.VISIBLE);
            views.setViewVisibility(R.id.appwidget_text2, View.VISIBLE);
            views.setTextViewText(R.id.appwidget_text, str);
            views.setTextViewText(R.id.appwidget_text2, "");
            views.setOnClickPendingIntent(R.id.button, getPendingSelfIntent(context,SYNC_CLICKED));
            if(!isClicked )
            {
                if(lockStatus.equals("true"))  views.setImageViewResource(R.id.button,R.drawable.unlocked);
                else
                views.setImageViewResource(R.id.button,R.drawable.locked);
            }
        }
        // A partial update merges into every instance of this widget, so only the views touched
        // here change.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widgetComponent = new ComponentName(context, Widget.class);
        // Refresh the widget
        widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widgetComponent), views);

    }

    /**
     * Central status setter: str is both shown and persisted as currentState for the timeout and
     * later taps. An error turns the text red and closes gatt, and isErrorMsgPresentOnscreen stays
     * true until the next tap clears it.
     */
    public void updateViewWithId(Context context, String str, int viewIdToBeUpdated, boolean isError)
    {
        currentStatus = str;
        putCurrentState(context,str);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.testwidget);
        views.setTextViewText(viewIdToBeUpdated, str);
        if(isError){
            isErrorMsgPresentOnscreen = true;
            views.setTextColor(viewIdToBeUpdated,Color.RED);
            if (gatt != null) gatt.close();
        }
        else
            views.setTextColor(viewIdToBeUpdated,Color.WHITE);

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, Widget.class);
        // Refresh the widget
        widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widgetComponent), views);


    }

    /**
     * commit is synchronous, so a getCurrentState call that follows, such as in the timeout
     * runnable, sees the new value.
     */
    public void putCurrentState(Context context,String str){
        SharedPreferences pref = context.getSharedPreferences("widgetShare",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("currentState",str);
        editor.commit();
    }

    /**
     * Returns "" before any status is stored, which matches neither CONNECTING nor CONNECTED, so
     * the first tap always starts a toggle.
     */
    public String getCurrentState(Context context){
        SharedPreferences pref = context.getSharedPreferences("widgetShare",Context.MODE_PRIVATE);
        return pref.getString("currentState","");
    }




    /**
     * A case-insensitive "Locked" shows the locked icon, and any other text shows the unlocked
     * icon; only the button's image is changed.
     */
    public void updateLockUI( Context context, String lockStatus,int idToUpdate)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.testwidget);

        if(lockStatus.equalsIgnoreCase("Locked"))
        {
            views.setImageViewResource(R.id.button,R.drawable.locked);
        }else{
            views.setImageViewResource(R.id.button,R.drawable.unlocked);
        }

        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        final ComponentName widgetComponent = new ComponentName(context, Widget.class);
        // Refresh the widget
        widgetManager.partiallyUpdateAppWidget(widgetManager.getAppWidgetIds(widgetComponent), views);


    }
}
