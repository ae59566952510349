/*
 * Request body for a matching authorisation: the original serial, a key id and the VCI's report.
 */
package com.d.after_sales.tools.model.parameter;

import java.io.Serializable;

/**
 * 申请匹配授权参数
 */
public class ApplyVciMatchingAuthParameter implements Serializable {
    public String originalSerialNo;
    public String keyId;
    /**
     * VCI的安全烧录报告
     */
    public String encryInfo;
}
