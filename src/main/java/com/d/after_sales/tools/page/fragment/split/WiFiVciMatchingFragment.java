/*
 * Runs VCI matching over Wi-Fi. assembleFragmentData takes the hotspot name from the part's serial
 * number and installs this page as listener on a new static SocketComm controller. The connection
 * step connects on a named background thread, replacing any earlier one, and the status callback
 * either schedules the VCI-info read or logs the error. After a successful match the chip is reset
 * and a latch blocks further callbacks; onDestroy detaches and closes the socket controller.
 */
package com.d.after_sales.tools.page.fragment.split;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.ChipController;
import com.d.after_sales.tools.page.fragment.BaseVciMatchingFragment;
import com.d.after_sales.tools.page.listener.OnCommConnectionStatusChangedListener;
import com.d.after_sales.tools.widget.ErrorPopup;
import com.ralmezo.platform.SocketComm;
import com.ralmezo.platform.SocketCommController;
import com.ralmezo.platform.XTSecureBoot;

/**
 * 描述：自组装仪器Wi-Fi连接：Wi-Fi模式
 */
public class WiFiVciMatchingFragment extends BaseVciMatchingFragment implements OnCommConnectionStatusChangedListener {
    // Wi-Fi热点名
    private String mHotspotName;
    private Thread mConnectThread;
    /**
     * Latch raised when the chip reset starts; while it is true every status callback is ignored,
     * and nothing in this class clears it.
     */
    private boolean isResetChip2InitialState = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 释放Socket连接，静态控制器不再持有本页面
        if (SocketComm.Controller != null) {
            SocketComm.Controller.setConnectionStatusChangedListener(null);
            SocketComm.close();
            SocketComm.Controller = null;
        }
    }

    @Override
    protected void assembleFragmentData() {
        // 读取待连接的设备名
        if (getPage() != null && getPage().getReplacementPartInfo() != null) {
            mHotspotName = getPage().getReplacementPartInfo().serialNo;
        }
        super.assembleFragmentData();

        // @2.注册WiFi连接状态监听器
        SocketComm.Controller = new SocketCommController(getActivity());
        SocketComm.Controller.setConnectionStatusChangedListener(this);
    }

    @Override
    protected void setDeviceDescriptor() {
        // @1.设置设备名称
        mCurrentBizResId = R.string.work_log_4_biz;
        addStartWorkLog();

        XTSecureBoot.setContext(getContext());
        XTSecureBoot.setDeviceDescriptor("WIFI");
    }

    @Override
    protected void initVciConnection() {
        // @2.WiFi连接
        mCurrentBizResId = R.string.work_log_4_biz_init_vci_connection;
        addStartWorkLog();

        // 在子线程中连接，先中断上一次的连接线程
        if (mConnectThread != null) {
            // An earlier connect thread is interrupted and dropped before the new one is created,
            // so the field only ever refers to the newest attempt.
            try {
                mConnectThread.interrupt();
                mConnectThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // SocketComm.connect runs off the calling thread, and its result comes back through
        // onCommConnectionStatusChanged.
        mConnectThread = new Thread(()-> {
            SocketComm.connect(mHotspotName);
        });
        mConnectThread.setName("SocketConn");
        mConnectThread.start();
    }

    @Override
    protected void checkVciInfoSuccessAfterVciMatching() {
        // The latch is raised before the reset, so any status change that arrives during or after
        // it is dropped.
        isResetChip2InitialState = true;
        // 恢复Chip到初始化状态
        ChipController.resetChip2InitialState(getContext());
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

    @Override
    public void onCommConnectionStatusChanged(boolean isConnected, String detailValue) {
        if (isResetChip2InitialState) {
            return;
        }

        // Unlike the Bluetooth page, a failure here only logs the detail and leaves
        // mCurrentBizFlag as it was.
        if (isConnected) {
            // Wi-Fi已连接，开始发送配接校验指令
            addSuccessWorkLog();
            startVciMatchingBiz(MSG_READ_VCI_INFO, 0L);
        } else {
            // Wi-Fi连接失败
            addErrorWorkLog(detailValue);
        }
    }

    @Override
    protected boolean isSuptShowVCIBootVersion() {
        return !isTargetVci("98");
    }

    /**
     * Only target "98" gets retries of the VCI-info read; it is also the one target that hides the
     * boot version.
     */
    @Override
    protected boolean isSuptRetryReadVCIInfo() {
        return isTargetVci("98");
    }
}
