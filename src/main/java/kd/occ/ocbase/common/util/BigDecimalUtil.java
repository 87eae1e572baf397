/*
 * Wraps Convert.toBigDecimal so that null, blank or non-numeric input yields ZERO instead of null.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

/**
 * 数值工具类
 */
public class BigDecimalUtil {
    /**
     * 转换为BigDecimal，空值或非数字返回0
     */
    public static BigDecimal toBigDecimal(Object obj) {
        BigDecimal value = Convert.toBigDecimal(obj);
        return value == null ? BigDecimal.ZERO : value;
    }
}
