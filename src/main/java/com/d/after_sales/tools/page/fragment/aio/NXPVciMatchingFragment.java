/*
 * Sets up NXP-mode VCI matching. The device step writes its start logs, binds XTSecureBoot to the
 * context and selects a fixed serial node. The connection step activates the NXP chip between
 * start and completion logs, then schedules the VCI-info read 3000 ms later.
 */
package com.d.after_sales.tools.page.fragment.aio;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.ChipController;
import com.d.after_sales.tools.page.fragment.BaseVciMatchingFragment;
import com.ralmezo.platform.XTSecureBoot;

/**
 * 描述：标准ECU的自组装仪器配接子类：NXP模式
 */
public class NXPVciMatchingFragment extends BaseVciMatchingFragment{
    /**
     * 设备连接
     */
    @Override
    protected void setDeviceDescriptor() {
        // @1.设置设备名称
        mCurrentBizResId = R.string.work_log_4_biz;
        addStartWorkLog();

        mCurrentBizResId = R.string.work_log_4_biz_set_tty;
        addStartWorkLog();

        // 需要配置模拟的仪器：X1 NXP AIO
        XTSecureBoot.setContext(getContext());
        XTSecureBoot.setDeviceDescriptor("/dev/ttyACM0");

        addCompletedWorkLog();
    }

    @Override
    protected void initVciConnection() {
        // @2.激活芯片
        mCurrentBizResId = R.string.work_log_4_biz_activate_vci;
        addStartWorkLog();
        // Unlike GD mode there is no target check, so the NXP chip is activated for every target.
        ChipController.activateNXPAioChip();
        addCompletedWorkLog();

        // @3.开始VCI配接
        // Here matching waits 3000 ms before it reads the VCI info.
        startVciMatchingBiz(MSG_READ_VCI_INFO, 3000L);
    }
}
