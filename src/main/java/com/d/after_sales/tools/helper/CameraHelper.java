/*
 * Reports whether the device has any camera at all by asking the application instance's package
 * manager for the any-camera system feature.
 */
package com.d.after_sales.tools.helper;

import android.content.pm.PackageManager;

import com.d.after_sales.tools.XToolApplication;

/**
 * 相机相关
 */
public class CameraHelper {

    /**
     * 设备是否有相机
     */
    public static boolean hasCamera() {
        return XToolApplication.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
