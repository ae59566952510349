package com.d.after_sales.tools.page.fragment;

import static com.d.after_sales.tools.page.fragment.IntegratedVciMatchingTest.retryShown;
import static com.d.after_sales.tools.page.fragment.IntegratedVciMatchingTest.startMatching;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.DeviceHelper;
import com.d.after_sales.tools.stub.Esp32S3Chip;
import com.d.after_sales.tools.stub.Screen;
import com.d.after_sales.tools.stub.Stand;
import com.d.after_sales.tools.stub.VciBox;
import com.ralmezo.platform.SocketComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Needs a network namespace of its own with an interface named esp0 and a tmpfs over
 * /sys/devices/platform: .ci/esp0 sets them up and runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiVciMatchingTest {

    private static final String PART = "WIFI-980001";
    private static final String HOTSPOT_PASSWORD = "HOTSPOT_PASSWORD_PLACEHOLDER";

    @Before
    public void setUp() throws Exception {
        Stand.server();
        ShadowSystemProperties.override("ro.serialno", "986190009999");
        ShadowSystemProperties.override("ro.system.xtool.model", "PAD01");
    }

    @After
    public void tearDown() {
        Screen.reset();
        VciBox.inRange.clear();
        Esp32S3Chip.attached = null;
    }

    private static boolean matched() {
        return Screen.find(R.id.tv_vci_matching_result) != null;
    }

    @Test
    public void wifiVciMatchesOverTheSocket() throws Exception {
        Esp32S3Chip chip = new Esp32S3Chip("OTHER-VCI", "other");
        Stand.wifiChip(chip);
        VciBox box = new VciBox("986190001111", 0x98, "v5");
        box.busyReads = 2;
        VciBox.inRange.put(PART, box);
        startMatching(PART);
        assertTrue(Screen.waitFor(WiFiVciMatchingTest::matched, 40000));

        assertEquals(PART, chip.wifiName);
        assertEquals(HOTSPOT_PASSWORD, chip.wifiPassword);
        assertTrue(chip.remember && chip.commands.contains("52:05"));
        assertEquals("986190009999", box.serialNo);
        // type 98 reads again while the VCI is still starting
        assertEquals(0, box.busyReads);
        assertTrue(Screen.shows("Matching done.\nSwitch the VCI off and on again before you use it.\nThen connect the diagnostic app to the VCI again."));
        // the chip is reset to its initial state
        assertEquals("0", new String(Files.readAllBytes(Paths.get(DeviceHelper.ESP32_MODULE_CONTROLLER_PAD01))));
        // leaving the page lets go of the link and of the page
        Screen.reset();
        assertNull(SocketComm.Controller);
    }

    @Test
    public void equalWifiSettingsAreNotWrittenAgainAndMissingPartsShowRetry() throws Exception {
        Esp32S3Chip chip = new Esp32S3Chip(PART, HOTSPOT_PASSWORD);
        Stand.wifiChip(chip);
        VciBox.inRange.put(PART, new VciBox("986190001111", 0x98, "v5"));
        startMatching(PART);
        assertTrue(Screen.waitFor(WiFiVciMatchingTest::matched, 40000));
        assertFalse(chip.commands.contains("50:01") || chip.commands.contains("52:05"));
        Screen.reset();

        // no esp0 network comes up
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            if (cm.getLinkProperties(network) != null && "esp0".equals(cm.getLinkProperties(network).getInterfaceName())) {
                shadowOf(cm).removeNetwork(network);
            }
        }
        startMatching(PART);
        assertTrue(Screen.waitFor(IntegratedVciMatchingTest::retryShown, 40000));
        assertTrue(Screen.shows("Error code: ConnectionUnavailable\nThe VCI was not found."));
        Screen.reset();

        // no chip on the USB
        Esp32S3Chip.attached = null;
        shadowOf((UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE)).removeUsbDevice(Esp32S3Chip.usbDevice());
        startMatching(PART);
        assertTrue(Screen.waitFor(IntegratedVciMatchingTest::retryShown, 20000));
        assertTrue(Screen.shows("Connect to the VCI: failed\nError code: ConnectionUnavailable"));
    }
}
