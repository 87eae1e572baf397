// Stand-in for the host platform: a transaction handle; closing it without commit() restores the store.
package kd.bos.db.tx;

import kd.bos.servicehelper.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = MemoryStore.snapshot();

    private boolean committed;

    private boolean rollback;

    TXHandle() {
    }

    public void commit() {
        committed = true;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback || !committed) {
            MemoryStore.restore(snapshot);
        }
    }
}
