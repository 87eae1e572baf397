/*
 * Holds shared BigDecimal constants; ONEHUNDRED serves as a full percentage rate.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 数值常量
 */
public class BigDecimalConstants {
    public static final BigDecimal ONEHUNDRED = BigDecimal.valueOf(100);
}
