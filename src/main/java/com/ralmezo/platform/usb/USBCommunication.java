package com.ralmezo.platform.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ralmezo.platform.usb.driver.UsbSerialDriver;
import com.ralmezo.platform.usb.driver.UsbSerialPort;
import com.ralmezo.platform.usb.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

/**
 * Wraps one serial port of a USB device; port stays null until openDevice succeeds, and most calls
 * do nothing or fail while it is null.
 */
public class USBCommunication {
    private static final String TAG = "USB";
    private final Context context;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbSerialPort port;
    private UsbDevice usbDevice;

    /**
     * A connection given here is reused by openDevice instead of opening a new one.
     */
    public USBCommunication(Context context, UsbDeviceConnection connection) {
        this.context = context;
        this.connection = connection;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public USBCommunication(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens port 0 of the first probed driver whose device has the same vendor and product ids as
     * device; returns false if no driver matches or the port fails to open.
     */
    public boolean openDevice(UsbDevice device) {

        // Find all available drivers from attached devices.
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (availableDrivers.isEmpty()) {
            Log.e(TAG, "ERROR:No USB device found!!!!!!!!!!!!!!!!!!!!!!");
            return false;
        }
        // Pick the driver whose device matches the given product and vendor ids.
        UsbSerialDriver driver = null;
        for (UsbSerialDriver item : availableDrivers) {
            if ((item.getDevice().getProductId() == device.getProductId()) && (item.getDevice().getVendorId() == device.getVendorId())) {
                driver = item;
                break;
            }
        }

        if (driver == null) {
            Log.e(TAG, "ERROR:No driver found!!!!!!!!!!!!!!!!!!!!!!");
            return false;
        }
        if (connection == null) {
            // A connection opened here stays in the field, so a later openDevice call reuses it.
            connection = usbManager.openDevice(driver.getDevice());
        }

        // Only the first port is used; devices with several ports expose no others through this
        // class.
        port = driver.getPorts().get(0); // Use port 0
        try {
            port.open(connection);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        if (!isOpen()) return false;
        try {
            port.setParameters(baudRate, dataBits, stopBits, parity);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike setParameters, this does not check isOpen, so it throws NullPointerException before
     * openDevice, and an IOException surfaces as RuntimeException.
     */
    public void setDTR(boolean value) {
        try {
            port.setDTR(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as setDTR: no open check, and failures are rethrown unchecked.
     */
    public void setRTS(boolean value) {
        try {
            port.setRTS(value);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setFlowControl(UsbSerialPort.FlowControl flowControl) {
        if (!isOpen()) return;
        try {
            port.setFlowControl(flowControl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isOpen() {
        return port != null && port.isOpen();
    }

    public boolean syncWrite(byte[] src, int length, int timeoutMillis) {
        if (!isOpen()) return false;

        try {
            port.write(src, length, timeoutMillis);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean syncWrite(byte[] src, int timeoutMillis) {
        if (!isOpen()) return false;

        try {
            port.write(src, timeoutMillis);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns 0 both for a null buffer and when the read throws, so callers cannot tell failure
     * from no data.
     */
    public int syncRead(byte[] dst, int timeoutMillis) {
        if (dst == null) {
            return 0;
        }

        int result = 0;
        try {
            result = port.read(dst, timeoutMillis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the two-argument form, read failures are rethrown after logging.
     */
    public int syncRead(byte[] dst, int length, int timeoutMillis) throws IOException {
        if (dst == null) {
            return 0;
        }

        int result = 0;
        try {
            result = port.read(dst, length, timeoutMillis);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return result;
    }

    /**
     * Closes only the port; the connection field is left as is.
     */
    public void close() {
        if (!isOpen()) return;

        try {
            port.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }
}
