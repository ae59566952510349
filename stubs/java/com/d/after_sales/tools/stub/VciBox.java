/*
 * Stand-in for the VCI box (a device; not part of the app): it holds a serial number, a firmware
 * type and a boot version, given by the run or test, and answers the native library's requests,
 * one text line each, in this process or on the other end of a link (serve):
 *   READ                -> "SERIAL TYPE BOOT"
 *   REPORT              -> a report naming the box ("VCI:SERIAL:NONCE"), kept as the last report
 *   WRITE SERIAL KEY    -> "0" when KEY fits the last report (keyFor, the rule that the server
 *                          stand-in shares) and the serial is stored; else the native error code
 */
package com.d.after_sales.tools.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VciBox {

    /** Native library errors that the box answers. */
    public static final int ERROR_NO_REPORT = 2;
    public static final int ERROR_KEY = 36;
    public static final int ERROR_WRITE = 37;

    /** The box on the tablet's own serial line (integrated VCI); null when none is there. */
    public static volatile VciBox integrated;
    /** The split boxes in radio range, by their Bluetooth or Wi-Fi name. */
    public static final Map<String, VciBox> inRange = new ConcurrentHashMap<>();

    public String serialNo;
    public final int type;
    public final String bootVersion;
    /** When not 0, the box's flash fails every WRITE with this error code. */
    public int writeError;
    /** While above 0, the box is still starting and answers READ with BUSY. */
    public int busyReads;
    private String lastReport;
    private volatile InputStream link;

    public VciBox(String serialNo, int type, String bootVersion) {
        this.serialNo = serialNo;
        this.type = type;
        this.bootVersion = bootVersion;
    }

    public synchronized String handle(String request) {
        String[] words = request.trim().split(" ");
        switch (words[0]) {
            case "READ":
                if (busyReads > 0) {
                    busyReads--;
                    return "BUSY";
                }
                return serialNo + " " + type + " " + bootVersion;
            case "REPORT":
                lastReport = "VCI:" + serialNo + ":" + UUID.randomUUID().toString().replace("-", "");
                return lastReport;
            case "WRITE":
                if (lastReport == null) {
                    return String.valueOf(ERROR_NO_REPORT);
                }
                if (words.length < 3 || !keyFor(lastReport).equals(words[2])) {
                    return String.valueOf(ERROR_KEY);
                }
                if (writeError != 0) {
                    return String.valueOf(writeError);
                }
                serialNo = words[1];
                lastReport = null;
                return "0";
            default:
                return "";
        }
    }

    /**
     * Answers the requests that come on a link (a socket's streams), one line each, on a thread
     * of its own until the link closes.
     */
    public void serve(InputStream requests, OutputStream answers) {
        link = requests;
        Thread thread = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(requests, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    answers.write((handle(line) + "\n").getBytes(StandardCharsets.UTF_8));
                    answers.flush();
                }
            } catch (IOException e) {
                // the link closed
            }
        }, "VciBox-" + serialNo);
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the box off: its end of the link closes, so what is sent to it fails. */
    public void switchOff() throws IOException {
        link.close();
    }

    /** The rule that the server stand-in signs a report with and the box checks a key by. */
    public static String keyFor(String report) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("after-sales-key:" + report).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The serial that a report names, or null. */
    public static String serialOf(String report) {
        String[] parts = report.split(":");
        return parts.length == 3 && parts[0].equals("VCI") ? parts[1] : null;
    }
}
