/*
 * Launches the app and checks that, on the test device, the splash page refuses to go on. It shows
 * the unsupported-device text, closes when OK is tapped, and opens no further page even after a
 * wait.
 */
package com.d.after_sales.tools;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.d.after_sales.tools.page.SplashPage;
import com.d.after_sales.tools.stub.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Screen.reset();
    }

    @Test
    public void startRefusesThisDeviceAndOkClosesTheApp() throws Exception {
        Activity splash = Screen.launch();
        assertTrue(splash instanceof SplashPage);
        // The refusal text is waited for, not expected at launch.
        assertTrue(Screen.waitFor(() -> Screen.shows("This device is not supported."), 3000));
        Screen.click(R.id.btn_error_ok);
        assertTrue(splash.isFinishing());
        // the refusal stays: no page follows
        Screen.idle(2000);
        assertTrue(!Screen.follow());
    }
}
