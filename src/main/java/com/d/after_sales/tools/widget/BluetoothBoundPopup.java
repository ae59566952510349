/*
 * Modal popup telling the user that a Bluetooth device is not paired. The caller sets the device
 * name and one click listener. onBeforeShow fills the tips text and wires both buttons to that
 * listener: cancel dismisses first, while ok leaves the popup open. Showing and dismissing fade in
 * and out.
 */
package com.d.after_sales.tools.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ScreenUtils;
import com.d.after_sales.tools.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AlphaConfig;
import razerdp.util.animation.AnimationHelper;

/**
 * 描述：蓝牙未配对的提示框
 */
public class BluetoothBoundPopup extends BasePopupWindow {

    private String mBluetoothDeviceName;
    private View.OnClickListener btnClickListener;

    public BluetoothBoundPopup(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.mask));
        setContentView(R.layout.popup_bluetooth_bound);
        setOutSideTouchable(false);
        setOutSideDismiss(false);
        setBackPressEnable(false);
        // 设置最大宽度为屏幕总宽度的65%
        final float proportion = 0.65F;
        // Width cap example: on a 1080 px wide screen, 1080 × 0.65 = 702 px.
        setMaxWidth((int) (ScreenUtils.getScreenWidth() * proportion));
    }

    public BluetoothBoundPopup setBluetoothDeviceName(String bluetoothDeviceName) {
        mBluetoothDeviceName = bluetoothDeviceName;
        return this;
    }

    public BluetoothBoundPopup setBtnClickListener(View.OnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
        return this;
    }

    @Override
    public boolean onBeforeShow() {
        // @1.文字设置
        AppCompatTextView tvTips = findViewById(R.id.tv_popup_tips);
        // With a null or empty name, the layout's own tips text is kept.
        if (!TextUtils.isEmpty(mBluetoothDeviceName)) {
            tvTips.setText(getContext().getString(R.string.toast_bluetooth_pair_not_found, mBluetoothDeviceName));
        }

        // @2.按钮点击事件处理
        findViewById(R.id.btn_popup_cancel).setOnClickListener(v -> {
            // Dismiss runs before the listener, so a listener that opens a new popup does so after
            // this one has started closing.
            dismiss(true);
            if (btnClickListener != null) {
                btnClickListener.onClick(v);
            }
        });

        // 直接跳转系统蓝牙配对页面
        findViewById(R.id.btn_popup_ok).setOnClickListener(v -> {
            // There is no dismiss here, so the popup stays up while the listener acts, for example
            // while it opens the system settings.
            if (btnClickListener != null) {
                btnClickListener.onClick(v);
            }
        });

        return super.onBeforeShow();
    }

    @Override
    protected Animation onCreateShowAnimation() {
        return AnimationHelper.asAnimation()
                .withAlpha(AlphaConfig.IN)
                .toShow();
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return AnimationHelper.asAnimation()
                .withAlpha(AlphaConfig.OUT)
                .toDismiss();
    }

}
