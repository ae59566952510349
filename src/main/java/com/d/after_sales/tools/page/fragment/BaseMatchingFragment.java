/*
 * Shared screen logic for the VCI matching fragments: device and VCI details appear in one styled
 * text view, and a newest-first work log is kept in a list. On setup it fills DeviceInfo with the
 * chip type from the page's replacement part info and draws the details. It then shows a tips
 * popup whose button starts the current business step, which subclasses implement through
 * startVciMatchingBiz(int, long). Subclasses set mCurrentBizFlag and mCurrentBizResId as steps run
 * and feed VCI replies through updateVciInfo and updateDeviceInfo. They report progress and errors
 * through the add*WorkLog helpers, where the step name prefixes each message and picks the error
 * text mapping.
 */
package com.d.after_sales.tools.page.fragment;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SpanUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.Logger;
import com.d.after_sales.tools.model.DeviceInfo;
import com.d.after_sales.tools.model.ErrorCode;
import com.d.after_sales.tools.model.WorkLog;
import com.d.after_sales.tools.page.adapter.WorkLogAdapter;
import com.d.after_sales.tools.widget.ErrorPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class BaseMatchingFragment extends BaseFragment {

    /**
     * 最后一次执行的VCI业务
     */
    protected int mCurrentBizFlag;
    /**
     * String resource naming the current step. It prefixes every start, completed, success and
     * error log and selects the branch in getBizErrorCodeTextResId, so it must be set before
     * logging or getString fails on 0.
     */
    protected @StringRes int mCurrentBizResId;
    protected DeviceInfo mDeviceInfo;

    protected AppCompatTextView tvDeviceInfo;
    protected RecyclerView mRecyclerView;
    protected WorkLogAdapter mWorkLogAdapter;

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_vci_mactching;
    }

    @Override
    protected void assembleFragmentView() {
        tvDeviceInfo = findFragmentViewById(R.id.tv_device_info);
        mRecyclerView = findFragmentViewById(R.id.recycler_view);

    }

    @Override
    protected void assembleFragmentData() {

        // A new DeviceInfo is made each time the view is assembled, so VCI details from an earlier
        // view are not kept.
        mDeviceInfo = new DeviceInfo();

        if (getPage() != null && getPage().getReplacementPartInfo() != null) {
            mDeviceInfo.chipType = getPage().getReplacementPartInfo().chipType;
        }

        updateDeviceInfo();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mWorkLogAdapter = new WorkLogAdapter(new ArrayList<>());
        mRecyclerView.setAdapter(mWorkLogAdapter);

        addFragmentViewClickListener(R.id.btn_retry);

        // Matching does not start on its own; it begins only when the user taps the popup button.
        showVciMatchingBizStartTips();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_retry) {
            // 重试
            v.setVisibility(View.INVISIBLE);
            addWorkLog(getString(R.string.work_log_4_retry));
            startVciMatchingBiz();
        }
    }

    protected void showVciMatchingBizStartTips() {

        new ErrorPopup(getContext())
                .setShowIcon(true).setIconResId(R.mipmap.ic_popup_warning)
                .setTipsText(getString(R.string.toast_vci_matching_tips)).setButtonText(R.string.btn_ok)
                .setBtnClickListener(v -> startVciMatchingBiz()).showPopupWindow();

    }

    /**
     * Subclasses run the step identified by bizFlag after delay milliseconds; the overloads below
     * default to the current flag and a zero delay.
     */
    abstract protected void startVciMatchingBiz(int bizFlag, long delay);

    protected void startVciMatchingBiz() {
        startVciMatchingBiz(mCurrentBizFlag);
    }

    protected void startVciMatchingBiz(int bizFlag) {
        startVciMatchingBiz(bizFlag, 0);
    }

    protected void updateDeviceInfo() {

        if (mDeviceInfo == null || tvDeviceInfo == null) {
            return;
        }

        // Each setBold or setForegroundColor call styles the segment appended just before it, so
        // the order of append and style calls decides which text gets each style.
        SpanUtils spanBuilder = SpanUtils.with(tvDeviceInfo)
                .append(getString(R.string.text_device_info_title_device)).setBold()
                .append("\t\t")
                .append(getString(R.string.text_device_info_title_4_sn))
                .setForegroundColor(ContextCompat.getColor(getContext(), R.color.black_999))
                .append(mDeviceInfo.deviceSerialNo).setBold()
                .append("\t\t")
                .append(getString(R.string.text_device_info_title_4_type))
                .setForegroundColor(ContextCompat.getColor(getContext(), R.color.black_999))
                .append(mDeviceInfo.deviceType).setBold()
                .appendLine()
                .append(getString(R.string.text_device_info_title_4_vci)).setBold()
                .append("\t\t");

        // Until a VCI serial number arrives, the VCI line shows only the loading text, with no
        // firmware part.
        if (TextUtils.isEmpty(mDeviceInfo.vciSerialNo)) {
            spanBuilder.append(getString(R.string.toast_loading))
                    .setForegroundColor(ContextCompat.getColor(getContext(), R.color.black_666));
        } else {
            spanBuilder.append(getString(R.string.text_device_info_title_4_sn))
                    .setForegroundColor(ContextCompat.getColor(getContext(), R.color.black_999))
                    .append(mDeviceInfo.vciSerialNo).setBold();

            // A VCI serial number that differs from the device serial number is drawn in the
            // warning color instead of the default.
            if (!TextUtils.equals(mDeviceInfo.deviceSerialNo, mDeviceInfo.vciSerialNo)) {
                spanBuilder.setForegroundColor(ContextCompat.getColor(getContext(), R.color.warning));
            }

            spanBuilder.append("\t\t")
                    .append(getString(R.string.text_device_info_title_4_firmware))
                    .setForegroundColor(ContextCompat.getColor(getContext(), R.color.black_999));
            // With both values set, type "0x98" and boot version "V2" show as "0x98(V2)"; with the
            // hook returning false only the type is shown.
            if (isSuptShowVCIBootVersion()) {
                spanBuilder.append(String.format(Locale.ENGLISH, "%s(%s)", mDeviceInfo.vciFirmwareType, mDeviceInfo.vciBootVersion)).setBold();
            } else {
                spanBuilder.append(mDeviceInfo.vciFirmwareType).setBold();
            }

        }

        // create writes the built text into tvDeviceInfo; without it the view keeps its old text.
        spanBuilder.create();
        
    }

    /**
     * Only keys present in the map overwrite fields, so a partial reply keeps earlier values;
     * callers then call updateDeviceInfo to show them.
     */
    protected void updateVciInfo(HashMap<String, String> map) {

        if (mDeviceInfo == null || map == null) {
            return;
        }

        if (map.containsKey("sn")) {
            mDeviceInfo.vciSerialNo = map.get("sn");
        }
        if (map.containsKey("type")) {
            try {
                // The type is parsed as a decimal short and only its low byte is kept, in
                // upper-case hex: "152" gives 0x98 and also sets chip type GD, and "-1" gives
                // 0xFF. A null or non-numeric value throws, and the exception is swallowed,
                // leaving the previous type.
                mDeviceInfo.vciFirmwareType = "0x" + byteToHex(Short.parseShort(map.get("type"))).toUpperCase(Locale.ENGLISH);
                if (TextUtils.equals(mDeviceInfo.vciFirmwareType, "0x98")) {
                    mDeviceInfo.chipType = "GD";
                }
            } catch (Exception ignored) {
            }
        }
        if (map.containsKey("bootVersion")) {
            mDeviceInfo.vciBootVersion = map.get("bootVersion");
            if (!TextUtils.isEmpty(mDeviceInfo.vciBootVersion)) {
                mDeviceInfo.vciBootVersion = mDeviceInfo.vciBootVersion.toUpperCase(Locale.ENGLISH);
            }
        }

    }

    /**
     * Masks to 0..255 and pads to two lowercase hex digits, so 5 gives "05" and 300 gives "2c".
     */
    protected String byteToHex(short i) {
        String ret = Integer.toHexString(i & 0xff);
        if (ret.length() == 1) {
            ret = "0" + ret;
        }
        return ret.toLowerCase();
    }

    /**
     * False when the page or its part info is missing; otherwise compares vciType exactly, with
     * two nulls counting as equal.
     */
    protected boolean isTargetVci(String vciType) {
        return getPage() != null && getPage().getReplacementPartInfo() != null
                && TextUtils.equals(getPage().getReplacementPartInfo().vciType, vciType);
    }

    /**
     * Start logs are not followed by a scroll, unlike the completed, success, error and tips logs.
     */
    protected void addStartWorkLog() {
        addWorkLog(getWorkLog(R.string.work_log_4_start));
    }

    protected void addCompletedWorkLog() {
        addWorkLog(getWorkLog(R.string.work_log_4_completed));
        scrollWorkLog();
    }

    protected void addSuccessWorkLog() {
        addWorkLog(getWorkLog(R.string.work_log_4_success));
        scrollWorkLog();
    }

    protected void addErrorWorkLog(String errorCode) {
        // The error line is the step name, then the error label, then the code and its description
        // from getErrorText.
        addWorkLog(true, getString(mCurrentBizResId)
                + getString(R.string.work_log_4_error)
                + getErrorText(errorCode));
        scrollWorkLog();
    }

    protected void addNetworkDisconnectedWorkLog() {
        addErrorWorkLog("NETWORK_DISCONNECTED");
    }

    protected void addResponseEmptyWorkLog() {
        addErrorWorkLog("RESPONSE_DATA_EMPTY");
    }

    private String getWorkLog(@StringRes int endingTextResId) {
        return getString(mCurrentBizResId) + getString(endingTextResId);
    }

    protected void addWorkLog(String logText) {
        addWorkLog(false, logText);
    }

    protected void addWorkLog(boolean isError, String logText) {

        // Logs added before the view is assembled are dropped, not queued.
        if (mWorkLogAdapter == null || mRecyclerView == null) {
            return;
        }

        // 1 = error, 0 = info
        WorkLog workLog = new WorkLog(isError ? 1 : 0, logText);
        if (isError) {
            Logger.ee(workLog.logText);
        } else {
            Logger.ii(workLog.logText);
        }
        // Inserting at index 0 keeps the newest entry at the top, which is why scrollWorkLog
        // scrolls to position 0.
        mWorkLogAdapter.addData(0, workLog);

    }

    protected void addTipsLog(String logText) {
        if (mWorkLogAdapter == null || mRecyclerView == null) {
            return;
        }
        Logger.ww(logText);
        // 2 = tips
        WorkLog workLog = new WorkLog(2, logText);
        mWorkLogAdapter.addData(0, workLog);

        scrollWorkLog();
    }

    private void scrollWorkLog() {
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * A null or empty code adds nothing. Otherwise the step-specific mapping is tried first, and
     * the common table only when it returns -1; the code line is then always added, and a
     * description only for a positive resource id.
     */
    private String getErrorText(String errorCode) {
        if (TextUtils.isEmpty(errorCode)) {
            return "";
        }
        // For example, SERVER_100401 during the connection step has no step mapping, so the common
        // text is used; SERVER_100404 while reporting the result maps to 0 and shows only the
        // code.
        @StringRes int errorResId = getBizErrorCodeTextResId(errorCode);
        if (errorResId == -1) {
            errorResId = getCommonErrorCodeTextResId(errorCode);
        }

        String errorText = "\n" + getString(R.string.work_log_4_error_code, errorCode);
        // 0 means no extra text for this code
        if (errorResId > 0) {
            errorText += "\n" + getString(errorResId);
        }

        return errorText;

    }

    @StringRes
    private int getCommonErrorCodeTextResId(String errorCode) {
        switch (errorCode) {
            case "SERVER_100401":
                return R.string.error_common_100401;
            case "SERVER_100402":
                return R.string.error_common_100402;
            case "SERVER_100403":
                return R.string.error_common_100403;
            case "SERVER_100404":
                return R.string.error_common_100404;
            case "SERVER_100405":
                return R.string.error_common_100405;
            case "SERVER_100406":
                return R.string.error_common_100406;
            case "SERVER_100407":
                return R.string.error_common_100407;
            default:
                // -1 marks no mapping, so getErrorText falls back to the bare code line.
                return -1;
        }
    }

    @StringRes
    private int getBizErrorCodeTextResId(String errorCode) {
        // Only four steps have special mappings; any other step, or an unmatched code in the
        // connection or report steps, returns -1 so the common table is used.
        switch (mCurrentBizResId) {
            case R.string.work_log_4_biz_init_vci_connection:
                switch (errorCode) {
                    // These three connection errors all show the VCI-not-found text.
                    case "ConnectionUnavailable":
                    case "ConnectionException":
                    case "ChannelClose":
                        return R.string.error_vci_not_found;
                }
                break;
            case R.string.work_log_4_biz_vci_match_apply_auth:
                switch (errorCode) {
                    // During the authorization step SERVER_100406 is shown with the 100407 common
                    // text instead of its own.
                    case "SERVER_100406":
                        return R.string.error_common_100407;
                    default:
                        // The result of ErrorCode.getJNIErrorTextResId is used as is, so the
                        // common table is consulted only if it returns -1.
                        return ErrorCode.getJNIErrorTextResId(errorCode);
                }
            case R.string.work_log_4_biz_vci_match_change_sn:
                return ErrorCode.getJNIErrorTextResId(errorCode);
            case R.string.work_log_4_biz_vci_match_report_result:
                switch (errorCode) {
                    case "SERVER_100404":
                    case "SERVER_100405":
                        // These two codes return 0, so the report step shows only the code line
                        // and never the common text for them.
                        return 0;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return -1;

    }

    @Override
    public void onErrorShow(String errMsg, String suggestion) {
        // The message is treated as an error code and run through the same mapping; the suggestion
        // is not shown.
        addErrorWorkLog(errMsg);
    }

    /**
     * Hooks that subclasses override: by default reading VCI info is not retried, and the boot
     * version is shown beside the firmware type.
     */
    protected boolean isSuptRetryReadVCIInfo() {
        return false;
    }

    protected boolean isSuptShowVCIBootVersion() {
        return true;
    }

}
