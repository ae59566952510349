/*
 * Stand-in for the USB wire to the ESP32-S3 chip (not part of the app): a Robolectric shadow of
 * UsbDeviceConnection, registered in robolectric.properties, that carries bulk transfers to and
 * from the attached chip stand-in (Esp32S3Chip): OUT to the chip, IN from it.
 */
package com.d.after_sales.tools.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowEsp32S3Connection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Esp32S3Chip chip = Esp32S3Chip.attached;
        if (chip == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            chip.fromHost(buffer, offset, length);
            return length;
        }
        return chip.toHost(buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
