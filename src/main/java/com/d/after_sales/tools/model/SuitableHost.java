/*
 * Carries the single host that the region request answers with.
 */
package com.d.after_sales.tools.model;

import java.io.Serializable;

/**
 * 区域接口应答：可访问的服务器地址
 */
public class SuitableHost implements Serializable {
    public String suitableHost;
}
