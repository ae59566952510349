/*
 * Reads an Android system property through reflection on the hidden system properties class. When
 * the class or its get method can't be reached, it falls back to the caller's default.
 */
package com.d.after_sales.tools.helper;

import java.lang.reflect.Method;

/**
 * 读取Android系统属性（android.os.SystemProperties为隐藏类，通过反射调用）
 */
public class SystemProperties {

    /**
     * 读取系统属性
     *
     * @param key 属性名
     * @param def 属性不存在或无法读取时的默认值
     * @return 属性值
     */
    public static String getString(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            // Any exception from the reflection is logged with the key and answered with def, so
            // callers get the default instead of an exception.
            Logger.ee("SystemProperties.get %s: %s", key, e.getMessage());
            return def;
        }
    }
}
