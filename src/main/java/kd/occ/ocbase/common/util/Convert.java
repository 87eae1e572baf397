/*
 * Converts loosely typed values to Long, BigDecimal or Date, returning null instead of throwing
 * when the input is null, blank or unparsable. Each method passes through a value already of the
 * target type (any Number for toLong). Otherwise it parses the value's trimmed string form.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类型转换工具类，空值或无法转换时返回null
 */
public class Convert {
    /** Longer patterns first: SimpleDateFormat ignores text after a shorter match. */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd"};

    public static Long toLong(Object obj) {
        // Fractions are cut off: 7.8 gives 7.
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        String str = trimToNull(obj);
        try {
            // Long.valueOf rejects decimals, so "3.0" gives null.
            return str == null ? null : Long.valueOf(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static BigDecimal toBigDecimal(Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        String str = trimToNull(obj);
        try {
            // Scientific notation is accepted: "1e3" gives 1E+3.
            return str == null ? null : new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date toDate(Object obj) {
        if (obj instanceof Date) {
            return (Date) obj;
        }
        String str = trimToNull(obj);
        for (int i = 0; str != null && i < DATE_PATTERNS.length; i++) {
            // A fresh formatter is made per attempt because SimpleDateFormat keeps mutable parsing
            // state.
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them over.
            format.setLenient(false);
            try {
                return format.parse(str);
            } catch (ParseException e) {
                // the next pattern is tried
            }
        }
        return null;
    }

    private static String trimToNull(Object obj) {
        return obj == null ? null : StringUtils.trimToNull(obj.toString());
    }
}
