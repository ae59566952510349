/*
 * Generic response envelope with a code, a message and a payload; a code of zero means success.
 */
package com.d.after_sales.tools.net;

import java.io.Serializable;

/**
 * 网络请求响应基类
 * @param <T>
 */
public class BaseResponse<T> implements Serializable {
    public int code;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return code == 0;
    }
}
