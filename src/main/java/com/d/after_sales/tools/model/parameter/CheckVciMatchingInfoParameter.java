/*
 * Request body that carries only the serial number of the part being checked.
 */
package com.d.after_sales.tools.model.parameter;

import java.io.Serializable;

/**
 * 匹配检查参数
 */
public class CheckVciMatchingInfoParameter implements Serializable {
    public String serialNo;

    public CheckVciMatchingInfoParameter(String serialNo) {
        this.serialNo = serialNo;
    }
}
