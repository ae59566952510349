/*
 * Tracks one resource download: its source, local destination, byte counts, speed, percentage
 * progress and state.
 */
package com.d.after_sales.tools.model;

/**
 * 资源下载信息
 */
public class DownloadInfo {
    public String resCode;
    public String downloadUrl;
    public String resName;
    public String localPath;
    public long total;
    public long current;
    public long speed;
    public int progress;
    /**
     * 0：下载中，1：完成，-1：失败
     */
    public int status;
}
