/*
 * Runs a VCI matching sequence as a chain of messages on a main-thread Handler. Each step stores
 * its stage in mCurrentBizFlag, sets mCurrentBizResId to label its work-log lines, and on success
 * posts the next message. Subclasses supply the descriptor and connection steps. The steps that
 * follow read the box serial number, ask the server whether matching is allowed, get a report from
 * XTSecureBoot to request authorization, write the serial number with the returned key, report the
 * outcome, and re-read the box to confirm its serial. A failing step logs an error and posts
 * nothing, which ends the chain.
 */
package com.d.after_sales.tools.page.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.blankj.utilcode.util.NetworkUtils;
import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.Logger;
import com.d.after_sales.tools.model.Constant;
import com.d.after_sales.tools.model.ErrorCode;
import com.d.after_sales.tools.model.parameter.ApplyVciMatchingAuthParameter;
import com.d.after_sales.tools.model.parameter.CheckVciMatchingInfoParameter;
import com.d.after_sales.tools.model.parameter.ReportVciMatchingResultParameter;
import com.d.after_sales.tools.model.result.ApplyVciMatchingAuthResult;
import com.d.after_sales.tools.net.BaseResponse;
import com.d.after_sales.tools.net.RetrofitHelper;
import com.d.after_sales.tools.net.RxCallback;
import com.d.after_sales.tools.net.SchedulerTransformer;
import com.ralmezo.platform.XTSecureBoot;

import java.util.HashMap;

/**
 * Implements the popup listener so the fragment itself can be passed to every RxCallback it
 * creates.
 */
public abstract class BaseVciMatchingFragment extends BaseMatchingFragment implements RxCallback.OnRxCallbackPopupListener {

    /**
     * These codes are both Handler message types and the stage values kept in mCurrentBizFlag;
     * startVciMatchingBiz takes one of them to start or resume the flow.
     */
    protected static final int MSG_SET_DEVICE_DESCRIPTOR = 1;
    protected static final int MSG_INIT_VCI_CONNECTION = 2;
    protected static final int MSG_READ_VCI_INFO = 3;
    protected static final int MSG_CHECK_VCI_MATCHING_INFO = 4;
    protected static final int MSG_APPLY_VCI_MATCHING_AUTH = 5;
    protected static final int MSG_REPORT_VCI_MATCHING_RESULT = 6;
    protected static final int MSG_FINISH_VCI_MATCHING = 7;

    /**
     * Bound to the main looper, so every step and its work-log and view updates run on the UI
     * thread.
     */
    protected Handler mBizHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_DEVICE_DESCRIPTOR:
                    // falls through to start the VCI connection right after the descriptor is set
                    setDeviceDescriptor();
                case MSG_INIT_VCI_CONNECTION:
                    mCurrentBizFlag = MSG_INIT_VCI_CONNECTION;
                    initVciConnection();
                    break;

                case MSG_READ_VCI_INFO:
                    mCurrentBizFlag = MSG_READ_VCI_INFO;
                    // The read is synchronous, so the server check is queued in the same pass only
                    // after a successful read; a failed read has already logged its error.
                    if (readVciInfo(false)) {
                        sendEmptyMessage(MSG_CHECK_VCI_MATCHING_INFO);
                    }
                    break;

                case MSG_CHECK_VCI_MATCHING_INFO:
                    mCurrentBizFlag = MSG_CHECK_VCI_MATCHING_INFO;
                    checkVciMatchingInfo();
                    break;

                case MSG_APPLY_VCI_MATCHING_AUTH:
                    mCurrentBizFlag = MSG_APPLY_VCI_MATCHING_AUTH;
                    applyVciMatchingAuth();
                    break;

                case MSG_REPORT_VCI_MATCHING_RESULT:
                    // Reuses the auth step's flag rather than MSG_REPORT_VCI_MATCHING_RESULT, so the
                    // report step is not told apart from the auth step by this flag.
                    mCurrentBizFlag = MSG_APPLY_VCI_MATCHING_AUTH;
                    reportVciMatchingResult();
                    break;

                case MSG_FINISH_VCI_MATCHING:
                    mCurrentBizFlag = MSG_FINISH_VCI_MATCHING;
                    checkVciInfoAfterVciMatching();
                    break;
            }
        }
    };

    @Override
    protected void assembleFragmentData() {
        // Marks the descriptor step as the current stage before the base class assembles its data.
        mCurrentBizFlag = MSG_SET_DEVICE_DESCRIPTOR;
        super.assembleFragmentData();
    }

    protected abstract void setDeviceDescriptor();

    protected abstract void initVciConnection();

    protected void checkVciInfoSuccessAfterVciMatching() {}

    @Override
    protected void startVciMatchingBiz(int bizFlow, long delayMs) {
        // This null check, and the ones in the network callbacks, make a cleared handler stop the
        // chain without error.
        if (mBizHandler == null) {
            return;
        }
        if (delayMs == 0) {
            mBizHandler.sendEmptyMessage(bizFlow);
        } else {
            mBizHandler.sendEmptyMessageDelayed(bizFlow, delayMs);
        }
    }

    @Override
    protected void addErrorWorkLog(String result) {
        super.addErrorWorkLog(result);
        // The retry button is shown for any error except the JNI error "Error_36" as judged by
        // ErrorCode.isJNIError; this method only shows the button and never hides it.
        boolean showRetry = !ErrorCode.isJNIError(result, "Error_36");
        if (findFragmentViewById(R.id.btn_retry) != null && showRetry) {
            findFragmentViewById(R.id.btn_retry).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Final step: re-reads the box and compares deviceSerialNo with vciSerialNo in mDeviceInfo. A
     * failed read has already logged its own error, so nothing more is done when readVciInfo
     * returns false.
     */
    protected void checkVciInfoAfterVciMatching() {
        addWorkLog(getString(R.string.work_log_4_biz_read_vci_info_4_check));
        if (readVciInfo(false)) {
            mCurrentBizResId = R.string.work_log_4_biz_vci_info_verify;
            if (TextUtils.equals(mDeviceInfo.deviceSerialNo, mDeviceInfo.vciSerialNo)) {
                addSuccessWorkLog();

                // After the verify line, switching to the general resource logs a second success
                // line for the whole operation.
                mCurrentBizResId = R.string.work_log_4_biz;
                addSuccessWorkLog();
                findFragmentViewById(R.id.tv_vci_matching_result).setVisibility(View.VISIBLE);
                checkVciInfoSuccessAfterVciMatching();
            } else {
                // A serial mismatch is logged with an empty result string.
                addErrorWorkLog("");
            }
        }
    }

    /**
     * Succeeds only when XTSecureBoot.readBoxSerialNo returns a non-empty map whose "result"
     * equals "true", ignoring case; updateVciInfo and updateDeviceInfo then fill mDeviceInfo.
     * isRetry only suppresses a repeated start line.
     */
    protected boolean readVciInfo(boolean isRetry) {
        mCurrentBizResId = R.string.work_log_4_biz_read_vci_info;
        if (!isRetry) {
            addStartWorkLog();
        }
        HashMap<String, String> result = XTSecureBoot.readBoxSerialNo();
        // Suffix for the logged error: stays "_Empty" when the map is null or empty, and becomes
        // "_NoResult" when the map has no "true" result and no retry is taken.
        String errorCode = "_Empty";
        if (result != null && !result.isEmpty()) {
            String readResult = result.get("result");
            if (!TextUtils.isEmpty(readResult) && readResult.equalsIgnoreCase("true")) {
                updateVciInfo(result);
                updateDeviceInfo();
                addSuccessWorkLog();
                return true;
            } else {
                if (isSuptRetryReadVCIInfo()) {
                    // The retry enters with isRetry true, so only one start line is logged; it can
                    // recurse again for as long as isSuptRetryReadVCIInfo returns true.
                    return readVciInfo(true);
                }
                errorCode = "_NoResult";
            }
        }
        // For example, a map of {"result":"false"} with no retry support logs "ReadBox_NoResult",
        // and a null map logs "ReadBox_Empty".
        addErrorWorkLog("ReadBox" + errorCode);
        return false;
    }


    /**
     * Offline, nothing is sent and the chain stops. The server's Boolean decides the path: null
     * logs an empty response, false logs an error, and true moves on to the authorization step.
     */
    protected void checkVciMatchingInfo() {
        mCurrentBizResId = R.string.work_log_4_biz_vci_match_check;
        if (!NetworkUtils.isConnected()) {
            addNetworkDisconnectedWorkLog();
            return;
        }
        addStartWorkLog();
        CheckVciMatchingInfoParameter request = new CheckVciMatchingInfoParameter(mDeviceInfo.vciSerialNo);
        RetrofitHelper.getService().checkVciMatchingInfo(Constant.ACCESS_TOKEN_VALUE, request)
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new RxCallback<BaseResponse<Boolean>>(this) {
                    @Override
                    public void onSuccess(BaseResponse<Boolean> response) {
                        if (response.data == null) {
                            addResponseEmptyWorkLog();
                            return;
                        }
                        if (response.data) {
                            addSuccessWorkLog();
                            if (mBizHandler != null) {
                                mBizHandler.sendEmptyMessage(MSG_APPLY_VCI_MATCHING_AUTH);
                            }
                        } else {
                            addErrorWorkLog("Response is false.");
                        }
                    }
                });
    }

    /**
     * The network check comes before the secure-boot call, so an offline device stops before any
     * report is taken. The request carries vciSerialNo as originalSerialNo and chipType as keyId.
     */
    protected void applyVciMatchingAuth() {
        mCurrentBizResId = R.string.work_log_4_biz_vci_match_apply_auth;
        if (!NetworkUtils.isConnected()) {
            addNetworkDisconnectedWorkLog();
            return;
        }
        addStartWorkLog();
        ApplyVciMatchingAuthParameter request = new ApplyVciMatchingAuthParameter();
        request.originalSerialNo = mDeviceInfo.vciSerialNo;
        request.keyId = mDeviceInfo.chipType;

        HashMap<String, String> result = XTSecureBoot.secureWrSnGetReport();
        // encryInfo comes from "data" only when "code" is "0". A missing map or "code" key logs
        // "GetReport_ResultEmpty"; any other code, such as "5", logs "GetReport_Error_5"; an empty
        // "data" logs "GetReport_ResultDataEmpty".
        if (result != null && result.containsKey("code")) {
            if (TextUtils.equals(result.get("code"), "0")) {
                request.encryInfo = result.get("data");
                if (TextUtils.isEmpty(request.encryInfo)) {
                    Logger.ee("Func.SecureWrSnGetReport result data is empty...");
                    addErrorWorkLog("GetReport_ResultDataEmpty");
                    return;
                }
                RetrofitHelper.getService().applyVciMatchingAuth(Constant.ACCESS_TOKEN_VALUE, request)
                        .compose(SchedulerTransformer.schedulers())
                        .subscribe(new RxCallback<BaseResponse<ApplyVciMatchingAuthResult>>(this) {
                            @Override
                            public void onSuccess(BaseResponse<ApplyVciMatchingAuthResult> response) {
                                if (response.data == null) {
                                    addResponseEmptyWorkLog();
                                } else {
                                    addSuccessWorkLog();
                                    executeVciMatching(response.data);
                                }
                            }
                        });
            } else {
                addErrorWorkLog("GetReport_Error_" + result.get("code"));
            }
        } else {
            Logger.ee("Func.SecureWrSnGetReport result is empty...");
            addErrorWorkLog("GetReport_ResultEmpty");
        }
    }

    /**
     * Writes the serial with Constant.getDeviceSerialNo() and the key from the authorization
     * result; a return value of 0 counts as success. reportParameter is created with reportId on
     * both branches, and msg records the return code either way, for example "ErrorCode: 0".
     */
    private void executeVciMatching(ApplyVciMatchingAuthResult result) {
        mCurrentBizResId = R.string.work_log_4_biz_vci_match_change_sn;
        addStartWorkLog();
        int resultSetSerialNo = XTSecureBoot.secureWrSnDoRequest(Constant.getDeviceSerialNo(), result.key);
        mDeviceInfo.reportParameter = new ReportVciMatchingResultParameter();
        mDeviceInfo.reportParameter.reportId = result.reportId;
        if (resultSetSerialNo == 0) {
            // Status 1 is set only on the success path; only this path posts the report step.
            mDeviceInfo.reportParameter.status = 1;
            mDeviceInfo.reportParameter.msg = "ErrorCode: " + resultSetSerialNo;
            addSuccessWorkLog();
            if (mBizHandler != null) {
                mBizHandler.sendEmptyMessage(MSG_REPORT_VCI_MATCHING_RESULT);
            }
        } else {
            Logger.ee("SecureWrSnDoRequestResult: " + resultSetSerialNo);
            mDeviceInfo.reportParameter.msg = "ErrorCode: " + resultSetSerialNo;
            // On failure the chain ends here with, for example, "DoRequest_Error_3" for a return
            // value of 3.
            addErrorWorkLog("DoRequest_Error_" + resultSetSerialNo);
        }
    }

    /**
     * Depends on reportParameter having been set by executeVciMatching; if it is null,
     * "PARAMETER_EMPTY" is logged. Non-null response data moves on to the final re-read and
     * compare.
     */
    protected void reportVciMatchingResult() {
        mCurrentBizResId = R.string.work_log_4_biz_vci_match_report_result;
        if (!NetworkUtils.isConnected()) {
            addNetworkDisconnectedWorkLog();
            return;
        }
        if (mDeviceInfo.reportParameter == null) {
            addErrorWorkLog("PARAMETER_EMPTY");
            return;
        }
        mCurrentBizResId = R.string.work_log_4_biz_vci_match_report_result;
        addStartWorkLog();
        RetrofitHelper.getService().reportVciMatchingResult(Constant.ACCESS_TOKEN_VALUE, mDeviceInfo.reportParameter)
                .compose(SchedulerTransformer.schedulers())
                .subscribe(new RxCallback<BaseResponse<Object>>(this) {
                    @Override
                    public void onSuccess(BaseResponse<Object> response) {
                        if (response.data == null) {
                            addResponseEmptyWorkLog();
                        } else {
                            addSuccessWorkLog();
                            if (mBizHandler != null) {
                                mBizHandler.sendEmptyMessage(MSG_FINISH_VCI_MATCHING);
                            }
                        }
                    }
                });
    }
}
