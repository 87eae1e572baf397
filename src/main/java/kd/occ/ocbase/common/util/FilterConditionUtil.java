/*
 * Turns a filter condition saved as JSON into a QFilter for querying the given form's entity,
 * using the platform's FilterBuilder.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * 过滤条件工具类
 */
public class FilterConditionUtil {
    /**
     * 将保存的过滤条件转换为QFilter
     *
     * @param formId       单据标识
     * @param filterString 过滤条件字符串
     * @return QFilter，无条件时返回null
     */
    public static QFilter translateInfoSqlFilter(String formId, String filterString) {
        // Blank text means no condition, so callers must handle a null result before combining it
        // with other filters.
        if (StringUtils.isBlank(filterString)) {
            return null;
        }
        CRCondition condition = SerializationUtils.fromJsonString(filterString, CRCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(formId),
                condition.getFilterCondition());
        fb.setUserService(new UserService());
        fb.buildFilter(false);
        return fb.getQFilter();
    }
}
