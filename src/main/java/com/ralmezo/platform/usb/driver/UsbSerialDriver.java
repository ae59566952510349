/*
 * One USB serial device and the ports it exposes.
 */
package com.ralmezo.platform.usb.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * 一个USB串口设备的驱动
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
