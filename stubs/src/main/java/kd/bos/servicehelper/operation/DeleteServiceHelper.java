// Stand-in for the host platform: deleting data objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        MemoryStore.delete(entityName, filters);
    }
}
