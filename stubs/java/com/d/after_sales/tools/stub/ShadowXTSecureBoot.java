/*
 * Stand-in for the maker's native library "XTSecureBoot" (not part of the app; neither the
 * library nor the VCI it talks to can be had here): a Robolectric shadow of XTSecureBoot,
 * registered in robolectric.properties for the tests and the start. It replaces the static
 * loadLibrary and the native methods, and talks to the VCI box stand-in (VciBox) over the link
 * that the device descriptor names: the tablet's own serial line ("/dev/ttyS4", "/dev/ttyACM0")
 * in this process; "BT" and "WIFI" through BluetoothComm's and SocketComm's static I/O, as the
 * real library does.
 */
package com.d.after_sales.tools.stub;

import android.content.Context;

import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.SocketComm;
import com.ralmezo.platform.XTSecureBoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@Implements(XTSecureBoot.class)
public class ShadowXTSecureBoot {

    private static final int ERROR_NO_ANSWER = 1;

    private static String sDescriptor;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static void setContext(Context context) {
    }

    @Implementation
    protected static void setDeviceDescriptor(String descriptor) {
        sDescriptor = descriptor;
    }

    @Implementation
    protected static HashMap<String, String> readBoxSerialNo() {
        HashMap<String, String> result = new HashMap<>();
        String answer = request("READ");
        if (answer != null) {
            String[] words = answer.split(" ");
            result.put("result", String.valueOf(words.length == 3));
            if (words.length == 3) {
                result.put("sn", words[0]);
                result.put("type", words[1]);
                result.put("bootVersion", words[2]);
            }
        }
        return result;
    }

    @Implementation
    protected static HashMap<String, String> secureWrSnGetReport() {
        HashMap<String, String> result = new HashMap<>();
        String answer = request("REPORT");
        result.put("code", answer == null ? String.valueOf(ERROR_NO_ANSWER) : "0");
        result.put("data", answer);
        return result;
    }

    @Implementation
    protected static int secureWrSnDoRequest(String serialNo, String request) {
        String answer = request("WRITE " + serialNo + " " + request);
        return answer == null ? ERROR_NO_ANSWER : Integer.parseInt(answer);
    }

    @Implementation
    protected static void destroy() {
        sDescriptor = null;
    }

    /** One request to the box over the descriptor's link; null when the box does not answer. */
    private static String request(String line) {
        if ("/dev/ttyS4".equals(sDescriptor) || "/dev/ttyACM0".equals(sDescriptor)) {
            VciBox box = VciBox.integrated;
            return box == null ? null : box.handle(line);
        }
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        if ("BT".equals(sDescriptor)) {
            return BluetoothComm.sendData(bytes) ? readLine(BluetoothComm::getBytes) : null;
        }
        if ("WIFI".equals(sDescriptor)) {
            return SocketComm.isConnected() && SocketComm.sendData(bytes) ? readLine(SocketComm::getBytes) : null;
        }
        return null;
    }

    private interface Link {
        int getBytes(byte[] buffer, int length, int timeout);
    }

    /** Reads the answer, a line, byte by byte as the real library does; null after 5 s. */
    private static String readLine(Link link) {
        StringBuilder answer = new StringBuilder();
        byte[] buffer = new byte[1];
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 5000) {
            if (link.getBytes(buffer, 1, 500) == 1) {
                if (buffer[0] == '\n') {
                    return answer.toString();
                }
                answer.append((char) buffer[0]);
            }
        }
        return null;
    }
}
