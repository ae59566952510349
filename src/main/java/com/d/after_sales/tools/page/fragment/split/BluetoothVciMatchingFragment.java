/*
 * Runs VCI matching over Bluetooth. assembleFragmentData takes the device name from the part's
 * serial number, creates the shared static BluetoothComm controller and registers this page as its
 * listener. Matching proceeds only once that name is bonded; otherwise a pairing popup loops back
 * through onClick. connect's outcome arrives in onCommConnectionStatusChanged, which either
 * schedules the VCI-info read or logs the error and rewinds the step flag, and onDestroy detaches,
 * closes and clears the controller.
 */
package com.d.after_sales.tools.page.fragment.split;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.page.fragment.BaseVciMatchingFragment;
import com.d.after_sales.tools.page.listener.OnCommConnectionStatusChangedListener;
import com.d.after_sales.tools.widget.BluetoothBoundPopup;
import com.d.after_sales.tools.widget.ErrorPopup;
import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.BluetoothCommController;
import com.ralmezo.platform.XTSecureBoot;
import com.ralmezo.platform.bluetooth.BluetoothController;

/**
 * 描述：自组装仪器蓝牙连接：蓝牙模式
 */
public class BluetoothVciMatchingFragment extends BaseVciMatchingFragment implements OnCommConnectionStatusChangedListener {
    // 蓝牙控制器
    private BluetoothController mBluetoothController;
    // 蓝牙设备名称
    private String mBluetoothDeviceName;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放蓝牙连接，静态控制器不再持有本页面
        if (BluetoothComm.Controller != null) {
            // The listener is cleared before close() and the static field is nulled afterwards, so
            // the shared controller holds no reference to this destroyed page.
            BluetoothComm.Controller.setConnectionStatusChangedListener(null);
            BluetoothComm.close();
            BluetoothComm.Controller = null;
        }
    }

    @Override
    protected void assembleFragmentData() {
        // 初始化蓝牙服务
        mBluetoothController = new BluetoothController(getContext());

        // 读取待连接的设备名
        if (getPage() != null && getPage().getReplacementPartInfo() != null) {
            // The part's serial number serves as the Bluetooth device name; with no page or part
            // info it stays null.
            mBluetoothDeviceName = getPage().getReplacementPartInfo().serialNo;
        }
        super.assembleFragmentData();

        // @2.注册蓝牙连接状态监听器
        BluetoothComm.Controller = new BluetoothCommController(getActivity());
        // The listener is installed on a shared static controller, so whichever fragment set it
        // last receives the connection callbacks, until onDestroy releases it.
        BluetoothComm.Controller.setConnectionStatusChangedListener(this);
    }

    @Override
    protected void showVciMatchingBizStartTips() {
        if (isBluetoothDeviceBound()) {
            super.showVciMatchingBizStartTips();
        } else {
            // 提示未配对的蓝牙设备
            new BluetoothBoundPopup(getContext()).setBluetoothDeviceName(mBluetoothDeviceName)
                    .setBtnClickListener(this::onClick)
                    .showPopupWindow();
        }
    }

    @Override
    protected void setDeviceDescriptor() {
        // @1.设置设备名称
        mCurrentBizResId = R.string.work_log_4_biz;
        addStartWorkLog();

        XTSecureBoot.setContext(getContext());
        // No completed log follows this step; the entries that close out the connection come from
        // onCommConnectionStatusChanged.
        XTSecureBoot.setDeviceDescriptor("BT");
    }

    @Override
    protected void initVciConnection() {
        // @2.蓝牙连接
        mCurrentBizResId = R.string.work_log_4_biz_init_vci_connection;
        addStartWorkLog();
        // The result is not read here; this page learns it through onCommConnectionStatusChanged,
        // via the listener registered in assembleFragmentData.
        BluetoothComm.connect(mBluetoothController.getBluetoothDevice());
    }

    @Override
    protected boolean isSuptShowVCIBootVersion() {
        return !isTargetVci("98");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both pairing-popup buttons land here after the base handling. Cancel re-runs the bond
        // check, so a still-unpaired device shows the popup again. Ok opens the system Bluetooth
        // settings while the popup stays up.
        switch(v.getId()) {
            case R.id.btn_popup_cancel:
                // 重试
                showVciMatchingBizStartTips();
                break;
            case R.id.btn_popup_ok:
                // 跳转系统蓝牙配对页面
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            default:
        }
    }

    @Override
    protected void checkVciInfoSuccessAfterVciMatching() {
        // Matching success is reported as three joined tip lines, which are written to the log and
        // shown in a warning popup whose button only dismisses it.
        String tips = getString(R.string.work_log_4_biz_vci_match_success_tips) + "\n" +
                getString(R.string.work_log_4_biz_vci_match_success_tips_2) + "\n" +
                getString(R.string.work_log_4_biz_vci_match_success_tips_3);
        addTipsLog(tips);
        new ErrorPopup(getContext()).setShowIcon(true)
                .setIconResId(R.mipmap.ic_popup_warning)
                .setTipsText(tips)
                .setButtonText(R.string.btn_ok)
                .setBtnClickListener(null)
                .showPopupWindow();
    }

    /**
     * 蓝牙连接状态变更
     *
     * @param isConnected 连接状态标识
     *                    true：蓝牙已连接
     *                    false：蓝牙未连接
     */
    @Override
    public void onCommConnectionStatusChanged(boolean isConnected, String detailValue) {
        if (isConnected) {
            // 蓝牙已连接，开始发送配接校验指令
            addSuccessWorkLog();
            // Zero delay: the read is scheduled as soon as the link reports connected.
            startVciMatchingBiz(MSG_READ_VCI_INFO, 0L);
        } else {
            // 蓝牙连接失败
            addErrorWorkLog(detailValue);
            // Failure makes retry run the connection step again.
            mCurrentBizFlag = MSG_INIT_VCI_CONNECTION;
        }

    }

    /**
     * 判断当前待连接的蓝牙设备是否已配对
     *
     * @return true：已配对
     *         false：未配对
     */
    private boolean isBluetoothDeviceBound() {
        // Returns false when the controller is missing or no bonded device matches
        // mBluetoothDeviceName.
        return (mBluetoothController != null &&
                mBluetoothController.findBondedDevice(mBluetoothDeviceName) != null);
    }
}
