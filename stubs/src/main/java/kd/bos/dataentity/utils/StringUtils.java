// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** 如 join({a,b,c}, ",") 为 "a,b,c" */
    public static String join(Object[] array, String separator) {
        return org.apache.commons.lang.StringUtils.join(array, separator);
    }

    /** 按 separatorChars 中的字符拆分（不是正则），去掉空段 */
    public static String[] split(String s, String separatorChars) {
        return org.apache.commons.lang.StringUtils.split(s, separatorChars);
    }
}
