/*
 * Holds the server host and access token shared across the app, and derives the region host, the
 * request URL and the device serial from system settings and properties. RetrofitHelper reads
 * BASE_HOST when it builds its service, so after BASE_HOST changes, RetrofitHelper.reset must run
 * before new requests use the new host.
 */
package com.d.after_sales.tools.model;

import android.os.Build;
import android.text.TextUtils;

import com.d.after_sales.tools.helper.SystemProperties;
import com.d.after_sales.tools.helper.SystemSettings;

/**
 * 常量：服务器地址、访问令牌及本机信息
 */
public class Constant {

    /**
     * 服务器地址的系统设置（主、备），未设置时使用默认地址
     */
    public static final String SETTING_HOST = "xtool_ast_host";
    public static final String SETTING_SECOND_HOST = "xtool_ast_host_2";
    private static final String DEFAULT_HOST = "aftersales.example.com";
    private static final String DEFAULT_SECOND_HOST = "aftersales2.example.com";

    /**
     * 当前使用的服务器地址，登录时由区域接口的应答更新
     */
    public static String BASE_HOST = getSuitableHost(true);

    /**
     * 登录后获得的访问令牌，作为请求头access_token发送
     */
    public static String ACCESS_TOKEN_VALUE;

    /**
     * 获取查询区域的服务器地址
     *
     * @param isFirstTime true：主地址，false：备用地址
     */
    public static String getSuitableHost(boolean isFirstTime) {
        String host = SystemSettings.getString(isFirstTime ? SETTING_HOST : SETTING_SECOND_HOST);
        if (TextUtils.isEmpty(host)) {
            return isFirstTime ? DEFAULT_HOST : DEFAULT_SECOND_HOST;
        }
        return host;
    }

    /**
     * 服务器地址对应的URL：本机地址用http，其他用https
     */
    public static String getUrl(String host) {
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host;
        }
        boolean isLocal = host.startsWith("127.") || host.startsWith("localhost");
        return (isLocal ? "http://" : "https://") + host;
    }

    /**
     * 本机序列号，写入VCI
     */
    public static String getDeviceSerialNo() {
        // Uses the ro.serialno property and falls back to Build.SERIAL when the reflective read
        // fails.
        return SystemProperties.getString("ro.serialno", Build.SERIAL);
    }

    /**
     * 本机硬件ID
     */
    public static String getHardwareID() {
        return getDeviceSerialNo();
    }
}
