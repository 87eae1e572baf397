// Stand-in for the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries from the in-memory store, copying each result row into a flat object whose type
 * is named after the entity.
 */
public class QueryServiceHelper {

    /** 平铺的行，属性名为列名；行类型名为实体编码 */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet data = MemoryStore.query(entityName, selectFields, filters);
        String[] fields = data.getRowMeta().getFieldNames();
        DynamicObjectType rowType = new DynamicObjectType(entityName, null, null);
        for (String field : fields) {
            rowType.addProperty(new DynamicProperty(field, "any", null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Row row : data) {
            DynamicObject object = new DynamicObject(rowType);
            for (String field : fields) {
                object.set(field, row.get(field));
            }
            rows.add(object);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * This stub ignores algoKey and orderBys, so the rows are not sorted as the platform sorts
     * them by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return MemoryStore.query(entityName, selectFields, filters);
    }

    /**
     * orderBys is ignored here as well.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limitCount) {
        return MemoryStore.primaryKeys(entityName, filters, limitCount);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.primaryKeys(entityName, filters, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pkValue) {
        return MemoryStore.find(entityName, pkValue) != null;
    }
}
