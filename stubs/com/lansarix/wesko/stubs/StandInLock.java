// Stand-in for the Bluetooth lock, a device. Joined to Robolectric's Bluetooth shadows at its address, it
// offers the lock's GATT service on each new connection and plays the lock's side of the protocol that
// Widget and Utils define, computing each answer from what the widget writes and its own secrets.
package com.lansarix.wesko.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.lansarix.wesko.Utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;

public class StandInLock {
    static final UUID CSERVICE_UUID = UUID.fromString("37094397-97E6-46C1-812D-2F77E9E79CDD");
    static final UUID AUTH_WRITE_UUID = UUID.fromString("5A1D1AD2-08B0-462B-A6A8-370671280192");
    static final UUID AUTH_RESPONSE_UUID = UUID.fromString("08B7F076-89EB-11E4-B116-123B93F75CBA");
    static final UUID LOCK_UNLOCK_WRITE_UUID = UUID.fromString("56C55DC1-8046-416F-9A9B-F8C97F7C2D44");
    static final UUID LOCK_UNLOCK_RESPONSE_UUID = UUID.fromString("1C459D75-298D-44F1-B344-862945615F2C");
    static final int DONE = 3;
    static final byte[] NOT_A_BLOCK = {(byte) 0xFF};

    private final String password, mailHash, roleType, macId;
    private boolean unlocked, firstAuthPassed, secondAuthPassed;
    private int resultCode = DONE;

    public StandInLock(String password, String mailHash, String roleType, String macId, boolean unlocked) {
        this.password = password;
        this.mailHash = mailHash;
        this.roleType = roleType;
        this.macId = macId;
        this.unlocked = unlocked;
    }

    /** From now on the lock stays as it is and answers this fault code to a lock/unlock command. */
    public void reportFault(int code) {
        resultCode = code;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Puts the lock in reach at the device's address: each new GATT connection finds its service and connects,
     * later on the main looper, as a device answers after connectGatt has returned.
     */
    public void placeAt(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() -> {
            firstAuthPassed = secondAuthPassed = false;
            BluetoothGattService service = new BluetoothGattService(CSERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic authResponse = readable(AUTH_RESPONSE_UUID);
            BluetoothGattCharacteristic lockResponse = readable(LOCK_UNLOCK_RESPONSE_UUID);
            service.addCharacteristic(writable(AUTH_WRITE_UUID, authResponse, this::answerAuth));
            service.addCharacteristic(writable(LOCK_UNLOCK_WRITE_UUID, lockResponse, this::answerLockUnlock));
            service.addCharacteristic(authResponse);
            service.addCharacteristic(lockResponse);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(device.getAddress());
        }));
    }

    private byte[] answerAuth(byte[] written) {
        String expected = Utils.getAuthValue(password, mailHash);
        if (!firstAuthPassed) {
            String key = Utils.getKey(password, roleType);
            if (!expected.equals(decrypt(written, key))) {
                return NOT_A_BLOCK;
            }
            firstAuthPassed = true;
            return Utils.encrypt(block((unlocked ? "\1" : "\0") + "\0\0\0\0" + macId), key);
        }
        String macKey = Utils.getKeyWithMacId(password, macId, roleType);
        secondAuthPassed = expected.equals(decrypt(written, macKey));
        return Utils.encrypt(block(secondAuthPassed ? "\0" : "\u00FF"), macKey);
    }

    private byte[] answerLockUnlock(byte[] written) {
        String macKey = Utils.getKeyWithMacId(password, macId, roleType);
        if (!secondAuthPassed || !("0" + macId + "xxxxxxxxx").equals(decrypt(written, macKey))) {
            return NOT_A_BLOCK;
        }
        if (resultCode == DONE) {
            unlocked = !unlocked;
        }
        return Utils.encrypt(block((unlocked ? "1" : "0") + (char) resultCode), macKey);
    }

    private static String decrypt(byte[] written, String key) {
        byte[] plain = written == null ? null : Utils.decrypt(written, key);
        return plain == null ? null : new String(plain, StandardCharsets.ISO_8859_1);
    }

    private static String block(String start) {
        StringBuilder block = new StringBuilder(start);
        while (block.length() < 16) {
            block.append('\0');
        }
        return block.toString();
    }

    private static BluetoothGattCharacteristic readable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    /** A characteristic that hands on each value the widget sets on it, and sets the lock's answer on response. */
    private static BluetoothGattCharacteristic writable(UUID uuid, BluetoothGattCharacteristic response,
                                                        Function<byte[], byte[]> answer) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                response.setValue(answer.apply(value));
                return super.setValue(value);
            }
        };
    }
}
