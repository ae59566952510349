package com.d.after_sales.tools.page.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.page.Login;
import com.d.after_sales.tools.stub.AfterSalesServer;
import com.d.after_sales.tools.stub.Screen;
import com.d.after_sales.tools.stub.Stand;
import com.d.after_sales.tools.stub.VciBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class IntegratedVciMatchingTest {

    private static final String TABLET = "986190009999";

    private AfterSalesServer server;

    @Before
    public void setUp() throws Exception {
        server = Stand.server();
        ShadowSystemProperties.override("ro.serialno", TABLET);
        ShadowSystemProperties.override("ro.system.xtool.model", "PAD01");
    }

    @After
    public void tearDown() {
        Screen.reset();
        VciBox.integrated = null;
    }

    /** Logs in, checks the part and taps OK on the matching screen's start popup. */
    static void startMatching(String partNumber) {
        openMatching(partNumber);
        assertTrue(Screen.waitFor(() -> Screen.shows("tap OK to start matching")));
        Screen.click(R.id.btn_error_ok);
    }

    /** Logs in and checks the part: its matching screen opens. */
    static void openMatching(String partNumber) {
        Login.asTechnician();
        Screen.type(R.id.et_replacement_part_number, partNumber);
        Screen.click(R.id.btn_ok);
        assertTrue(Screen.waitFor(() -> Screen.find(R.id.tv_device_info) != null));
    }

    static boolean retryShown() {
        return Screen.find(R.id.btn_retry) != null;
    }

    private void assertMatched(VciBox box) {
        assertTrue(Screen.waitFor(() -> Screen.find(R.id.tv_vci_matching_result) != null));
        assertEquals(TABLET, box.serialNo);
        assertEquals(1, server.results.size());
        assertEquals(1, server.results.get(0).get("status"));
        assertTrue(Screen.shows("VCI matching: succeeded"));
        assertFalse(retryShown());
    }

    @Test
    public void gdVciGetsTheTabletsSerial() {
        VciBox box = VciBox.integrated = new VciBox("986190001111", 0x94, "v1.2");
        startMatching("GD-940001");
        assertMatched(box);
        // type 94 shows no boot version
        assertTrue(Screen.shows("Firmware: 0x94") && !Screen.shows("0x94(V1.2)"));
    }

    @Test
    public void nxpVciGetsTheTabletsSerial() {
        VciBox box = VciBox.integrated = new VciBox("986190001111", 0x95, "v2.0");
        startMatching("NXP-950001");
        assertMatched(box);
        assertTrue(Screen.shows("Firmware: 0x95(V2.0)"));
    }

    @Test
    public void noBoxAnswerStopsAtTheRead() {
        startMatching("GD-940001");
        assertTrue(Screen.waitFor(IntegratedVciMatchingTest::retryShown));
        assertTrue(Screen.shows("Read the VCI info: failed\nError code: ReadBox_Empty"));
        // only the part check asked the server
        assertEquals(1, server.requests.stream().filter(r -> r.contains("checkWriteSno")).count());
    }

    @Test
    public void refusedCheckLogsTheErrorAndRetryRunsTheCheckAgain() {
        VciBox box = VciBox.integrated = new VciBox("986190002222", 0x94, "v1");
        startMatching("GD-940001");
        assertTrue(Screen.waitFor(IntegratedVciMatchingTest::retryShown));
        assertTrue(Screen.shows("Check the VCI with the server: failed\nError code: Response is false."));

        server.data.writable.put("986190002222", true);
        Screen.click(R.id.btn_retry);
        assertMatched(box);
    }

    @Test
    public void failedRewriteShowsRetryButAKeyThatDoesNotFitDoesNot() {
        VciBox box = VciBox.integrated = new VciBox("986190001111", 0x94, "v1");
        box.writeError = VciBox.ERROR_WRITE;
        startMatching("GD-940001");
        assertTrue(Screen.waitFor(IntegratedVciMatchingTest::retryShown));
        assertTrue(Screen.shows("Error code: DoRequest_Error_37\nThe VCI could not store the serial number."));
        assertEquals("986190001111", box.serialNo);
        Screen.reset();

        box.writeError = VciBox.ERROR_KEY;
        startMatching("GD-940001");
        assertTrue(Screen.waitFor(() -> Screen.shows("DoRequest_Error_36")));
        assertTrue(Screen.shows("The authorisation key does not fit this VCI."));
        Screen.idle(500);
        assertFalse(retryShown());
        assertTrue(server.results.isEmpty());
    }
}
