/*
 * Opens a TCP link to a fixed port over the ESP0 network and hands received data to callers frame
 * by frame. connect first prepares the chip through Esp32S3Controller, rewriting its Wi-Fi name
 * and rebooting it when the stored name differs from the requested host. It then waits for the
 * ESP0 network and its address, opens a non-blocking SocketChannel bound to that network, and
 * starts this object as the reader thread. run puts each socket read into mReadDataQueue for
 * readData, while sendData writes from the caller's thread. Status changes reach the listener on
 * the UI thread.
 */
package com.ralmezo.platform;

import android.app.Activity;
import android.net.Network;
import android.os.SystemClock;
import android.text.TextUtils;

import com.d.after_sales.tools.helper.Logger;
import com.d.after_sales.tools.helper.SystemSettings;
import com.d.after_sales.tools.page.listener.OnCommConnectionStatusChangedListener;
import com.google.gson.Gson;
import com.ralmezo.platform.esp32s3.Esp32S3ChipCmd;
import com.ralmezo.platform.esp32s3.Esp32S3Controller;
import com.ralmezo.platform.network.NetworkHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Socket 连接控制器
 */
public class SocketCommController implements Runnable {

    // 日志Tag
    private static final String TAG = "SocketCommCtrl";

    // 热点密码
    private static final String HOTSPOT_PASSWORD = "HOTSPOT_PASSWORD_PLACEHOLDER";

    /**
     * Every connection goes to this address (unless the system setting xtool_vci_socket_host
     * names another) and port, over the esp0 network when that network is found.
     */
    private static final String SOCKET_HOST = "203.0.113.254";
    private static final String SETTING_SOCKET_HOST = "xtool_vci_socket_host";
    private static final int SOCKET_PORT = 9999;

    // 活动对象
    private Activity mContext;

    // ESP32S3控制器
    private Esp32S3Controller mEsp32S3Controller;

    // Socket 连接
    private SocketChannel mSocketChannel;
    // Socket 连接通道选择器
    private Selector mSocketChannelSelector;
    // 读取数据缓存
    private ByteBuffer mReadBuffer;
    // 读取的数据
    private BlockingQueue<byte[]> mReadDataQueue = new LinkedBlockingDeque<>();
    // 读取数据线程
    private Thread mReadDataThread;

    // 连接状态变化监听
    private OnCommConnectionStatusChangedListener mConnectionStatusChangedListener;

    /**
     * The 1024-byte buffer caps each read in run, so 2500 bytes waiting at once arrive as at least
     * three frames, such as 1024, 1024 and 452.
     */
    public SocketCommController(Activity context) {
        mContext = context;
        mEsp32S3Controller = new Esp32S3Controller(mContext);
        mReadBuffer = ByteBuffer.allocate(1024);
    }

    public void setConnectionStatusChangedListener(OnCommConnectionStatusChangedListener listener) {
        mConnectionStatusChangedListener = listener;
    }

    /**
     * 连接Socket
     *
     * @param host 热点名称
     * @return true 连接成功 | false 连接失败
     */
    public boolean connect(String host) {
        // Early returns for a missing chip command, network or address send ConnectionUnavailable
        // without calling close; any exception calls close and falls through to
        // ConnectionException.
        try {
            mEsp32S3Controller.openEsp32S3UsbDevice(true);
            Esp32S3ChipCmd cmd = mEsp32S3Controller.getEsp32S3ChipCmd();
            if (cmd == null) {
                onConnectionStatusChanged(false, "ConnectionUnavailable");
                return false;
            } else {
                // Results of opening Wi-Fi, writing settings and rebooting are only logged;
                // success is decided by the network wait below.
                boolean isOK = cmd.openEsp32S3ChipWiFi();
                Logger.ii("OpenEsp32S3ChipWiFi: " + isOK);
                Esp32S3ChipCmd.Esp32S3WiFiInfo wiFiInfo = cmd.getEsp32S3ChipWiFiInfo();
                Logger.ii("GetEsp32S3ChipWiFiInfo: " + new Gson().toJson(wiFiInfo));
                // The chip is rewritten only when it reports no info or a name other than host, so
                // a chip that already matches skips the write and the reboot.
                if ((wiFiInfo == null) ||
                        !TextUtils.equals(wiFiInfo.name, host)) {
                    wiFiInfo = new Esp32S3ChipCmd.Esp32S3WiFiInfo();
                    wiFiInfo.name = host;
                    wiFiInfo.password = HOTSPOT_PASSWORD;
                    wiFiInfo.isRemember = true;
                    isOK = cmd.setEsp32S3ChipWiFiInfo(wiFiInfo);
                    Logger.ii("SetEsp32S3ChipWiFiInfo: " + isOK);
                    SystemClock.sleep(50);
                    isOK = cmd.rebootEsp32S3Chip();
                    Logger.ii("RebootEsp32S3Chip: " + isOK);
                    mEsp32S3Controller.openEsp32S3UsbDevice(false);
                }
                // Waits up to 30000 ms for the network, which also covers the time a reboot above
                // may take.
                isOK = mEsp32S3Controller.isEsp32S3NetworkAvailable4Timeout(30000L);
                if (!isOK) {
                    onConnectionStatusChanged(false, "ConnectionUnavailable");
                    return false;
                }
                // An empty ESP0 address counts as no network even when the wait above succeeded.
                String ipAddr = NetworkHelper.getNetworkIp(NetworkHelper.ESP0);
                if (TextUtils.isEmpty(ipAddr)) {
                    onConnectionStatusChanged(false, "ConnectionUnavailable");
                    return false;
                }
            }
            mSocketChannel = SocketChannel.open();
            if (mSocketChannel == null) {
                onConnectionStatusChanged(false, "ConnectionUnavailable");
                return false;
            }
            // Non-blocking mode lets connect return at once and is required before the channel can
            // be registered with a selector; completion is polled below.
            mSocketChannel.configureBlocking(false);

            Network network = NetworkHelper.getNetwork(mContext, NetworkHelper.ESP0);
            if (network != null) {
                network.bindSocket(mSocketChannel.socket());
            }
            mSocketChannelSelector = Selector.open();
            if (mSocketChannelSelector == null) {
                onConnectionStatusChanged(false, "ConnectionUnavailable");
                return false;
            }
            String socketHost = SystemSettings.getString(SETTING_SOCKET_HOST);
            SocketAddress socketAddr = new InetSocketAddress(TextUtils.isEmpty(socketHost) ? SOCKET_HOST : socketHost, SOCKET_PORT);
            mSocketChannel.connect(socketAddr);
            // OP_READ is registered before the connection completes so the reader thread can
            // select on it as soon as it starts.
            mSocketChannel.register(mSocketChannelSelector, SelectionKey.OP_READ);
            long current = System.currentTimeMillis();
            // Polls every 30 ms for up to 60000 ms. A failed connect makes finishConnect throw,
            // which leads to the catch and close.
            while (true) {
                if (mSocketChannel.finishConnect()) {
                    break;
                }
                if (System.currentTimeMillis() - current >= 60000) {
                    break;
                }
                SystemClock.sleep(30);
            }
            // After the timeout the selector and channel are closed and the method falls through
            // to the ConnectionException notice.
            boolean isConnected = mSocketChannel.isConnected();
            Logger.dd("SocketChannelConnect: " + isConnected);
            if (isConnected) {
                // 读取数据线程
                mReadDataThread = new Thread(this);
                mReadDataThread.setName("SocketCommB");
                mReadDataThread.start();
                // 通知连接成功
                onConnectionStatusChanged(true, "");
                return true;
            } else {
                mSocketChannelSelector.close();
                mSocketChannel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
        // 通知连接失败
        onConnectionStatusChanged(false, "ConnectionException");
        return false;
    }


    /**
     * Reader loop started by connect. It ends when the socket is found closed, a read hits end of
     * stream, or an exception is thrown, and each of these notifies the listener.
     */
    @Override
    public void run() {
        try {
            while (true) {
                // The 2500 ms timeout lets the loop notice a closed or disconnected socket even
                // when no data arrives.
                if (mSocketChannelSelector.select(2500) == 0) {
                    if (mSocketChannel.socket().isClosed() || !mSocketChannel.socket().isConnected()) {
                        Logger.ee("%s socket channel disconnect(closed)...", TAG);
                        // 通知连接失败
                        onConnectionStatusChanged(false, "ChannelClose");
                        break;
                    }
                    continue;
                }
                if ((mSocketChannelSelector.selectedKeys() != null) &&
                        (mSocketChannelSelector.selectedKeys().size() != 0)) {
                    Iterator<SelectionKey> iterator = mSocketChannelSelector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        SelectionKey selectionKey = iterator.next();
                        if (selectionKey.isConnectable()) {
                            SocketChannel sChannel = (SocketChannel) selectionKey.channel();
                            if (sChannel.finishConnect()) {
                                sChannel.configureBlocking(false);
                                sChannel.register(mSocketChannelSelector, SelectionKey.OP_READ);
                                break;
                            }
                        }
                        if (selectionKey.isReadable()) {
                            SocketChannel sChannel = (SocketChannel) selectionKey.channel();
                            mReadBuffer.clear();
                            // Reads whatever is available, at most 1024 bytes; a read of 0 yields
                            // an empty frame, which SocketComm's reader skips.
                            int readLen = sChannel.read(mReadBuffer);
                            // -1 means the peer closed its side; the thread returns without
                            // clearing the queue, so frames already queued stay readable.
                            if (readLen == -1 || !sChannel.isConnected()) {
                                sChannel.close();
                                Logger.ee("%s socket channel disconnect(read data break)...", TAG);
                                // 通知连接失败
                                onConnectionStatusChanged(false, "ConnectionUnavailable");
                                // 跳出循环，关闭线程
                                return;
                            }
                            // flip sets the limit to readLen so get copies just the bytes read;
                            // 300 bytes read give a 300-byte frame.
                            mReadBuffer.flip();
                            byte[] data = new byte[readLen];
                            mReadBuffer.get(data);
                            mReadDataQueue.put(data);
                        }
                        // Keys stay in the selected set until removed, so without this a handled
                        // key would be processed again on the next pass.
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            // close() closes the selector and the channel, so a select or read after it also
            // throws and ends the thread here, after clearing the queue.
            e.printStackTrace();
            mReadBuffer.clear();
            mReadDataQueue.clear();
            // 通知连接失败
            onConnectionStatusChanged(false, "ConnectionException");
        }
    }

    /**
     * 发送数据
     *
     * @param data 字节数组
     * @return true 发送成功 | false 发送失败
     */
    public boolean sendData(byte[] data) throws IOException {
        // Writes from the caller's thread until every byte is out. A write of 0 means the send
        // buffer is full, so it waits 10 ms and retries, with no overall time limit.
        if ((mSocketChannel != null) && mSocketChannel.isConnected()) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            while (byteBuffer.hasRemaining()) {
                try {
                    int num = mSocketChannel.write(byteBuffer);
                    if (num == 0) {
                        SystemClock.sleep(10);
                        Logger.ee("Socket channel send data, write failed...");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write returns false without closing the channel.
                    return false;
                }
            }
            // 清空缓存
            boolean hasRemaining = byteBuffer.hasRemaining();
            byteBuffer.clear();
            return !hasRemaining;
        }
        return false;
    }

    /**
     * 读取一帧数据
     *
     * @return 字节数组
     */
    public byte[] readData() {
        // Blocks until run queues a frame; frames come out in arrival order, one socket read each.
        try {
            return mReadDataQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt, such as the one from SocketComm.close, yields an empty array instead
            // of an exception.
            return new byte[0];
        }
    }


    /**
     * 检查连接是否正常
     *
     * @return true 连接正常 | false 连接异常
     */
    public boolean isConnected() {
        return (mSocketChannel != null) && mSocketChannel.isConnected();
    }

    /**
     * 关闭连接
     *
     * @return true 关闭成功 | false 关闭失败
     */
    public boolean close() {
        // Each resource is closed in its own try, so a failure on one still lets the rest close,
        // and the method always returns true.
        if (mSocketChannel != null) {
            try {
                mSocketChannel.close();
                mSocketChannel = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSocketChannelSelector != null) {
            try {
                mSocketChannelSelector.close();
                mSocketChannelSelector = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mReadDataThread != null) {
            mReadDataThread.interrupt();
            mReadDataThread = null;
        }
        mReadBuffer.clear();
        mReadDataQueue.clear();
        return true;
    }

    /**
     * 通知连接状态改变
     *
     * @param connected 是否连接成功
     * @param error     连接失败错误信息
     */
    private void onConnectionStatusChanged(boolean connected, String error) {
        // With no Activity the notice is dropped. Otherwise the listener is read on the UI thread
        // when the task runs, so a listener set in between still receives it.
        if (mContext == null)
            return;
        mContext.runOnUiThread(() -> {
            if (mConnectionStatusChangedListener != null) {
                mConnectionStatusChangedListener.onCommConnectionStatusChanged(connected, error);
            }
        });
    }

}
