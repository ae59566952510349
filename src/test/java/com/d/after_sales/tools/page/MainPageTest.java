/*
 * Logs in as a technician and exercises MainPage's replacement-part check. Each supported part
 * kind must open its own matching fragment in the fragment container, and OK needs a number with a
 * dash. Refused parts and an unknown token must show their error texts, and back must be pressed
 * twice to leave. Stand.server() runs before each test and the screen is reset after it.
 */
package com.d.after_sales.tools.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.page.fragment.ReplacementPartCheckFragment;
import com.d.after_sales.tools.page.fragment.aio.GDVciMatchingFragment;
import com.d.after_sales.tools.page.fragment.aio.NXPVciMatchingFragment;
import com.d.after_sales.tools.page.fragment.split.BluetoothVciMatchingFragment;
import com.d.after_sales.tools.page.fragment.split.WiFiVciMatchingFragment;
import com.d.after_sales.tools.stub.Screen;
import com.d.after_sales.tools.stub.Stand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Before
    public void setUp() throws Exception {
        Stand.server();
    }

    @After
    public void tearDown() {
        Screen.reset();
    }

    /**
     * Types the number, taps OK and waits until the check fragment is replaced or an error text
     * appears. It then returns whatever fragment is current, so callers can assert on either
     * outcome.
     */
    private static Fragment checkPart(MainPage page, String partNumber) {
        Screen.type(R.id.et_replacement_part_number, partNumber);
        Screen.click(R.id.btn_ok);
        // The result of the wait is ignored; the current fragment is returned either way.
        Screen.waitFor(() -> !(current(page) instanceof ReplacementPartCheckFragment) || Screen.find(R.id.tv_error_tips) != null);
        return current(page);
    }

    private static Fragment current(MainPage page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eachKindOfPartOpensItsMatchingScreen() {
        // The number in row i is expected to open screens[i], for example "BT-970001" opens
        // BluetoothVciMatchingFragment. The second column is not read.
        String[][] parts = {{"GD-940001", "GD"}, {"NXP-950001", "NXP"}, {"WIFI-980001", "WiFi"}, {"BT-970001", "Bluetooth"}};
        Class<?>[] screens = {GDVciMatchingFragment.class, NXPVciMatchingFragment.class,
                WiFiVciMatchingFragment.class, BluetoothVciMatchingFragment.class};
        for (int i = 0; i < parts.length; i++) {
            MainPage page = Login.asTechnician();
            assertTrue(current(page) instanceof ReplacementPartCheckFragment);
            assertEquals(screens[i], checkPart(page, parts[i][0]).getClass());
            assertEquals(parts[i][0], page.getReplacementPartInfo().serialNo);
            // Each kind starts from a fresh login, because a matching screen replaces the check
            // fragment.
            Screen.reset();
        }
    }

    @Test
    public void okNeedsAPartNumberWithADash() {
        Login.asTechnician();
        Screen.type(R.id.et_replacement_part_number, "940001");
        assertFalse(Screen.find(R.id.btn_ok).isEnabled());
        Screen.type(R.id.et_replacement_part_number, "GD-940001");
        assertTrue(Screen.find(R.id.btn_ok).isEnabled());
    }

    @Test
    public void refusedPartsShowTheirErrorTexts() {
        MainPage page = Login.asTechnician();
        // unknown at the lookup: the lookup's own 100404 text
        checkPart(page, "GD-000000");
        assertTrue(Screen.shows("No part with this number was found.\nError code: SERVER_100404"));
        Screen.click(R.id.btn_error_ok);
        // the server does not allow this serial
        checkPart(page, "GD-940002");
        assertTrue(Screen.shows("The part could not be checked.\nError code: RESPONSE_DATA_FALSE"));
        Screen.click(R.id.btn_error_ok);
        // a part with no matching screen
        checkPart(page, "USB-990001");
        assertTrue(Screen.shows("This part is not supported."));
        Screen.click(R.id.btn_error_ok);
        // a token the server does not know
        Constant.ACCESS_TOKEN_VALUE = "expired";
        Screen.type(R.id.et_replacement_part_number, "GD-940001");
        Screen.done(R.id.et_replacement_part_number);
        assertTrue(Screen.waitFor(() -> Screen.shows("The login is no longer valid: please log in again.\nError code: SERVER_100401")));
        assertTrue(current(page) instanceof ReplacementPartCheckFragment);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainPage page = Login.asTechnician();
        page.onBackPressed();
        // The first back press only warns with a toast. A second press, made at once and so within
        // the two seconds, finishes the page.
        assertEquals("Press back once more to leave.", Screen.toast());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
