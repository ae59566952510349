/*
 * Modal error popup configured through chained setters before it is shown: an optional icon, tips
 * text, button text and one click listener. onBeforeShow applies them to the layout, keeps the
 * layout's defaults where a value is unset, and aligns the tips text by its line count. The button
 * always dismisses the popup before calling the listener.
 */
package com.d.after_sales.tools.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ScreenUtils;
import com.d.after_sales.tools.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AlphaConfig;
import razerdp.util.animation.AnimationHelper;

/**
 * 描述：异常错误弹框
 */
public class ErrorPopup extends BasePopupWindow {
    // 异常提示文字
    private String tipsText;
    // 是否显示图标
    private boolean isShowIcon;
    // 带显示的图标
    private int iconResId;
    // 按钮文字
    private int btnTextResId;
    private View.OnClickListener btnClickListener;

    public ErrorPopup(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.mask));
        setContentView(R.layout.popup_error);
        setOutSideTouchable(false);
        setOutSideDismiss(false);
        setBackPressEnable(false);
        // 设置最大宽度为屏幕总宽度的65%
        final float proportion = 0.65F;
        setMaxWidth((int) (ScreenUtils.getScreenWidth() * proportion));
    }

    public ErrorPopup setTipsText(int tipsResId) {
        // Ids of 0 or less are ignored, which leaves any earlier text in place.
        if (tipsResId > 0) {
            this.tipsText = getContext().getString(tipsResId);
        }
        return this;
    }

    public ErrorPopup setTipsText(String tipsText) {
        // A null or empty text here leaves the layout's default tips text when the popup is shown.
        this.tipsText = tipsText;
        return this;
    }

    public ErrorPopup setShowIcon(boolean showIcon) {
        isShowIcon = showIcon;
        return this;
    }

    public ErrorPopup setIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public ErrorPopup setButtonText(int btnTextResId) {
        this.btnTextResId = btnTextResId;
        return this;
    }

    public ErrorPopup setBtnClickListener(View.OnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
        return this;
    }

    @Override
    public boolean onBeforeShow() {
        final AppCompatImageView ivIcon = findViewById(R.id.iv_error_icon);
        // Visibility follows isShowIcon alone. The image is replaced only for a positive id;
        // otherwise the layout's own image stays.
        ivIcon.setVisibility(isShowIcon ? View.VISIBLE : View.GONE);
        if (iconResId > 0) {
            ivIcon.setImageResource(iconResId);
        }

        final AppCompatTextView tvTips = findViewById(R.id.tv_error_tips);
        // The watcher is added before the setText below, so the text set on show already triggers
        // the alignment.
        tvTips.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (tvTips == null) {
                    return;
                }
                // 多行文字左对齐，单行文字居中
                tvTips.post(() -> {
                    if (tvTips == null) {
                        return;
                    }
                    // This runs in a posted task, after layout, when the line count reflects
                    // wrapping. For example, a tip that wraps to 3 lines is left-aligned and a
                    // 1-line tip is centred.
                    final int gravity = (tvTips.getLineCount() > 1) ?
                            Gravity.LEFT : Gravity.CENTER;
                    tvTips.setGravity(gravity);
                });
            }
        });
        if (!TextUtils.isEmpty(tipsText)) {
            tvTips.setText(tipsText);
        }

        final AppCompatButton btnOk = findViewById(R.id.btn_error_ok);
        // Non-positive ids keep the layout's button text.
        if (btnTextResId > 0) {
            btnOk.setText(btnTextResId);
        }
        btnOk.setOnClickListener(v -> {
            // With a null listener, as the matching pages pass, the button only dismisses the
            // popup.
            dismiss(true);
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
        // The fade-out mirrors the fade-in used on show.
        return AnimationHelper.asAnimation()
                .withAlpha(AlphaConfig.OUT)
                .toDismiss();
    }
}
