package com.d.after_sales.tools.model.result;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Android设备层登录结果类
 *
 */
public class LoginResult implements Serializable {
    /**
     * access_Token
     */
    @SerializedName("access_token")
    public String accessToken;
    /**
     * 用户角色权限列表
     */
    @SerializedName("res")
    public String[] permissions;
    /**
     * 过期时间
     */
    public long expire;
    /**
     * 当前用户id
     */
    public String id;
}
