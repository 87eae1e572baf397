// Stand-in for the host platform: new ids from the store's id sequence.
package kd.bos.db;

import kd.bos.servicehelper.MemoryStore;

public class DB {

    public static long genLongId(String tableName) {
        return MemoryStore.nextId();
    }
}
