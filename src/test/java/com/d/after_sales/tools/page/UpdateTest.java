package com.d.after_sales.tools.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.stub.AfterSalesServer;
import com.d.after_sales.tools.stub.Screen;
import com.d.after_sales.tools.stub.Stand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private AfterSalesServer server;

    @Before
    public void setUp() throws Exception {
        server = Stand.server();
        Screen.open(LoginPage.class, null);
        Screen.click(R.id.btn_error_ok);
    }

    @After
    public void tearDown() {
        Screen.reset();
    }

    @Test
    public void newerReleaseIsDownloadedAndInstalled() {
        Screen.click(R.id.tv_app_version);
        assertTrue(Screen.waitFor(() -> Screen.shows("100%")));
        assertTrue(Screen.shows("Install"));
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "X2_APP_AND_C114.apk");
        assertEquals(64 * 1024, apk.length());

        Screen.click(R.id.btn_error_ok);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("X2_APP_AND_C114.apk"));
    }

    @Test
    public void noNewerReleaseOrAFailedDownload() {
        server.data.releases.get("X2_APP_AND").versionCode = 113;
        Screen.click(R.id.tv_app_version);
        assertTrue(Screen.waitFor(() -> "This is the newest version.".equals(Screen.toast())));
        assertTrue(!Screen.shows("%"));

        server.data.releases.get("X2_APP_AND").versionCode = 115;
        server.data.releases.get("X2_APP_AND").available = false;
        Screen.click(R.id.tv_app_version);
        assertTrue(Screen.waitFor(() -> Screen.shows("Download failed")));
        // Retry checks again
        server.data.releases.get("X2_APP_AND").available = true;
        Screen.click(R.id.btn_error_ok);
        assertTrue(Screen.waitFor(() -> Screen.shows("100%")));
    }
}
