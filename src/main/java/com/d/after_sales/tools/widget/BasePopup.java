/*
 * Common base for the app's popups, built on the BasePopupWindow library.
 */
package com.d.after_sales.tools.widget;

import android.content.Context;

import razerdp.basepopup.BasePopupWindow;

/**
 * 弹出框基类
 */
public class BasePopup extends BasePopupWindow {

    public BasePopup(Context context) {
        super(context);
    }
}
