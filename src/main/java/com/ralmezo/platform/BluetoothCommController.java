package com.ralmezo.platform;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.d.after_sales.tools.helper.Logger;
import com.d.after_sales.tools.page.listener.OnCommConnectionStatusChangedListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙连接控制器
 */
public class BluetoothCommController {

    // 日志Tag
    private static final String TAG = "BluetoothCommCtrl";

    // 串口（SPP）连接UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // 活动对象
    private Activity mContext;

    // 蓝牙连接
    private BluetoothSocket mBluetoothSocket;
    // 蓝牙输入流
    private InputStream mBluetoothInputStream;
    // 蓝牙输出流
    private OutputStream mBluetoothOutputStream;

    // 连接状态变化监听
    private OnCommConnectionStatusChangedListener mConnectionStatusChangedListener;

    public BluetoothCommController(Activity context) {
        mContext = context;
    }

    public void setConnectionStatusChangedListener(OnCommConnectionStatusChangedListener listener) {
        mConnectionStatusChangedListener = listener;
    }

    /**
     * 连接蓝牙设备
     *
     * @param device 蓝牙设备
     * @return true 连接成功 | false 连接失败
     */
    public boolean connect(BluetoothDevice device) {
        try {
            // Any previous socket and streams are released first, so a reconnect starts from a
            // fresh socket.
            close();
            mBluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is up or throws IOException. The streams are taken only after
            // this succeeds.
            mBluetoothSocket.connect();
            mBluetoothInputStream = mBluetoothSocket.getInputStream();
            mBluetoothOutputStream = mBluetoothSocket.getOutputStream();
            // 通知连接成功
            onConnectionStatusChanged(true, "");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 通知连接失败
        onConnectionStatusChanged(false, "ConnectionException");
        // Releases whatever was opened before the failure, such as a socket that was created but
        // never connected.
        close();
        return false;
    }

    /**
     * 发送数据
     *
     * @param data 字节数组
     * @return true 发送成功 | false 发送失败
     */
    public boolean sendData(byte[] data) throws IOException {
        // A failed write closes the connection, notifies the listener and returns false. Callers
        // see false both when not connected and when a write fails.
        if (isConnected()) {
            if (mBluetoothOutputStream != null) {
                try {
                    mBluetoothOutputStream.write(data);
                    mBluetoothOutputStream.flush();
                    Logger.print("BT.Send", data);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    close();
                    // 通知连接失败
                    onConnectionStatusChanged(false, "ConnectionException");
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 读取单个字节
     *
     * @return 字节值
     */
    public byte getByte() {
        // Blocks in read() until a byte arrives, the stream ends, or an error occurs. The signed
        // byte is returned. -1 stands for end of stream, no connection or a read error, and is
        // also the value of a received 0xFF byte.
        if (isConnected() && mBluetoothOutputStream != null) {
            try {
                int data = mBluetoothInputStream.read();
                if (data != -1) {
                    byte[] buffer = new byte[1];
                    buffer[0] = (byte) data;
                    Logger.print("BT.Read", buffer);
                    return buffer[0];
                }
            } catch (IOException e) {
                e.printStackTrace();
                close();
                // 通知连接失败
                onConnectionStatusChanged(false, "ConnectionException");
            }
        }
        return -1;
    }

    /**
     * 读取字节数组
     *
     * @param buffer 字节缓存数组
     * @param length 读取的数据长度
     * @return 读取的数据长度
     */
    public int getBytes(byte[] buffer, int length) {
        // Reads only bytes that have already arrived, so it does not block: BluetoothComm.getBytes
        // polls it until its timeout. Returns the count actually read, which may be less than
        // length, and 0 when nothing has arrived, on error or when not connected. The whole
        // buffer is logged, not only the bytes read.
        if (isConnected() && mBluetoothOutputStream != null) {
            try {
                if (mBluetoothInputStream.available() <= 0) {
                    return 0;
                }
                int len = mBluetoothInputStream.read(buffer, 0, length);
                Logger.print("BT.Read", buffer);
                return len;
            } catch (IOException e) {
                e.printStackTrace();
                close();
                // 通知连接失败
                onConnectionStatusChanged(false, "ConnectionException");
            }
            return 0;
        }
        return 0;
    }

    /**
     * 检查连接是否正常
     *
     * @return true 连接正常 | false 连接异常
     */
    public boolean isConnected() {
        return (mBluetoothSocket != null && mBluetoothSocket.isConnected());
    }

    /**
     * 关闭连接
     *
     * @return true 关闭成功 | false 关闭失败
     */
    public boolean close() {
        // The socket is closed before its streams. Each field is set to null only when its close
        // succeeds, and true is returned in every case.
        if (mBluetoothSocket != null) {
            try {
                mBluetoothSocket.close();
                mBluetoothSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mBluetoothInputStream != null) {
            try {
                mBluetoothInputStream.close();
                mBluetoothInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mBluetoothOutputStream != null) {
            try {
                mBluetoothOutputStream.close();
                mBluetoothOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 通知连接状态改变
     *
     * @param connected 是否连接成功
     * @param error     连接失败错误信息
     */
    private void onConnectionStatusChanged(boolean connected, String error) {
        // The listener runs later on the UI thread and is read when the posted task runs, not when
        // it is posted. Without an Activity the change is dropped.
        if (mContext == null)
            return;
        mContext.runOnUiThread(() -> {
            if (mConnectionStatusChangedListener != null) {
                mConnectionStatusChangedListener.onCommConnectionStatusChanged(connected, error);
            }
        });
    }

}
