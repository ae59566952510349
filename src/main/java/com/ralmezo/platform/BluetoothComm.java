/*
 * Static front end over one shared BluetoothCommController, which must be assigned to Controller
 * before any call. Each method delegates to it. connect returns true at once when already linked.
 * The other calls turn a missing controller or a dropped link into false, 0 or 255.
 */
package com.ralmezo.platform;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

public class BluetoothComm {

    private static final String TAG = "Bluetooth";

    public static BluetoothCommController Controller;

    public static boolean connect(BluetoothDevice device) {
        if (Controller == null) {
            return false;
        } else {
            if (Controller.isConnected()) {
                return true;
            } else {
                return Controller.connect(device);
            }
        }
    }

    public static boolean sendData(byte[] data) {
        if (Controller == null) {
            return false;
        } else {
            if (Controller.isConnected()) {
                try {
                    return Controller.sendData(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Maps the controller's signed byte to 0..255, so byte -2 becomes 254. The controller's -1 for
     * no data becomes 255, which is also what a missing controller or link returns.
     */
    public static char getByte() {
        if ((Controller == null) || !Controller.isConnected())
            return 255;

        int b = Controller.getByte();

        return (b < 0) ? (char) (b + 256) : (char) b;
    }

    /**
     * Polls the non-blocking controller read until it gives a positive count or timeout
     * milliseconds pass. A timeout of 0 or less returns 0 without reading.
     */
    public static int getBytes(byte[] buffer, int length, int timeout) {
        if ((Controller == null) || !Controller.isConnected())
            return 0;

        int byteCount = 0;
        long current = System.currentTimeMillis();

        while (((System.currentTimeMillis() - current) < timeout) && (byteCount <= 0)) {
            byteCount = Controller.getBytes(buffer, length);
        }

        return byteCount;
    }

    public static boolean isConnected() {
        if (Controller == null) {
            return false;
        } else {
            return Controller.isConnected();
        }
    }

    public static boolean close() {
        if (Controller != null) {
            return Controller.close();
        } else {
            return false;
        }
    }

}
