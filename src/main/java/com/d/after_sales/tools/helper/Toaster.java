/*
 * Shows short toasts through ToastUtils, whose default maker is styled once when the first show
 * call creates the Toaster.
 */
package com.d.after_sales.tools.helper;

import android.graphics.Color;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.d.after_sales.tools.R;

public class Toaster {

    private static Toaster INSTANCE;

    /**
     * Styles the library's default maker, which later showShort calls use; the instance holds no
     * state of its own.
     */
    public Toaster() {
        ToastUtils.getDefaultMaker()
                .setTextColor(Color.WHITE)
                .setTextSize(SizeUtils.px2dp(20))
                .setBgResource(R.drawable.toast_common_bg);
    }

    public static void show(final String message) {
        // Creating the instance here applies the styling before the first toast is shown.
        if (INSTANCE == null) {
            INSTANCE = new Toaster();
        }
        ToastUtils.showShort(message);
    }

    public static void show(final int messageId) {
        if (INSTANCE == null) {
            INSTANCE = new Toaster();
        }
        ToastUtils.showShort(messageId);
    }
}
