// Stand-in for the host platform: batches of new ids from the store's id sequence.
package kd.bos.servicehelper;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }
}
