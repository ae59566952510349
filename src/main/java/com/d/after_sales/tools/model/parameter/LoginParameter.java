/*
 * User name and hashed password, sent as the login request body.
 */
package com.d.after_sales.tools.model.parameter;

import java.io.Serializable;

/**
 * 登录参数，password为MD5
 */
public class LoginParameter implements Serializable {
    public String username;
    public String password;
}
