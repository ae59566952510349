/*
 * Describes a replacement part and decides, from its wireless mode and chip type, whether the app
 * has a matching screen for it.
 */
package com.d.after_sales.tools.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 替换部件信息
 */
public class ReplacementPartInfo implements Serializable {
    public String serialNo;
    /**
     * ""：一体式VCI，"WIFI" / "BT"：分体式VCI
     */
    public String wirelessMode;
    /**
     * "GD" / "NXP"
     */
    public String chipType;
    public String vciType;

    /**
     * 是否有对应的配接页面
     */
    public boolean isSupported() {
        // A null or empty wireless mode marks an integrated VCI, which is judged by chip type. A
        // split VCI is judged only by its mode, so a "BT" part is supported whatever its chip
        // type.
        if (TextUtils.isEmpty(wirelessMode)) {
            return TextUtils.equals(chipType, "GD") || TextUtils.equals(chipType, "NXP");
        }
        return TextUtils.equals(wirelessMode, "WIFI") || TextUtils.equals(wirelessMode, "BT");
    }
}
