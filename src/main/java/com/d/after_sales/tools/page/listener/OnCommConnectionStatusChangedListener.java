/*
 * Callback for a link's status: a connected flag plus a detail string.
 */
package com.d.after_sales.tools.page.listener;

/**
 * 描述：Wi-Fi与蓝牙的连接状态监听器
 */
public interface OnCommConnectionStatusChangedListener {
    void onCommConnectionStatusChanged(boolean isConnected, String detailValue);
}
