/*
 * Screen where the user types or scans a replacement part number, which is then checked against
 * the server in two requests. The first fetches the part info by number. If the part is supported,
 * the second runs the VCI matching check on its serial number. Only a true answer passes the info
 * to the page and calls its showFragment. The OK button and the keyboard Done action share one
 * rule: the text must be non-empty and contain a hyphen. mCurrentBiz records which request is
 * running, so that getErrorTipsText can choose the right message for a not-found error.
 */
package com.d.after_sales.tools.page.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatEditText;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.CameraHelper;
import com.d.after_sales.tools.helper.Toaster;
import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.model.ReplacementPartInfo;
import com.d.after_sales.tools.model.parameter.CheckVciMatchingInfoParameter;
import com.d.after_sales.tools.net.BaseResponse;
import com.d.after_sales.tools.net.RetrofitHelper;
import com.d.after_sales.tools.net.RxCallback;
import com.d.after_sales.tools.net.SchedulerTransformer;
import com.d.after_sales.tools.page.ScanQRCodePage;
import com.d.after_sales.tools.widget.ErrorPopup;
import com.king.zxing.CameraScan;

public class ReplacementPartCheckFragment extends BaseFragment {

    /**
     * Set just before each request so that errors shown later can be traced to the request that
     * produced them.
     */
    protected int mCurrentBiz;
    private static final int BIZ_GET_REPLACEMENT_PART_INFO = 1;
    private static final int BIZ_CHECK_REPLACEMENT_PART_INFO = 2;

    private AppCompatEditText etReplacementPartNumber;

    private ActivityResultLauncher<Intent> mActivityResultLauncher;

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_replacement_part_check;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, because AndroidX requires result launchers to be
        // registered before the fragment is started. A scan is applied only when the result is
        // RESULT_OK and carries data with the CameraScan.SCAN_RESULT extra.
        mActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                String scanResult = result.getData().getStringExtra(CameraScan.SCAN_RESULT);
                setScanQRCodeResult(scanResult);
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void assembleFragmentView() {
        etReplacementPartNumber = findFragmentViewById(R.id.et_replacement_part_number);
        // Done follows the OK button's rule. Returning false lets the editor keep its default
        // handling of the action after the request starts.
        etReplacementPartNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isOKButtonEnable()) {
                KeyboardUtils.hideSoftInput(getActivity());
                requestReplacementPartInfo();
            }
            return false;
        });

        etReplacementPartNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setText from a scan, so the button always
                // reflects the current text.
                updateOKButton();
            }
        });
        // Sets the starting state once the listeners are attached; an empty field leaves the
        // button disabled.
        updateOKButton();
    }

    @Override
    protected void assembleFragmentData() {
        // INVISIBLE rather than GONE keeps the button's layout space on devices without a camera.
        findFragmentViewById(R.id.btn_scan_qr_code).setVisibility(CameraHelper.hasCamera() ? View.VISIBLE : View.INVISIBLE);
        addFragmentViewClickListener(R.id.btn_scan_qr_code, R.id.btn_ok);
    }

    protected void updateOKButton() {
        if (findFragmentViewById(R.id.btn_ok) != null) {
            findFragmentViewById(R.id.btn_ok).setEnabled(isOKButtonEnable());
        }
    }

    /**
     * The text is checked untrimmed: "AB-12" enables the button and "AB12" does not. The request
     * trims it later. Before the view is assembled, the editor is null and the method returns
     * false.
     */
    protected boolean isOKButtonEnable() {
        if (etReplacementPartNumber == null) {
            return false;
        }
        String value = etReplacementPartNumber.getText().toString();
        return !TextUtils.isEmpty(value) && value.contains("-");
    }

    public void setScanQRCodeResult(String result) {
        // An empty scan result leaves the field unchanged; otherwise the cursor moves to the end
        // and the keyboard is hidden if it is showing.
        if (etReplacementPartNumber == null || TextUtils.isEmpty(result)) {
            return;
        }
        etReplacementPartNumber.setText(result);
        etReplacementPartNumber.setSelection(result.length());
        if (KeyboardUtils.isSoftInputVisible(getActivity())) {
            KeyboardUtils.hideSoftInput(etReplacementPartNumber);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_ok) {
            requestReplacementPartInfo();
        } else if (id == R.id.btn_scan_qr_code) {
            // Guards against a click arriving when no launcher was registered.
            if (mActivityResultLauncher == null) {
                return;
            }
            Intent intent = new Intent(getActivity(), ScanQRCodePage.class);
            mActivityResultLauncher.launch(intent);
        }
    }

    @Override
    public void onErrorShow(String errorCode, String errorMsg) {
        getPage().onErrorShow(errorCode, errorMsg);
    }

    /**
     * Builds the tip as a message, a newline, and a formatted error-code line. An empty code
     * becomes "UNKNOWN". "SERVER_100404" depends on mCurrentBiz, the listed SERVER codes map to
     * common messages, and any other code, despite default appearing first, gets the generic check
     * message. For example, "SERVER_100401" yields the common_100401 text followed by the code
     * line.
     */
    public String getErrorTipsText(String errorCode) {
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = "UNKNOWN";
        }
        int resId = 0;
        switch (errorCode) {
            default:
                resId = R.string.error_check_replacement_part_info;
                break;

            case "SERVER_100404": {
                if (mCurrentBiz == BIZ_GET_REPLACEMENT_PART_INFO) {
                    resId = R.string.error_get_replacement_part_info_100404;
                } else {
                    resId = R.string.error_common_100404;
                }
            }
                break;

            case "SERVER_100401": resId = R.string.error_common_100401; break;
            case "SERVER_100402": resId = R.string.error_common_100402; break;
            case "SERVER_100403": resId = R.string.error_common_100403; break;
            case "SERVER_100405": resId = R.string.error_common_100405; break;
            case "SERVER_100406": resId = R.string.error_common_100406; break;
            case "SERVER_100407": resId = R.string.error_common_100407; break;
        }
        String errorCodeString = getString(R.string.work_log_4_error_code, errorCode);
        if (resId != 0) {
            return getString(resId) + "\n" + errorCodeString;
        }
        return errorCodeString;
    }

    /**
     * Offline, only a toast is shown and no request is sent. A response with null data is reported
     * as "RESPONSE_DATA_EMPTY"; otherwise the second check follows.
     */
    public void requestReplacementPartInfo() {
        if (!NetworkUtils.isConnected()) {
            Toaster.show(R.string.toast_wifi_connect_please);
            return;
        }
        mCurrentBiz = BIZ_GET_REPLACEMENT_PART_INFO;
        String replacementPartNumber = etReplacementPartNumber.getText().toString().trim();
        RetrofitHelper.getService().requestReplacementPartInfo(Constant.ACCESS_TOKEN_VALUE, replacementPartNumber)
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new RxCallback<BaseResponse<ReplacementPartInfo>>(getPage()) {
                    @Override
                    public void onSuccess(BaseResponse<ReplacementPartInfo> response) {
                        if (response.data == null) {
                            ReplacementPartCheckFragment.this.onErrorShow("RESPONSE_DATA_EMPTY", "");
                        } else {
                            checkVciMatchingInfo(response.data);
                        }
                    }
                });
    }

    protected void checkVciMatchingInfo(ReplacementPartInfo info) {
        // A null or unsupported part shows a warning popup and makes no server request; the
        // popup's button is routed through onClick.
        if (info == null || !info.isSupported()) {
            new ErrorPopup(getContext()).setShowIcon(true).setIconResId(R.mipmap.ic_popup_warning)
                    .setTipsText(R.string.error_common_nonsupport)
                    .setButtonText(R.string.btn_ok).setBtnClickListener(this::onClick).showPopupWindow();
            return;
        }
        mCurrentBiz = BIZ_CHECK_REPLACEMENT_PART_INFO;
        CheckVciMatchingInfoParameter request = new CheckVciMatchingInfoParameter(info.serialNo);
        RetrofitHelper.getService().checkVciMatchingInfo(Constant.ACCESS_TOKEN_VALUE, request)
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new RxCallback<BaseResponse<Boolean>>(getPage()) {
                    @Override
                    public void onSuccess(BaseResponse<Boolean> response) {
                        // Null data is reported as "RESPONSE_DATA_EMPTY" and false as
                        // "RESPONSE_DATA_FALSE"; only true hands the part info to the page.
                        if (response.data == null) {
                            ReplacementPartCheckFragment.this.onErrorShow("RESPONSE_DATA_EMPTY", "");
                        } else if (response.data) {
                            ReplacementPartCheckFragment.this.getPage().setReplacementPartInfo(info).showFragment();
                        } else {
                            ReplacementPartCheckFragment.this.onErrorShow("RESPONSE_DATA_FALSE", "");
                        }
                    }
                });
    }
}
