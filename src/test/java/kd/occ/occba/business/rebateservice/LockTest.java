/*
 * Checks the Lock wrapper over DLock. Competing attempts run on a common-pool thread through
 * supplyAsync, and the test blocks for their result. The fixed key "lock-test" is shared by all
 * steps, so each step has to release the key before the next one can succeed.
 */
package kd.occ.occba.business.rebateservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kd.bos.dlock.DLock;

import org.junit.jupiter.api.Test;

class LockTest {

    /** tryLock fails while another thread holds the key; unlockAll and close release every acquisition */
    @Test
    void tryLockAndRelease() throws Exception {
        DLock other = DLock.create("lock-test");
        // tryLock(0) asks for the key without waiting.
        other.tryLock(0);
        assertFalse(inOtherThread(() -> new Lock().tryLock("lock-test")));
        other.unlock();
        assertTrue(inOtherThread(() -> {
            Lock lock = new Lock();
            boolean locked = lock.tryLock("lock-test");
            lock.unlockAll();
            return locked;
        }));

        Lock lock = new Lock();
        // Taking the same key twice on one Lock succeeds both times.
        assertTrue(lock.tryLock("lock-test") && lock.tryLock("lock-test"));
        assertFalse(freeElsewhere("lock-test"));
        // A single close releases both acquisitions, which the next line proves from another
        // thread.
        lock.close();
        assertTrue(freeElsewhere("lock-test"));
    }

    /** whether another thread can take the key at once (it gives it back) */
    static boolean freeElsewhere(String key) throws Exception {
        // Succeeds only if nobody else holds the key. Unlock is called afterwards so the probe
        // leaves the key as it found it.
        return inOtherThread(() -> {
            DLock lock = DLock.create(key);
            boolean locked = lock.tryLock(0);
            lock.unlock();
            return locked;
        });
    }

    private static boolean inOtherThread(Supplier<Boolean> action) throws Exception {
        return CompletableFuture.supplyAsync(action).get();
    }
}
