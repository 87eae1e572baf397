/*
 * Reads typed values from platform DynamicObject records and writes reference ids into them. Most
 * readers go through getValue, which absorbs a null record, and then convert with CommonUtils or
 * BigDecimalUtil. An absent value therefore becomes a default rather than an exception. A
 * reference field may hold either a loaded DynamicObject or a bare id, and the pk readers accept
 * both.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象取值工具类
 *
 * Every read is null-safe: a null object or value gives 0, "", false, ZERO or null.
 */
public class DynamicObjectUtils {
    /**
     * 获取对象主键，空对象返回0
     */
    public static long getPkValue(DynamicObject obj) {
        // The pk goes through stringToLong, so a text primary key that is not a number gives 0;
        // getStrPkValue serves such keys.
        return obj == null ? 0L : CommonUtils.stringToLong(obj.getPkValue());
    }

    /**
     * 获取基础资料字段的主键，未设置返回0
     */
    public static long getPkValue(DynamicObject obj, String key) {
        Object value = getValue(obj, key);
        // Example: a loaded reference with pk 100 gives 100, a raw value 100 gives 100, and an
        // empty field gives 0.
        return value instanceof DynamicObject ? getPkValue((DynamicObject) value) : CommonUtils.stringToLong(value);
    }

    /**
     * 获取文本主键基础资料字段的主键，未设置返回空字符串
     */
    public static String getStrPkValue(DynamicObject obj, String key) {
        Object value = getValue(obj, key);
        // Numeric and text keys alike come back as text, and a BigDecimal key prints without an
        // exponent.
        return CommonUtils.convertObjectToString(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                : value);
    }

    /**
     * 只设置基础资料字段的主键，不加载引用对象
     */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long pkValue) {
        // Unlike the readers, this method needs a non-null obj.
        obj.set(key + "_id", pkValue);
    }

    /**
     * 获取多选基础资料的主键列表
     */
    public static List<Object> getBaseDataIds(DynamicObjectCollection collection) {
        List<Object> ids = new ArrayList<>();
        if (collection == null) {
            return ids;
        }
        for (DynamicObject row : collection) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            // A row whose base data is not loaded still carries the raw id under fbasedataid_id,
            // so the id is read from there.
            Object id = baseData != null ? baseData.getPkValue() : row.get("fbasedataid_id");
            // Rows with neither value are skipped, so the list may be shorter than the collection.
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] objs) {
        // Arrays.asList is fixed-size, so its result is copied into an ArrayList that callers can
        // add to; the elements themselves are shared, not copied.
        return objs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objs));
    }

    /**
     * 获取字符串，空值返回空字符串
     */
    public static String getString(DynamicObject obj, String key) {
        String value = obj == null ? null : obj.getString(key);
        return value == null ? "" : value;
    }

    public static long getLong(DynamicObject obj, String key) {
        // Delegates to getPkValue, so a reference field gives its pk and a plain numeric field
        // gives its value.
        return getPkValue(obj, key);
    }

    public static int getInt(DynamicObject obj, String key) {
        // The cast keeps the low 32 bits, so values outside int range wrap.
        return (int) getLong(obj, key);
    }

    /**
     * 获取布尔值，接受 Boolean、"1"、"true"，空值返回false
     */
    public static boolean getBoolean(DynamicObject obj, String key) {
        Object value = getValue(obj, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // "1", "true" and "TRUE" give true, as does an Integer 1 through its text; "yes" and "0"
        // give false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * 获取数值，空值返回0
     */
    public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
        // Null or non-numeric values give ZERO, never null.
        return BigDecimalUtil.toBigDecimal(getValue(obj, key));
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        Object value = getValue(obj, key);
        // A value of another type, such as a bare id, gives null rather than a ClassCastException.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
        Object value = getValue(obj, key);
        // A value that is not a collection gives null, so callers check for null before iterating.
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    private static Object getValue(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }
}
