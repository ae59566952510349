package com.d.after_sales.tools.page.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.page.MainPage;
import com.d.after_sales.tools.page.ScanQRCodePage;
import com.d.after_sales.tools.stub.Screen;
import com.king.zxing.CameraScan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeTest {

    @After
    public void tearDown() {
        Screen.reset();
    }

    /** The camera is a device: under Robolectric the scanner sees no frame, so its result is given here. */
    private static void scanned(MainPage page, String text) {
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
        Screen.idle(50);
    }

    @Test
    public void scannedPartNumberFillsTheField() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainPage page = Screen.open(MainPage.class, null);
        Screen.click(R.id.btn_scan_qr_code);
        Intent scan = shadowOf(page).peekNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodePage.class.getName(), scan.getComponent().getClassName());
        assertNotNull(Screen.open(ScanQRCodePage.class, scan));
        Screen.reset();

        page = Screen.open(MainPage.class, null);
        Screen.click(R.id.btn_scan_qr_code);
        scanned(page, "AB-1234");
        assertEquals("AB-1234", ((TextView) Screen.find(R.id.et_replacement_part_number)).getText().toString());
        assertTrue(Screen.find(R.id.btn_ok).isEnabled());

        Screen.click(R.id.btn_scan_qr_code);
        scanned(page, "AB1234");
        assertFalse(Screen.find(R.id.btn_ok).isEnabled());
    }

    @Test
    public void withoutACameraThereIsNoScanButton() {
        MainPage page = Screen.open(MainPage.class, null);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_scan_qr_code).getVisibility());
    }
}
