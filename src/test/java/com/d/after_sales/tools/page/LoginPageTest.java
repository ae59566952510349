/*
 * Drives LoginPage under Robolectric against the AfterSalesServer from Stand.server(). Saved login
 * preferences are cleared before each test and the screen is reset after it. The tests cover a
 * successful login with its region lookup, the lookup through a configured host, refused logins
 * and their texts, keeping or clearing remembered credentials, and sending nothing while offline.
 */
package com.d.after_sales.tools.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.blankj.utilcode.util.SPUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.net.RetrofitHelper;
import com.d.after_sales.tools.stub.AfterSalesServer;
import com.d.after_sales.tools.stub.Screen;
import com.d.after_sales.tools.stub.Stand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {

    private AfterSalesServer server;

    @Before
    public void setUp() throws Exception {
        server = Stand.server();
        // Clearing the "Login" preferences keeps a user remembered by one test out of the next.
        SPUtils.getInstance("Login").clear();
    }

    @After
    public void tearDown() {
        Screen.reset();
    }

    @Test
    public void technicianLogsInAndLandsOnMainPage() {
        // the region's answer names the host that the login goes to
        Constant.BASE_HOST = "127.0.0.1:1";
        // Reset drops any cached service, so the next request is built from this host instead of
        // the one a previous test left behind.
        RetrofitHelper.reset();
        Screen.open(LoginPage.class, null);
        assertTrue(Screen.shows("Please close the diagnostic app before you go on."));
        // OK stays disabled until both the user name and the password are filled.
        assertFalse(Screen.find(R.id.btn_login_ok).isEnabled());
        Screen.type(R.id.et_login_username, "tech");
        assertFalse(Screen.find(R.id.btn_login_ok).isEnabled());
        Screen.type(R.id.et_login_password, "tech1234");
        assertTrue(Screen.find(R.id.btn_login_ok).isEnabled());
        // Finishing the password field is enough to submit; the OK button is not clicked here.
        Screen.done(R.id.et_login_password);

        assertTrue(Screen.waitFor(Screen::follow));
        assertTrue(Screen.page() instanceof MainPage);
        assertNotNull(Constant.ACCESS_TOKEN_VALUE);
        // After login, the host has become the one the test server reports. The first recorded
        // request is the region lookup, carrying tf=0.
        assertEquals(server.host(), Constant.BASE_HOST);
        assertTrue(server.requests.get(0).contains("/padgdsvc/dev/region?") && server.requests.get(0).contains("tf=0"));
        // the app's name comes from the setting when there is one
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "xtool_appname", "Diag X");
        Screen.open(LoginPage.class, null);
        assertTrue(Screen.shows("Please close Diag X before you go on."));
    }

    @Test
    public void regionIsAskedOnceMoreFromTheSecondHost() {
        // With the primary host setting in place, the server sees exactly two requests. The first
        // is a region lookup carrying tf=1 and that host as tfc, URL-encoded with %3A for the
        // colon. The second is the login.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Constant.SETTING_HOST, "127.0.0.1:1");
        Login.asTechnician();
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(0), server.requests.get(0).contains("tf=1") && server.requests.get(0).contains("tfc=127.0.0.1%3A1"));
        assertTrue(server.requests.get(1).endsWith("/login"));
    }

    @Test
    public void refusedLoginsShowTheirTexts() {
        Screen.open(LoginPage.class, null);
        Screen.type(R.id.et_login_username, "tech");
        Screen.type(R.id.et_login_password, "wrong");
        Screen.click(R.id.btn_login_ok);
        // A wrong password shows the server's text with its SERVER_ code. The "guest" account is
        // then refused with APP_403 instead, no page follows and no token is kept.
        assertTrue(Screen.waitFor(() -> Screen.shows("Wrong user name or password. (SERVER_100402)")));

        Screen.type(R.id.et_login_username, "guest");
        Screen.type(R.id.et_login_password, "guest1234");
        Screen.click(R.id.btn_login_ok);
        assertTrue(Screen.waitFor(() -> Screen.shows("This account may not use this app. (APP_403)")));
        assertFalse(Screen.follow());
        assertNull(Constant.ACCESS_TOKEN_VALUE);
    }

    @Test
    public void rememberMeKeepsTheLoginElseItIsCleared() {
        Screen.open(LoginPage.class, null);
        ((CheckBox) Screen.find(R.id.cb_login_remember_me)).setChecked(true);
        Screen.type(R.id.et_login_username, "tech");
        Screen.type(R.id.et_login_password, "tech1234");
        Screen.click(R.id.btn_login_ok);
        assertTrue(Screen.waitFor(Screen::follow));
        // Resetting the screen ends this session, so the next opening reads what was saved.
        Screen.reset();
        // the password is kept encrypted by the device keystore, never in plain text
        String kept = SPUtils.getInstance("Login").getString("Password", null);
        assertNotNull(kept);
        assertFalse(kept.contains("tech1234"));

        Screen.open(LoginPage.class, null);
        // The saved password is restored into the form, so OK is enabled without typing. After
        // this second login, the test expects no saved user name.
        assertTrue(Screen.shows("tech1234"));
        assertTrue(Screen.find(R.id.btn_login_ok).isEnabled());
        Screen.click(R.id.btn_login_ok);
        assertTrue(Screen.waitFor(Screen::follow));
        assertNull(SPUtils.getInstance("Login").getString("Username", null));
    }

    @Test
    public void offlineLoginAsksForWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page answers with a toast and no request reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screen.open(LoginPage.class, null);
        Screen.type(R.id.et_login_username, "tech");
        Screen.type(R.id.et_login_password, "tech1234");
        Screen.click(R.id.btn_login_ok);
        assertEquals("Please connect to Wi-Fi.", Screen.toast());
        assertTrue(server.requests.isEmpty());
    }
}
