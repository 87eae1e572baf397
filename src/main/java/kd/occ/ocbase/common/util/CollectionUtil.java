/*
 * Offers a null-or-empty test for collections, with the same result as
 * CommonUtils.isNull(Collection).
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

/**
 * 集合工具类
 */
public class CollectionUtil {
    /**
     * 集合为空或无元素
     */
    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
