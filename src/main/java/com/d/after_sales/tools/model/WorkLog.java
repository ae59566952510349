/*
 * One log entry: its type, its text and the time the entry was created.
 */
package com.d.after_sales.tools.model;

import java.util.Date;

/**
 * 工作日志：0 信息，1 错误，2 提示
 */
public class WorkLog {
    public int logType;
    public String logText;
    public Date time = new Date();

    public WorkLog(int logType, String logText) {
        this.logType = logType;
        this.logText = logText;
    }
}
