// Stand-in for the host platform: process-wide locks by key, reentrant for the thread that holds them.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/** The lock table is keyed by the lock key, so any instance with the same key can release it. */
public class DLock {

    /** key -> {holding thread, hold count} */
    private static final Map<String, Object[]> HELD = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** description 只是显示文本，不参与加锁 */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    public void fastMode() {
    }

    public void lock() {
        tryLock(Long.MAX_VALUE);
    }

    /** 等待至多 waitMillis 毫秒，超时返回 false */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + Math.min(waitMillis, Long.MAX_VALUE / 2);
        synchronized (HELD) {
            Object[] holder = HELD.get(key);
            while (holder != null && holder[0] != Thread.currentThread()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                holder = HELD.get(key);
            }
            if (holder == null) {
                HELD.put(key, new Object[]{Thread.currentThread(), 1});
            } else {
                holder[1] = (Integer) holder[1] + 1;
            }
            return true;
        }
    }

    /** 释放一次本线程持有的该键；未持有时不做任何事 */
    public void unlock() {
        synchronized (HELD) {
            Object[] holder = HELD.get(key);
            if (holder != null && holder[0] == Thread.currentThread()) {
                holder[1] = (Integer) holder[1] - 1;
                if ((Integer) holder[1] == 0) {
                    HELD.remove(key);
                    HELD.notifyAll();
                }
            }
        }
    }
}
