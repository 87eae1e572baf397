// Stand-in for the host platform: loading and creating data objects through the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** 按条件加载，只加载所列属性（及 id）；没有时为空数组 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.load(entityName, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    /** 按主键加载完整对象，不存在的主键跳过 */
    public static DynamicObject[] load(Object[] pkValues, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkValues) {
            DynamicObject object = MemoryStore.find(type.getName(), pk);
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> result = MemoryStore.load(entityName, selectProperties, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(Object pkValue, String entityName) {
        return MemoryStore.find(entityName, pkValue);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 加载对象（含分录行、多选基础资料行）中已设置主键的引用；对象可未保存 */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object object : dataEntities) {
            DynamicObject data = (DynamicObject) object;
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof BasedataProp) {
                    data.get(p.getName());
                } else if (((DynamicProperty) p).getItemType() != null) {
                    loadRefence(data.getDynamicObjectCollection(p.getName()).toArray(), null);
                }
            }
        }
    }
}
