package com.d.after_sales.tools.page.fragment;

import static com.d.after_sales.tools.page.fragment.IntegratedVciMatchingTest.retryShown;
import static com.d.after_sales.tools.page.fragment.IntegratedVciMatchingTest.startMatching;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.stub.AfterSalesServer;
import com.d.after_sales.tools.stub.Screen;
import com.d.after_sales.tools.stub.Stand;
import com.d.after_sales.tools.stub.VciBox;
import com.ralmezo.platform.BluetoothComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothVciMatchingTest {

    private static final String PART = "BT-970001";

    private AfterSalesServer server;

    @Before
    public void setUp() throws Exception {
        server = Stand.server();
        ShadowSystemProperties.override("ro.serialno", "986190009999");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        Screen.reset();
        VciBox.inRange.clear();
    }

    private static void pair() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(PART);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    @Test
    public void pairedVciMatchesThroughTheSocket() throws Exception {
        pair();
        VciBox box = new VciBox("986190001111", 0x97, "v3");
        VciBox.inRange.put(PART, box);
        startMatching(PART);
        assertTrue(Screen.waitFor(() -> Screen.find(R.id.tv_vci_matching_result) != null));
        assertEquals("986190009999", box.serialNo);
        assertEquals(1, server.results.size());
        assertTrue(Screen.shows("Matching done.\nSwitch the VCI off and on again before you use it.\nThen connect the diagnostic app to the VCI again."));
        assertTrue(Screen.shows("Firmware: 0x97(V3)"));

        // a read from the box, now idle, ends at its timeout
        assertEquals(0, (int) CompletableFuture.supplyAsync(() -> BluetoothComm.getBytes(new byte[1], 1, 300)).get(5, TimeUnit.SECONDS));
        // a write to a box that is switched off fails
        box.switchOff();
        assertFalse(BluetoothComm.sendData(new byte[]{'\n'}));
        // leaving the page lets go of the link and of the page
        Screen.reset();
        assertNull(BluetoothComm.Controller);
    }

    @Test
    public void unpairedPartAsksForPairingAndARefusedConnectShowsRetry() {
        IntegratedVciMatchingTest.openMatching(PART);
        assertTrue(Screen.shows("No paired Bluetooth device named " + PART));
        // OK opens the system Bluetooth settings
        Screen.click(R.id.btn_popup_ok);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // paired now, but the VCI is not in range: cancel checks again, the start popup follows
        pair();
        Screen.click(R.id.btn_popup_cancel);
        assertFalse(Screen.shows("No paired Bluetooth device"));
        Screen.click(R.id.btn_error_ok);
        assertTrue(Screen.waitFor(IntegratedVciMatchingTest::retryShown));
        assertTrue(Screen.shows("Connect to the VCI: failed\nError code: ConnectionException\nThe VCI was not found."));

        // retry connects again
        VciBox.inRange.put(PART, new VciBox("986190001111", 0x97, "v3"));
        Screen.click(R.id.btn_retry);
        assertTrue(Screen.waitFor(() -> Screen.find(R.id.tv_vci_matching_result) != null));
    }
}
