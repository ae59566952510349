/*
 * Scans the devices that UsbManager lists and wraps each one with a CDC-ACM communications
 * interface in a CdcAcmSerialDriver. The prober keeps no state, so the shared default instance can
 * serve every caller.
 */
package com.ralmezo.platform.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 在已连接的USB设备中查找串口设备（CDC-ACM）
 */
public class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // Drivers are only created here and no connection is opened. The list is empty when no
        // device matches.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isCdcAcm(device)) {
                drivers.add(new CdcAcmSerialDriver(device));
            }
        }
        return drivers;
    }

    private static boolean isCdcAcm(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // A device counts if any one of its interfaces has the communications class with the
            // ACM subclass; its other interfaces don't matter.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && device.getInterface(i).getInterfaceSubclass() == CdcAcmSerialDriver.SUBCLASS_ACM) {
                return true;
            }
        }
        return false;
    }
}
