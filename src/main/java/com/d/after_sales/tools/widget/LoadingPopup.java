/*
 * Modal loading popup whose message is set from a string resource. When no message is set,
 * onBeforeShow falls back to the default loading text.
 */
package com.d.after_sales.tools.widget;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.d.after_sales.tools.R;

/**
 * 描述：工具类加载提示
 */
public class LoadingPopup extends BasePopup {

    private String loadingText;

    public LoadingPopup(Context context) {
        super(context);
        setContentView(R.layout.popup_loading);
        setOutSideTouchable(false);
        setOutSideDismiss(false);
        setBackPressEnable(false);
    }

    public void setLoadingText(int resId) {
        // The id is resolved at once through the context, so resId must be a valid string
        // resource.
        this.loadingText = getContext().getString(resId);
    }

    @Override
    public boolean onBeforeShow() {
        final AppCompatTextView tvLoading = findViewById(R.id.tv_loading);
        if (TextUtils.isEmpty(loadingText)) {
            setLoadingText(R.string.toast_loading);
        }
        tvLoading.setText(loadingText);

        return super.onBeforeShow();
    }
}
