// Stand-in for the host platform: turns a FilterCondition into a QFilter (the AND of its rows).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final FilterCondition condition;

    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** 无条件行时为 1=1 */
    public void buildFilter(boolean ignoreInvalid) {
        filter = QFilter.of("1=1");
        if (condition != null) {
            condition.filterRow.forEach(row -> filter.and(row.fieldName, row.compareType, row.value));
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
