/*
 * The app's start under Robolectric (not part of the app): Android's part is played by
 * Robolectric, which creates the manifest's application and opens its launcher activity; the
 * after-sales server's stand-in (AfterSalesServer) runs beside it on 127.0.0.1 and the app is
 * pointed at it by its host setting. After each step it prints what the screen shows.
 *
 * Steps, separated by ';' (ids are the layouts' ids):
 *   open PAGE            open a page by its class name instead of the launcher (e.g. LoginPage)
 *   type ID TEXT         type into a field         click ID     tap a view
 *   done ID              the keyboard's Done key   back         the back key
 *   wait MS              let time pass
 *   bt NAME [SERIAL TYPE BOOT]  a Bluetooth device NAME paired with the tablet; with a serial, a
 *                        VCI box stand-in is in range under that name
 *   wifi NAME SERIAL TYPE BOOT  the ESP32-S3 chip on the tablet's USB, with its esp0 network, and
 *                        a VCI box stand-in in Wi-Fi range under NAME (needs .ci/esp0)
 *   camera               the tablet has a camera (given before the page opens)
 *   scan TEXT            the camera is a device: no frame reaches the scanner here, so the
 *                        open scanner page returns TEXT (RESULT_OK) to the page that asked
 *   tablet SERIAL MODEL  this tablet's serial number and model (system properties)
 *   vci SERIAL TYPE BOOT plug the VCI box stand-in into the tablet's serial line: its serial,
 *                        firmware type (decimal) and boot version
 */
package com.d.after_sales.tools.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.king.zxing.CameraScan;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.steps", args.length > 0 ? String.join(" ", args) : "");
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("after-sales server stand-in on " + Stand.server().host());
        String steps = System.getProperty("start.steps", "").trim();
        if (!(";" + steps).matches("(?s).*;\\s*open .*")) {
            Screen.launch();
            show("start");
        }
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] words = step.split(" ", 3);
            switch (words[0]) {
                case "open":
                    Screen.open(Class.forName("com.d.after_sales.tools.page." + words[1]).asSubclass(Activity.class),
                            new Intent());
                    break;
                case "type":
                    Screen.type(id(words[1]), words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    Screen.click(id(words[1]));
                    break;
                case "done":
                    Screen.done(id(words[1]));
                    break;
                case "back":
                    Screen.page().onBackPressed();
                    break;
                case "tablet":
                    ShadowSystemProperties.override("ro.serialno", words[1]);
                    ShadowSystemProperties.override("ro.system.xtool.model", words.length > 2 ? words[2] : "");
                    break;
                case "vci": {
                    String[] box = words[2].split(" ");
                    VciBox.integrated = new VciBox(words[1], Integer.parseInt(box[0]), box.length > 1 ? box[1] : "");
                    break;
                }
                case "bt": {
                    String[] box = (step + "   ").split(" ", 6);
                    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
                    shadowOf(device).setName(box[1]);
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
                    if (!box[2].isEmpty()) {
                        VciBox.inRange.put(box[1], new VciBox(box[2], Integer.parseInt(box[3]), box[4].trim()));
                    }
                    break;
                }
                case "wifi": {
                    String[] box = step.split(" ");
                    Stand.wifiChip(new Esp32S3Chip("", ""));
                    VciBox.inRange.put(box[1], new VciBox(box[2], Integer.parseInt(box[3]), box[4]));
                    break;
                }
                case "camera":
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                            .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
                    break;
                case "scan": {
                    // the scanner page returns its result to the page that asked for it
                    Intent result = new Intent().putExtra(CameraScan.SCAN_RESULT, step.substring(4).trim());
                    Activity scanner = Screen.page();
                    scanner.setResult(Activity.RESULT_OK, result);
                    scanner.finish();
                    Activity asker = Screen.pages().get(Screen.pages().size() - 2);
                    shadowOf(asker).receiveResult(scanner.getIntent(), Activity.RESULT_OK, result);
                    break;
                }
                case "wait":
                    Screen.idle(Long.parseLong(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            Screen.waitFor(() -> false, 1500);
            show(step);
        }
    }

    private static void show(String step) {
        while (Screen.follow()) {
            Screen.idle(100);
        }
        System.out.println("> " + step + "\n" + Screen.describe());
    }

    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }
}
