/*
 * Finds the ESP32-S3 among attached USB devices, optionally activating the chip and polling for up
 * to 5 seconds when it is absent. It then waits for USB permission and opens a new
 * USBCommunication. That connection is bound to a single Esp32S3ChipCmd, which getEsp32S3ChipCmd
 * returns; it stays null until an open gets past the permission check. Separately, the class polls
 * the system's networks for an interface named NetworkHelper.ESP0. Every wait here sleeps the
 * calling thread.
 */
package com.ralmezo.platform.esp32s3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.MapUtils;
import com.d.after_sales.tools.helper.ChipController;
import com.d.after_sales.tools.helper.DeviceHelper;
import com.d.after_sales.tools.helper.Logger;
import com.ralmezo.platform.network.NetworkHelper;
import com.ralmezo.platform.usb.USBCommunication;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Esp32s3控制器
 */
public class Esp32S3Controller {
    private final static String TAG = "ESP32S3";
    private Context mContext;
    private USBCommunication mUsbComm;
    private Esp32S3ChipCmd mEsp32S3ChipCmd;

    public Esp32S3Controller(Context context) {
        mContext = context;
    }

    public Esp32S3ChipCmd getEsp32S3ChipCmd() {
        return mEsp32S3ChipCmd;
    }

    /**
     * 打开ESP32S3的USB设备，并且申请USB权限
     * （USB权限申请，是在{@link Esp32S3Controller#findEsp32S3UsbDevice()}找到设备后）
     *
     * @param isActivateChipIfFail 未找到设备时是否先激活芯片
     * @return 返回打开是否成功
     */
    public boolean openEsp32S3UsbDevice(boolean isActivateChipIfFail) {
        UsbDevice usbDevice = findEsp32S3UsbDevice();
        if (null == usbDevice) {
            if (isActivateChipIfFail) {
                ChipController.activateESP32S3Chip();
            }
            usbDevice = findEsp32S3UsbDevice4Timeout(5 * 1000);
        }
        if (null == usbDevice) {
            Logger.ee("%s device not found...", TAG);
            return false;
        }
        if (!isUsbPermissionGranted(usbDevice)) {
            Logger.ee("%s device request permission fail...", TAG);
            return false;
        }
        // An open previous connection is closed before it is replaced.
        if (null != mUsbComm && mUsbComm.isOpen()) {
            Logger.dd("%s device usb comm exists, do recycling...", TAG);
            mUsbComm.close();
            mUsbComm = null;
        }
        mUsbComm = new USBCommunication(mContext);
        mUsbComm.openDevice(usbDevice);
        // The existing Esp32S3ChipCmd is reused so callers already holding it see the new
        // connection.
        if (null == mEsp32S3ChipCmd) {
            mEsp32S3ChipCmd = new Esp32S3ChipCmd(mUsbComm);
        } else {
            mEsp32S3ChipCmd.setUsbComm(mUsbComm);
        }
        return true;
    }

    /**
     * 检查USB权限，未授权时申请权限并等待授权结果
     *
     * @param usbDevice USB_DEVICE
     * @return 是否已获得USB权限
     */
    private boolean isUsbPermissionGranted(UsbDevice usbDevice) {
        if (null == usbDevice) {
            Logger.ee("%s.IsUsbPermissionGranted, parameter is null...", TAG);
            return false;
        }
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        boolean isPermissionGranted = usbManager.hasPermission(usbDevice);
        if (!isPermissionGranted) {
            // The broadcast's result is not read here; permission is learned only by polling
            // hasPermission below.
            PendingIntent permissionIntent =
                    PendingIntent.getBroadcast(mContext, 0, new Intent("com.diagnosis.usb.USB_PERMISSION"),
                            PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(usbDevice, permissionIntent);
            Logger.vv("%s device request permission...", TAG);
        }
        int times = 1;
        // At most three checks, 500 ms apart (times 1, 2, 3), so a pending request waits about 1.5
        // seconds before giving up.
        while (!isPermissionGranted && times < 4) {
            SystemClock.sleep(500);
            isPermissionGranted = usbManager.hasPermission(usbDevice);
            Logger.vv("%s device request permission %d times...%s", TAG, times,
                    String.valueOf(isPermissionGranted));
            times++;
        }
        return isPermissionGranted;
    }

    private UsbDevice findEsp32S3UsbDevice4Timeout(long timeout) {
        UsbDevice device = null;
        long startTime = System.currentTimeMillis();
        // Polls every 100 ms until a device appears or the timeout passes; it returns null on
        // timeout.
        while (System.currentTimeMillis() - startTime < timeout) {
            device = findEsp32S3UsbDevice();
            if (null != device) {
                break;
            }
            SystemClock.sleep(100);
        }
        return device;
    }

    /**
     * 查找ESP32S3的USB设备
     *
     * @return 找到的USB设备，未找到返回null
     */
    private UsbDevice findEsp32S3UsbDevice() {
        if (null == mContext) {
            Logger.ee("%s.FindEsp32S3UsbDevice context is null", TAG);
            return null;
        }
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        //已连接的USB设备列表
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!MapUtils.isEmpty(deviceList)) {
            Iterator<String> iter = deviceList.keySet().iterator();
            while (iter.hasNext()) {
                String deviceName = iter.next();
                UsbDevice deviceTemp = deviceList.get(deviceName);
                // The first match in the map's iteration order is returned, so only one ESP32-S3
                // is ever used.
                if (null != deviceTemp && DeviceHelper.isEsp32S3UsbDevice(deviceTemp)) {
                    Logger.dd("%s device find...", TAG);
                    return deviceTemp;
                }
            }
        }
        Logger.vv("%s device not found...", TAG);
        return null;
    }

    public boolean isEsp32S3NetworkAvailable4Timeout(long timeout) {
        long startTime = System.currentTimeMillis();
        // A timeout of zero or less returns false without checking even once.
        while (System.currentTimeMillis() - startTime < timeout) {
            if (isEsp32S3NetworkAvailable()) {
                return true;
            }
            SystemClock.sleep(100);
        }
        return false;
    }

    /**
     * 查找网络中是否包含esp0 interface
     *
     * @return true:存在esp0网络 false:不存在
     */
    private boolean isEsp32S3NetworkAvailable() {
        if (null == mContext) {
            Logger.ee("%s.IsEsp32S3NetworkEnable context is null", TAG);
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();

        if (null != networks && networks.length > 0) {
            for (Network network : networks) {
                LinkProperties properties = connectivityManager.getLinkProperties(network);
                // The interface name must equal NetworkHelper.ESP0 exactly; networks without link
                // properties are skipped.
                if (null != properties && !TextUtils.isEmpty(properties.getInterfaceName())
                        && properties.getInterfaceName().equals(NetworkHelper.ESP0)) {
                    Logger.dd("%s network is available.", TAG);
                    return true;
                }
            }
        }
        Logger.vv("%s network is unavailable.", TAG);
        return false;
    }
}
