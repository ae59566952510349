/*
 * Sets up the stand-ins for the start and the tests (not part of the app): the after-sales
 * server stand-in on 127.0.0.1, started once and reset each time, with the app's server host
 * settings pointed at it, and a fresh device keystore; the ESP32-S3 chip with its esp0 network.
 */
package com.d.after_sales.tools.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.net.RetrofitHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

public final class Stand {

    private static AfterSalesServer server;

    private Stand() {
    }

    /**
     * Attaches the ESP32-S3 chip stand-in to the tablet's USB with permission, lists the esp0
     * network that its Wi-Fi brings, and points the app's VCI socket at this machine.
     */
    public static void wifiChip(Esp32S3Chip chip) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Esp32S3Chip.attached = chip;
        Esp32S3Chip.listenForVci();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(Esp32S3Chip.usbDevice(), true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network esp0 = ShadowNetwork.newInstance(40);
        shadowOf(cm).addNetwork(esp0, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("esp0");
        shadowOf(cm).setLinkProperties(esp0, link);
        Settings.System.putString(app.getContentResolver(), "xtool_vci_socket_host", "127.0.0.1");
    }

    /** The server stand-in, fresh from its data file, with the app pointed at it; the keystore. */
    public static AfterSalesServer server() throws IOException {
        if (server == null) {
            server = new AfterSalesServer(0);
        } else {
            server.reset();
        }
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Constant.SETTING_HOST, server.host());
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Constant.SETTING_SECOND_HOST, server.host());
        Constant.BASE_HOST = server.host();
        Constant.ACCESS_TOKEN_VALUE = null;
        RetrofitHelper.reset();
        DeviceKeyStore.install();
        return server;
    }
}
