/*
 * Body that reports a matching outcome: a report id, a status and a message.
 */
package com.d.after_sales.tools.model.parameter;

import java.io.Serializable;

/**
 * 匹配结果上报参数，status：1 成功
 */
public class ReportVciMatchingResultParameter implements Serializable {
    public String reportId;
    public int status;
    public String msg;
}
