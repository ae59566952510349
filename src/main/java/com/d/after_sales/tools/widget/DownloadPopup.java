/*
 * Modal popup for an upgrade package download. Views are bound and reset to 0% in onBeforeShow,
 * and the caller then pushes DownloadInfo through update, which maps the status to bar drawable,
 * text colour and button state. The single button dismisses the popup. It then installs the file
 * at the stored local path once status is 1, or otherwise hands the click to the caller's
 * listener.
 */
package com.d.after_sales.tools.widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.model.DownloadInfo;

/**
 * 描述：升级包下载提示框
 */
public class DownloadPopup extends BasePopup {
    private ProgressBar mProgressBar;
    private AppCompatTextView mProgressText;
    private AppCompatButton btnOk;
    private View.OnClickListener btnClickListener;
    private DownloadInfo mDownloadInfo;


    public DownloadPopup(Context context) {
        super(context);
        setContentView(R.layout.popup_download);
        setOutSideTouchable(false);
        setOutSideDismiss(false);
        setBackPressEnable(false);

        // 背景遮罩颜色
        setBackgroundColor(ContextCompat.getColor(context, R.color.mask));
    }

    public DownloadPopup setBtnClickListener(View.OnClickListener btnClickListener) {
        this.btnClickListener = btnClickListener;
        return this;
    }

    /**
     * update writes to views bound in onBeforeShow, so it must be called after the popup has been
     * shown. A null info is ignored and keeps the previous state.
     */
    public DownloadPopup update(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return this;
        }
        mDownloadInfo = downloadInfo;

        // Status 1 means success and -1 failure; any other value is treated as in progress. For
        // example, status 0 with progress 42 gives a bar at 42, the text "42%" and a disabled
        // button.
        if (downloadInfo.status == 1) {
            // 下载成功
            mProgressBar.setProgress(100);
            mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_bar));
            mProgressText.setText("100%");
            mProgressText.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_color));

            btnOk.setText(R.string.text_install);
            btnOk.setEnabled(true);
        } else if (downloadInfo.status == -1) {
            // 下载失败
            mProgressBar.setProgress(100);
            // A failed download also fills the bar to 100, but with the error drawable and
            // warning-coloured text.
            mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_bar_error));
            mProgressText.setText(R.string.text_download_error);
            mProgressText.setTextColor(ContextCompat.getColor(getContext(), R.color.warning));

            btnOk.setText(R.string.text_download_retry);
            btnOk.setEnabled(true);
        } else {
            mProgressBar.setProgress(downloadInfo.progress);
            mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progress_bar));
            mProgressText.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_color));
            mProgressText.setText(downloadInfo.progress + "%");

            btnOk.setText(R.string.text_downloading);
            btnOk.setEnabled(false);
        }

        return this;
    }

    @Override
    public boolean onBeforeShow() {
        mProgressBar = findViewById(R.id.progress_bar);
        // Each show starts again at 0% until the next update arrives.
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        mProgressText = findViewById(R.id.tv_progress);
        mProgressText.setText("0%");

        // 按钮点击事件处理
        btnOk = findViewById(R.id.btn_error_ok);
        btnOk.setOnClickListener(v -> {
            // After dismissing, only the last info seen decides the action: status 1 installs from
            // localPath. Anything else, including no update yet, calls the listener as a retry.
            dismiss(true);

            // 根据下载的状态执行不同操作
            if ((mDownloadInfo != null) && (mDownloadInfo.status == 1)) {
                // 下载成功，执行安装
                AppUtils.installApp(mDownloadInfo.localPath);
            } else {
                // 重新下载
                if (btnClickListener != null) {
                    btnClickListener.onClick(v);
                }
            }
        });

        return super.onBeforeShow();
    }
}
