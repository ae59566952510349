/*
 * Drives power and reset lines of on-board chips, either by writing "0" or "1" to sysfs paths
 * through FileHelper or by sending broadcasts. Paths and board checks come from DeviceHelper, and
 * PAD02 boards use a different ESP32 path than other boards. The NXP and ESP32-S3 activations
 * write 0, wait, then write 1, so the line is held low before going high, and each blocks the
 * calling thread for the wait.
 */
package com.d.after_sales.tools.helper;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 控制机器上的芯片
 */
public class ChipController {

    /**
     * Does nothing when the settings string marks the VCI as integrated; otherwise writes 0 to the
     * board's ESP32 power path and leaves it low.
     */
    public static void resetChip2InitialState(Context context) {
        if (!DeviceHelper.isVCIIntegrated(context)) {
            Logger.vv("rest ESP32-S3 chip 2 initial state...");
            FileHelper.writeFile(DeviceHelper.isPAD02() ? DeviceHelper.ESP32_MODULE_CONTROLLER_PAD02 : DeviceHelper.ESP32_MODULE_CONTROLLER_PAD01, DeviceHelper.ZERO);
        }
    }

    /**
     * 激活NXP AIO芯片（先断电再上电）
     */
    public static void activateNXPAioChip() {
        Logger.vv("ChipCtrl.Activate NXP AIO chip start...");
        // Low for 200 ms, then high; writeFile's boolean results are not checked, so a failed
        // write only shows as a printed stack trace.
        FileHelper.writeFile(DeviceHelper.ESP32_MODULE_CONTROLLER_PAD01, DeviceHelper.ZERO);
        SystemClock.sleep(200);
        FileHelper.writeFile(DeviceHelper.ESP32_MODULE_CONTROLLER_PAD01, DeviceHelper.ONE);
        Logger.vv("ChipCtrl.Activate NXP AIO chip end...");
    }


    /**
     * 激活ESP32 S3 vci的AIO
     */
    public static void activateESP32S3Chip() {
        Logger.vv("Activate ESP32-S3 chip start...");
        FileHelper.writeFile(DeviceHelper.isPAD02() ? DeviceHelper.ESP32_MODULE_CONTROLLER_PAD02 : DeviceHelper.ESP32_MODULE_CONTROLLER_PAD01, DeviceHelper.ZERO);
        // Holds the line low for 500 ms before raising it, longer than the 200 ms in the NXP
        // sequence.
        SystemClock.sleep(500);
        FileHelper.writeFile(DeviceHelper.isPAD02() ? DeviceHelper.ESP32_MODULE_CONTROLLER_PAD02 : DeviceHelper.ESP32_MODULE_CONTROLLER_PAD01, DeviceHelper.ONE);
        Logger.vv("ChipCtrl.Activate ESP32-S3 chip end...");
    }

    public static void activateX2GDAioChip() {
        Logger.vv("ChipCtrl.Activate X2 GD aio chip start...");
        // Writes only 1, with no preceding 0, so this sets the line high rather than pulsing it.
        FileHelper.writeFile(DeviceHelper.INTEGRATED_VCI_CONTROLLER, DeviceHelper.ONE);
        Logger.vv("ChipCtrl.Activate X2 GD aio chip end...");
    }

    public static void activateX1AioChip(Context context) {
        Logger.vv("ChipCtrl.Activate X1 aio chip start...");
        // Two set requests with action com.langren.vci and onoff 1, first for vci_5v_en, then for
        // vci_power_ctrl; sendBroadcast returns without waiting for any receiver.
        Intent powerOn = new Intent("com.langren.vci");
        powerOn.putExtra("name", "vci_5v_en");
        powerOn.putExtra("onoff", "1");
        powerOn.putExtra("set_or_get", "set");
        context.sendBroadcast(powerOn);

        Intent powerOn2 = new Intent("com.langren.vci");
        powerOn2.putExtra("name", "vci_power_ctrl");
        powerOn2.putExtra("onoff", "1");
        powerOn2.putExtra("set_or_get", "set");
        context.sendBroadcast(powerOn2);
        Logger.vv("ChipCtrl.Activate X1 aio chip end...");
    }


}
