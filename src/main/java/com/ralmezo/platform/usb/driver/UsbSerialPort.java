/*
 * Port operations shared by serial drivers: open on a connection, set line parameters, DTR, RTS
 * and flow control, then write and read with timeouts, and finally close.
 */
package com.ralmezo.platform.usb.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * USB串口
 */
public interface UsbSerialPort {

    enum FlowControl { NONE, RTS_CTS, DTR_DSR, XON_XOFF }

    /**
     * Common line settings for setParameters: 8 data bits, 1 stop bit and no parity.
     */
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    boolean isOpen();

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void setFlowControl(FlowControl flowControl) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void write(byte[] src, int length, int timeout) throws IOException;

    /**
     * @return 读到的字节数，超时为0
     */
    int read(byte[] dest, int timeout) throws IOException;

    int read(byte[] dest, int length, int timeout) throws IOException;
}
