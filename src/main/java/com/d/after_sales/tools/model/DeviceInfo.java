/*
 * Collects this device's serial and model, which are filled in at construction, together with the
 * VCI's chip, serial, firmware and boot details and the parameter sent to report a matching
 * result.
 */
package com.d.after_sales.tools.model;

import com.d.after_sales.tools.helper.DeviceHelper;
import com.d.after_sales.tools.model.parameter.ReportVciMatchingResultParameter;

/**
 * 本机与VCI的信息
 */
public class DeviceInfo {
    public String chipType;
    public String deviceSerialNo = Constant.getDeviceSerialNo();
    public String deviceType = DeviceHelper.getXToolModel();
    public String vciSerialNo;
    public String vciFirmwareType;
    public String vciBootVersion;
    public ReportVciMatchingResultParameter reportParameter;
}
