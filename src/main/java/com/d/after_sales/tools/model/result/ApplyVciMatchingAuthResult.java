/*
 * The server's answer to a matching authorisation: a key and a report id.
 */
package com.d.after_sales.tools.model.result;

import java.io.Serializable;

/**
 * 匹配授权结果
 */
public class ApplyVciMatchingAuthResult implements Serializable {
    public String key;
    public String reportId;
}
