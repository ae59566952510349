package com.ralmezo.platform;

import android.content.Context;

import java.util.HashMap;

/**
 * 安全启动
 */
public class XTSecureBoot {

    static {
        // 安全启动动态库
        System.loadLibrary("XTSecureBoot");
    }

    // 读取盒子SN号
    public static native HashMap<String ,String> readBoxSerialNo();

    // 设置Context
    public static native void setContext(Context context);

    // 设置设备描述符
    public static native void setDeviceDescriptor(String descriptor);

    // 安全烧录序列号
    public static native int secureWrSnDoRequest(String serialNo, String request);

    // 安全烧录序列号上报结果
    public static native HashMap<String ,String> secureWrSnGetReport();

    // 销毁
    public static native void destroy();

}
