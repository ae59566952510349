/*
 * Drives a single-port USB CDC-ACM serial device. open finds the communications interface, the
 * data interface and that interface's bulk endpoints, claims both interfaces and keeps the
 * connection; every later port call needs that connection and throws an IOException without it.
 * Line settings and DTR/RTS go out as class control requests, while data moves by bulk transfers.
 */
package com.ralmezo.platform.usb.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * USB CDC-ACM串口驱动：通信接口收发控制请求，数据接口的批量端点收发数据
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    /**
     * ACM subclass code of the communications interface class; UsbSerialProber also uses it to
     * pick devices.
     */
    static final int SUBCLASS_ACM = 2;

    /**
     * bmRequestType for host-to-device, class-specific, interface-addressed requests. The two
     * codes after it are the CDC line coding request and the control line state request.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        /**
         * Both line states are remembered because each control line state request sends DTR and
         * RTS together.
         */
        private boolean mDtr;
        private boolean mRts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("No USB connection");
            }
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                // Only the first interface of each class is kept, so a device with several of
                // either class uses the one with the lowest index.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControlInterface == null) {
                    mControlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && mDataInterface == null) {
                    mDataInterface = usbInterface;
                }
            }
            if (mControlInterface == null || mDataInterface == null) {
                throw new IOException("No CDC-ACM interfaces");
            }
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mDataInterface.getEndpoint(i);
                // Non-bulk endpoints are skipped. When there are several bulk endpoints in one
                // direction, the last one found is used.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints");
            }
            // Claiming with force detaches any kernel driver from the interface. If the control
            // claim fails, the data claim is not attempted.
            if (!connection.claimInterface(mControlInterface, true) || !connection.claimInterface(mDataInterface, true)) {
                throw new IOException("Could not claim the interfaces");
            }
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            // A second close throws instead of returning quietly.
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            mConnection.releaseInterface(mDataInterface);
            mConnection.releaseInterface(mControlInterface);
            mConnection.close();
            mConnection = null;
        }

        @Override
        public boolean isOpen() {
            return mConnection != null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Line coding: baud rate (4 bytes, little-endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits
            byte stopBitsByte = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
            // For 115200 baud (0x0001C200), the first four bytes are 0x00, 0xC2, 0x01, 0x00.
            // Parity and data bits are passed through as given, for example PARITY_NONE as 0 and
            // DATABITS_8 as 8.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsByte, (byte) parity, (byte) dataBits};
            sendControl(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            mDtr = value;
            sendControlLineState();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            mRts = value;
            sendControlLineState();
        }

        @Override
        public void setFlowControl(FlowControl flowControl) throws IOException {
            if (flowControl != FlowControl.NONE) {
                throw new IOException("Flow control " + flowControl + " is not supported");
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            write(src, src.length, timeout);
        }

        @Override
        public void write(byte[] src, int length, int timeout) throws IOException {
            checkOpen();
            int offset = 0;
            while (offset < length) {
                // bulkTransfer may send fewer bytes than asked, so the loop resumes at offset
                // until all length bytes are out. For example, 100 bytes might go as 64 and then
                // 36.
                int count = mConnection.bulkTransfer(mWriteEndpoint, src, offset, length - offset, timeout);
                // A count of zero or less, from a timeout or an error, ends the write with an
                // IOException that tells how many bytes got through.
                if (count <= 0) {
                    throw new IOException("Write failed after " + offset + " of " + length + " bytes");
                }
                offset += count;
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            return read(dest, dest.length, timeout);
        }

        @Override
        public int read(byte[] dest, int length, int timeout) throws IOException {
            checkOpen();
            // Reads at most min(length, dest.length) bytes in a single transfer, so a length
            // beyond the buffer can't overrun it. The caller gets whatever that one transfer
            // yields.
            int count = mConnection.bulkTransfer(mReadEndpoint, dest, Math.min(length, dest.length), timeout);
            // bulkTransfer gives -1 on timeout as on error
            return Math.max(count, 0);
        }

        private void sendControlLineState() throws IOException {
            // DTR is bit 0 and RTS is bit 1 of the value: both set gives 3, and RTS alone gives 2.
            sendControl(SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), null);
        }

        private void sendControl(int request, int value, byte[] data) throws IOException {
            checkOpen();
            int length = data == null ? 0 : data.length;
            // The request is addressed to the communications interface by its id. For the control
            // line state, data is null and length is 0.
            int result = mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value,
                    mControlInterface.getId(), data, length, CONTROL_TIMEOUT);
            if (result < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port is not open");
            }
        }
    }
}
