/*
 * Hosts the after-sales flow in one fragment container and picks which fragment to show from the
 * stored replacement part info. With no info it shows the part check fragment. With info, an empty
 * wireless mode selects an integrated-VCI fragment by chip type ("GD" or "NXP"); otherwise a
 * split-VCI fragment is chosen by mode ("WIFI" or "BT"). Callers set the info first and then call
 * showFragment, which replaces whatever the container held. The chosen fragment is kept in
 * mCurrentFragment so error tips can be handed to the part check fragment while it is shown.
 */
package com.d.after_sales.tools.page;

import android.text.TextUtils;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.Toaster;
import com.d.after_sales.tools.model.ReplacementPartInfo;
import com.d.after_sales.tools.page.fragment.BaseFragment;
import com.d.after_sales.tools.page.fragment.ReplacementPartCheckFragment;
import com.d.after_sales.tools.page.fragment.aio.GDVciMatchingFragment;
import com.d.after_sales.tools.page.fragment.aio.NXPVciMatchingFragment;
import com.d.after_sales.tools.page.fragment.split.BluetoothVciMatchingFragment;
import com.d.after_sales.tools.page.fragment.split.WiFiVciMatchingFragment;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class MainPage extends BasePage {

    public static final int FRAGMENT_4_WIFI_SPLIT = 4097;
    public static final int FRAGMENT_4_BT_SPLIT = 4098;
    public static final int FRAGMENT_4_GD_INTEGRATE = 4099;
    public static final int FRAGMENT_4_NXP_INTEGRATE = 4100;

    /**
     * Time in milliseconds of the last back press that only showed the toast; 0 means none yet, so
     * the first press never exits.
     */
    private long mLastBackPressTime = 0;

    private ReplacementPartInfo mReplacementPartInfo;

    private BaseFragment mCurrentFragment;

    @Override
    protected int getPageLayoutId() {
        return R.layout.page_main;
    }

    @Override
    protected void assemblePageBar() {
        // Full screen with dark status bar text and a transparent navigation bar with dark icons,
        // while both bars stay visible.
        ImmersionBar.with(this)
                .fullScreen(true)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.transparent).navigationBarDarkIcon(true)
                .hideBar(BarHide.FLAG_SHOW_BAR)
                .init();
    }

    @Override
    protected void assemblePageView() {

    }

    @Override
    protected void assemblePageData() {
        showFragment();
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses less than 2000 ms apart: a press at 10000 stores the time and
        // toasts, a press at 11500 exits, but one at 12500 toasts again and restarts the window.
        if (System.currentTimeMillis() - mLastBackPressTime < 2000) {
            super.onBackPressed();
        } else {
            mLastBackPressTime = System.currentTimeMillis();
            Toaster.show(R.string.toast_back_press_one_more);
        }

    }

    public void showFragment() {

        // Uses replace, so any earlier fragment in the container is removed; call this again after
        // changing the part info to switch screens.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, getRightFragment())
                .commit();

    }

    private BaseFragment getRightFragment() {

        if (mReplacementPartInfo != null) {

            // If the chip type or wireless mode matches none of the listed values,
            // mCurrentFragment is left as it was and that earlier fragment is returned again.
            if (TextUtils.isEmpty(mReplacementPartInfo.wirelessMode)) {
                // 一体式VCI
                if (TextUtils.equals(mReplacementPartInfo.chipType, "GD")) {
                    mCurrentFragment = new GDVciMatchingFragment();
                } else if (TextUtils.equals(mReplacementPartInfo.chipType, "NXP")) {
                    mCurrentFragment = new NXPVciMatchingFragment();
                }
            } else {
                // 分体式VCI
                if (TextUtils.equals(mReplacementPartInfo.wirelessMode, "WIFI")) {
                    // Wi-Fi模式
                    mCurrentFragment = new WiFiVciMatchingFragment();
                } else if (TextUtils.equals(mReplacementPartInfo.wirelessMode, "BT")) {
                    // 蓝牙模式
                    mCurrentFragment = new BluetoothVciMatchingFragment();
                }
            }

        } else {
            mCurrentFragment = new ReplacementPartCheckFragment();
        }

        return mCurrentFragment;

    }

    @Override
    protected String getErrorTipsText(String errorText) {
        // Only the part check fragment supplies its own tips; any other fragment, or none, falls
        // back to the base page text.
        if (mCurrentFragment != null && mCurrentFragment instanceof ReplacementPartCheckFragment) {
            return ((ReplacementPartCheckFragment) mCurrentFragment).getErrorTipsText(errorText);
        }
        return super.getErrorTipsText(errorText);
    }

    public ReplacementPartInfo getReplacementPartInfo() {
        return mReplacementPartInfo;
    }

    /**
     * Returns this so the setter can be chained with showFragment.
     */
    public MainPage setReplacementPartInfo(ReplacementPartInfo model) {
        this.mReplacementPartInfo = model;
        return this;
    }
}
