// Stand-in for the host platform: the ORM entry point over the in-memory store.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** 第一个符合条件的完整对象，没有时返回 null */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> result = MemoryStore.load(entityName, null, filters);
        return result.isEmpty() ? null : result.get(0);
    }
}
