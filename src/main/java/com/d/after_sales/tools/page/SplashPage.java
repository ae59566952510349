/*
 * Gates the app on a system setting. When the setting is missing, "0" or "null", an error popup is
 * shown and the page can only be left through its button. Otherwise the value is logged, the chip
 * is reset and the login page opens after 1500 ms. The back key is ignored throughout, and the
 * pending navigation is cancelled in onDestroy.
 */
package com.d.after_sales.tools.page;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.ChipController;
import com.d.after_sales.tools.helper.Logger;
import com.d.after_sales.tools.widget.ErrorPopup;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class SplashPage extends BasePage {

    private Handler mHandler;

    @Override
    protected int getPageLayoutId() {
        return R.layout.page_splash;
    }

    @Override
    protected void assemblePageBar() {
        ImmersionBar.with(this)
                .fullScreen(true)
                .navigationBarColor(R.color.transparent)
                .hideBar(BarHide.FLAG_SHOW_BAR)
                .init();
    }

    @Override
    protected void assemblePageView() {

    }

    @Override
    protected void assemblePageData() {

        String legalInfo = Settings.System.getString(getContentResolver(), "xtool_protapps");
        // The popup button calls the superclass back handling directly, because this page's own
        // onBackPressed does nothing.
        if (TextUtils.isEmpty(legalInfo) || legalInfo.equals("0") || legalInfo.equals("null")) {
            // 设备未法制化
            new ErrorPopup(this)
                    .setShowIcon(true).setIconResId(R.mipmap.ic_popup_error)
                    .setTipsText(getString(R.string.toast_device_is_not_support)).setButtonText(R.string.btn_ok)
                    .setBtnClickListener(v -> super.onBackPressed()).showPopupWindow();
        } else {
            Logger.ii("DeviceLegal: |%s|", legalInfo);
            // The chip reset runs before the delayed navigation is scheduled, so it happens on
            // this page rather than on the login page.
            ChipController.resetChip2InitialState(this);
            goToNextPage();
        }

    }

    @Override
    public void onBackPressed() {

    }

    private void goToNextPage() {
        // Any message reaching this handler opens the login page and finishes the splash, so the
        // message code is never checked.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ActivityUtils.startActivity(LoginPage.class);
                finish();
            }
        };
        mHandler.sendEmptyMessageDelayed(2022, 1500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Drops the pending delayed message so a destroyed splash page does not start the
            // login page later.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }
}
