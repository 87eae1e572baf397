// Stand-in for the host platform: saving data objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    /** 新增或更新；新主键写回传入的对象，返回同一数组 */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }

    /** 更新（与 save 相同）：只写入对象已加载的属性 */
    public static void update(DynamicObject... dataEntities) {
        MemoryStore.save(dataEntities);
    }
}
