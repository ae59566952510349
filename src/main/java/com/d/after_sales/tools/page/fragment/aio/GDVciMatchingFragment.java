/*
 * Sets up GD-mode VCI matching. setDeviceDescriptor writes the device-name and tty start logs,
 * binds XTSecureBoot to the context, points it at a fixed serial port, and then logs completion.
 * initVciConnection activates the chip that matches the target VCI and schedules the
 * MSG_READ_VCI_INFO step 200 ms later.
 */
package com.d.after_sales.tools.page.fragment.aio;

import com.d.after_sales.tools.R;
import com.d.after_sales.tools.helper.ChipController;
import com.d.after_sales.tools.page.fragment.BaseVciMatchingFragment;
import com.ralmezo.platform.XTSecureBoot;

/**
 * 描述：标准ECU的自组装仪器配接子类：GD模式
 */
public class GDVciMatchingFragment extends BaseVciMatchingFragment{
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

        // 需要配置模拟的仪器：X2/X1 GD AIO
        XTSecureBoot.setContext(getContext());
        XTSecureBoot.setDeviceDescriptor("/dev/ttyS4");

        addCompletedWorkLog();
    }

    @Override
    protected void initVciConnection() {
        // @2.激活芯片
        mCurrentBizResId = R.string.work_log_4_biz_activate_vci;
        addStartWorkLog();
        activateGDAioChip();
        addCompletedWorkLog();

        // @3.开始VCI配接
        startVciMatchingBiz(MSG_READ_VCI_INFO, getReadVciInfoDelay());
    }

    @Override
    protected boolean isSuptShowVCIBootVersion() {
        // The boot version is shown for every target except the one that matches "94".
        return !isTargetVci("94");
    }

    private void activateGDAioChip() {
        // Target "94" takes the X2 GD chip path, which needs no context; any other target falls
        // back to X1 chip activation, which does.
        if (isTargetVci("94")) {
            ChipController.activateX2GDAioChip();
        } else {
            ChipController.activateX1AioChip(getContext());
        }
    }

    private long getReadVciInfoDelay() {
        // Delay in milliseconds before the VCI info is read, far shorter than the 3000 ms used in
        // NXP mode.
        return 200L;
    }
}
