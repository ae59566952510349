/*
 * Static front end over one shared SocketCommController that keeps callers off the network with
 * two background threads and two queues. A successful connect starts a reader thread that moves
 * each frame from the controller into a byte queue, and a sender thread that drains a frame queue
 * into the controller. sendData, getByte and getBytes only touch those queues. close stops both
 * threads, empties both queues and closes the controller, and either thread calls it itself when
 * it finds the link gone.
 */
package com.ralmezo.platform;

import android.os.SystemClock;

import com.d.after_sales.tools.helper.Logger;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketComm {

    private static final String TAG = "Socket";

    public static SocketCommController Controller;

    /**
     * Run flag checked by the reader loop on each pass, so clearing it ends the loop once its
     * current readData returns.
     */
    private static AtomicBoolean isDataReadRunning = new AtomicBoolean(false);
    private static Thread mDataReadThread;
    /**
     * Received bytes, one element each, filled by the reader thread and drained by getByte and
     * getBytes.
     */
    private static ConcurrentLinkedQueue<Byte> mDataReadQueue = new ConcurrentLinkedQueue<>();

    private static AtomicBoolean isDataSendRunning = new AtomicBoolean(false);
    private static Thread mDataSendThread;
    /**
     * Whole frames waiting to go out; sendData adds them and the sender thread takes one per pass.
     */
    private static ConcurrentLinkedQueue<byte[]> mDataSendQueue = new ConcurrentLinkedQueue<>();

    private static boolean startDataRead() {
        if (isConnected()) {
            // The flag is set before the thread starts so its first loop check already sees true.
            setDataReadRunning(true);
            // 读取数据线程
            if (mDataReadThread != null) {
                try {
                    mDataReadThread.interrupt();
                    mDataReadThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 读数据线程
            mDataReadThread = new Thread(() -> {
                while (isDataReadRunning()) {
                    if (isConnected()) {
                        // Blocks until the controller has a frame. An interrupt makes it return an
                        // empty array, which the length check skips.
                        byte[] data = Controller.readData();
                        if (data != null && data.length > 0) {
                            for (byte b : data) {
                                mDataReadQueue.add(b);
                            }
                            Logger.print("SkComm.Read", data);
                        }
                    } else {
                        // Link lost: tear down both threads, both queues and the controller, then
                        // leave the loop.
                        close();
                        break;
                    }
                }
            });
            mDataReadThread.setName("SkCommRead");
            mDataReadThread.start();
            return true;
        } else {
            return false;
        }
    }

    private static boolean startDataSend() {
        if (isConnected()) {
            setDataSendRunning(true);
            // 发送数据线程
            if (mDataSendThread != null) {
                try {
                    mDataSendThread.interrupt();
                    mDataSendThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mDataSendThread = new Thread(() -> {
                while (isDataSendRunning()) {
                    if (isConnected()) {
                        byte[] data = mDataSendQueue.poll();
                        if (data != null && data.length > 0) {
                            try {
                                if ((Controller != null) && Controller.sendData(data)) {
                                    Logger.print("SkComm.Send", data);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Sleeps 20 ms after every pass, sent or not, so at most about 50 frames
                        // go out per second.
                        SystemClock.sleep(20L);
                    } else {
                        close();
                        break;
                    }
                }
            });
            mDataSendThread.setName("SkCommSend");
            mDataSendThread.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * When already connected it returns true without restarting the threads. Otherwise both
     * threads start only after the controller connects.
     */
    public static boolean connect(String host) {
        if (Controller == null) {
            return false;
        } else {
            if (Controller.isConnected()) {
                return true;
            } else {
                if (Controller.connect(host)) {
                    startDataRead();
                    startDataSend();
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Only queues the frame, so true means accepted, not sent, and the frame is dropped if close
     * runs before the sender thread takes it.
     */
    public static boolean sendData(byte[] data) {
        if (mDataSendQueue == null) {
            return false;
        }
        mDataSendQueue.add(data);
        return true;
    }

    /**
     * Returns 0xFFFF when no byte is waiting, a value no data byte can take, since data maps to
     * 0..255; byte -2 gives -2 + 256 = 254.
     */
    public static char getByte() {
        if (mDataReadQueue.isEmpty()) {
            return 0xFFFF;
        } else {
            Byte value = mDataReadQueue.poll();
            if (value == null) {
                return 0xFFFF;
            }
            int b = value;
            return (b < 0) ? (char) (b + 256) : (char) b;
        }
    }

    /**
     * Spins on the queue without sleeping until length bytes are copied or timeout milliseconds
     * pass, and returns the count copied, anywhere from 0 to length.
     */
    public static final int getBytes(byte[] buffer, int length, int timeout) {
        int byteCount = 0;
        long current = System.currentTimeMillis();
        while (System.currentTimeMillis() - current < timeout) {
            if (byteCount >= length) {
                break;
            }
            if (mDataReadQueue.isEmpty()) {
                continue;
            }
            Byte item = mDataReadQueue.poll();
            if(item == null) {
                continue;
            }
            buffer[byteCount] = item;
            if(buffer[byteCount] < 0) {
                buffer[byteCount] += 256;
            }
            byteCount++;
        }
        return byteCount;
    }

    public static boolean isConnected() {
        if (Controller == null) {
            return false;
        } else {
            return Controller.isConnected();
        }
    }

    /**
     * Clears both flags before interrupting so each woken thread ends its loop; unsent frames and
     * unread bytes are discarded. Returns false only when no controller is set.
     */
    public static boolean close() {
        if (isDataReadRunning()) {
            setDataReadRunning(false);
        }
        try {
            if (mDataReadThread != null) {
                mDataReadThread.interrupt();
                mDataReadThread = null;
            }
            mDataReadQueue.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isDataSendRunning()) {
            setDataSendRunning(false);
        }
        try {
            if (mDataSendThread != null) {
                mDataSendThread.interrupt();
                mDataSendThread = null;
            }
            mDataSendQueue.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Controller != null) {
            return Controller.close();
        } else {
            return false;
        }
    }

    private static boolean isDataReadRunning() {
        return isDataReadRunning != null && isDataReadRunning.get();
    }

    private static void setDataReadRunning(boolean isRunning) {
        if (isDataReadRunning != null) {
            isDataReadRunning.set(isRunning);
        } else {
            isDataReadRunning = new AtomicBoolean(isRunning);
        }
    }

    private static boolean isDataSendRunning() {
        return isDataSendRunning != null && isDataSendRunning.get();
    }

    private static void setDataSendRunning(boolean isRunning) {
        if (isDataSendRunning != null) {
            isDataSendRunning.set(isRunning);
        } else {
            isDataSendRunning = new AtomicBoolean(isRunning);
        }
    }

}
