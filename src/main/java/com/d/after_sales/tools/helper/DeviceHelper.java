/*
 * Answers hardware questions for the other helpers: the board model, read from a system property
 * and cached; whether the VCI is integrated, read from a system setting on every call; and whether
 * a USB device matches fixed ESP32-S3 identifiers. It also holds the sysfs control paths and the
 * "0"/"1" values that ChipController writes to them.
 */
package com.d.after_sales.tools.helper;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 获取内部设备型号等信息。
 */
public class DeviceHelper {

    public static final String INTEGRATED_VCI_CONTROLLER = "/sys/devices/platform/langren_vci_gpio/vci_rst";

    public static final String ESP32_MODULE_CONTROLLER_PAD01 = "/sys/devices/platform/langren_vci_gpio/esp32_power_en";

    public static final String ESP32_HUB_CONTROLLER_PAD01 = "/sys/devices/platform/langren_vci_gpio/hub_rst";

    public static final String ESP32_MODULE_CONTROLLER_PAD02 = "/sys/devices/platform/soc/soc:langren_vci_gpio/esp32_power_en";

    public static final String ZERO = "0";
    public static final String ONE = "1";

    private static final int ESP32S3_USB_VENDOR_ID = 12346;
    private static final int ESP32S3_USB_PRODUCT_ID = 16402;
    private static final int ESP32S3_USB_SUBCLASS = 2;

    private static final String PAD01 = "PAD01";
    private static final String PAD02 = "PAD02";

    /**
     * Boxed so null means not yet checked; the first isPAD01 or isPAD02 call caches its answer for
     * the life of the process, so later property changes are not seen.
     */
    private static Boolean isPAD01;
    private static Boolean isPAD02;

    /**
     * 获取板型号
     */
    public static String getXToolModel() {
        return SystemProperties.getString("ro.system.xtool.model", "");
    }

    public static boolean isPAD02() {
        if (isPAD02 == null) {
            isPAD02 = TextUtils.equals(PAD02, getXToolModel());
        }
        return isPAD02 != null && isPAD02;
    }


    public static boolean isPAD01() {
        if (isPAD01 == null) {
            isPAD01 = TextUtils.equals(PAD01, getXToolModel());
        }
        return isPAD01 != null && isPAD01;
    }

    /**
     * 判断是否集成vci芯片
     * @param context
     * @return true:整合vci，false:不整合vci
     */
    public static boolean isVCIIntegrated(Context context) {
        // Case-sensitive substring test: "A,VCI,B" gives true, while "vci" or a missing setting
        // gives false.
        String characters = Settings.System.getString(context.getContentResolver(), "xtool_characters");
        if (TextUtils.isEmpty(characters)) {
            return false;
        }
        return characters.indexOf("VCI") > -1;
    }

    /**
     * Vendor id, product id and device subclass must all match; a null device gives false.
     */
    public static boolean isEsp32S3UsbDevice(UsbDevice usbDevice) {
        return usbDevice != null && usbDevice.getVendorId() == ESP32S3_USB_VENDOR_ID
            && usbDevice.getProductId() == ESP32S3_USB_PRODUCT_ID && usbDevice.getDeviceSubclass() == ESP32S3_USB_SUBCLASS;
    }
}
