/*
 * Provides null-or-empty tests for arrays, collections, maps and strings, plus lenient conversions
 * to long and to String. The Object overload picks the matching test by runtime type, so a value
 * held as Object still gets the right check.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具类
 */
public class CommonUtils {
    public static boolean isNull(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNull(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNull(String str) {
        // Blank counts as empty, so a string of only spaces is treated as null here.
        return StringUtils.isBlank(str);
    }

    /**
     * 对象为空：null、空白字符串、空数组、空集合或空Map
     */
    public static boolean isNull(Object obj) {
        // Types outside these four, such as int[], are checked only for null, so an empty int[]
        // does not count as empty.
        if (obj instanceof String) {
            return isNull((String) obj);
        } else if (obj instanceof Object[]) {
            return isNull((Object[]) obj);
        } else if (obj instanceof Collection) {
            return isNull((Collection<?>) obj);
        } else if (obj instanceof Map) {
            return isNull((Map<?, ?>) obj);
        }
        return obj == null;
    }

    /**
     * 转换为long，空值或非数字返回0
     */
    public static long stringToLong(Object obj) {
        if (obj instanceof Number) {
            // Fractions are cut off: 12.9 gives 12.
            return ((Number) obj).longValue();
        }
        try {
            // The text is trimmed first, so " 42 " gives 42, while "12.5" or "abc" land in the
            // catch and give 0.
            return obj == null ? 0L : Long.parseLong(obj.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 转换为字符串，null返回空字符串
     */
    public static String convertObjectToString(Object obj) {
        if (obj == null) {
            return "";
        }
        // toPlainString avoids exponent form: a BigDecimal of 1E+3 prints as 1000.
        return obj instanceof BigDecimal ? ((BigDecimal) obj).toPlainString() : String.valueOf(obj);
    }
}
