/*
 * Wraps the device's default Bluetooth adapter. It turns the adapter on when it is off, and finds
 * an already paired device by exact name. The last match is cached so getBluetoothDevice can
 * return it without searching again.
 */
package com.ralmezo.platform.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.CollectionUtils;
import com.d.after_sales.tools.helper.Logger;

import java.util.Set;

/**
 * the bluetooth controller
 */
public class BluetoothController {

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;//蓝牙适配器
    private BluetoothDevice mBluetoothDevice;

    public BluetoothController(Context context) {
        mContext = context;
        // getDefaultAdapter returns null on hardware without Bluetooth; enableBluetooth guards
        // against that.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 打开蓝牙
     * 在手机中使用蓝牙功能前，必须要先打开蓝牙
     */
    public void enableBluetooth() {
        if (null != mBluetoothAdapter && !mBluetoothAdapter.isEnabled()) {
            // enable() only starts switching the adapter on and returns before the state changes,
            // so the adapter may still be off right after this call.
            mBluetoothAdapter.enable();//开启蓝牙
        }
    }

    /**
     * 查找已经绑定（已经配对）的蓝牙设备
     * （BluetoothAdapter.getBondedDevices() ：获取已经绑定的蓝牙设备）
     *
     * @param deviceName 设备名称
     * @return BluetoothDevice
     */
    public BluetoothDevice findBondedDevice(String deviceName) {
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        if (!CollectionUtils.isEmpty(bondedDevices)) {
            for (BluetoothDevice device : bondedDevices) {
                Logger.ee("BTDevice: " + device.getName() + "|" + device.getAddress());
                // TextUtils.equals counts two nulls as equal, so a null deviceName matches a
                // paired device whose name is null; the first match in set order wins.
                if (TextUtils.equals(deviceName, device.getName())) {
                    mBluetoothDevice = device;
                    return mBluetoothDevice;
                }
            }
        }
        // The cached device is left as it was, so getBluetoothDevice can still return a match from
        // an earlier search.
        return null;
    }

    /**
     * 获取配对的设备
     *
     * @return BluetoothDevice
     */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }
}
