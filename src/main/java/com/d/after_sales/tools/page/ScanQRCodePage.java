package com.d.after_sales.tools.page;

import com.king.zxing.CaptureActivity;

/**
 * 扫描二维码，结果以CameraScan.SCAN_RESULT返回（RESULT_OK）
 */
public class ScanQRCodePage extends CaptureActivity {
}
