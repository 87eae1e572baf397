/*
 * Wraps the platform's reentrant distributed lock, DLock, for fund-pool work and records each key
 * it acquires so the keys can be released together. lock blocks until it holds the key, while
 * tryLock makes a limited number of timed attempts and logs how long each stage takes. unLock
 * releases one key and drops it from the record, and unlockAll or close releases every recorded
 * key. Callers acquire keys through lock or tryLock and then call close when the work is done.
 */
package kd.occ.occba.business.rebateservice;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Lock {
    private static final Log logger = LogFactory.getLog(Lock.class);

    /**
     * This value is passed to DLock.tryLock on each attempt, so a failed tryLock waits up to
     * MAX_TRY_LOCK_NUM times this amount.
     */
    private static final long WAIT_TIME = 300L;

    private static final int MAX_TRY_LOCK_NUM = 10;

    /**
     * Keys are added only after a successful lock or tryLock, so a key locked twice appears twice
     * in this list.
     */
    private final List<String> successfulLockKeys = new LinkedList<>();
    
    public void lock(String lockKey) {
        DLock reentrantLock = DLock.createReentrant(lockKey);
        reentrantLock.fastMode();
        // The call blocks until the lock is held, so the key is recorded only once it is actually
        // owned.
        reentrantLock.lock();
        successfulLockKeys.add(lockKey);
    }


    /**
     * 尝试获取资金池分布式锁
     *
     * @param lockKey
     * @return 是否获取成功
     */
    public boolean tryLock(String lockKey) {
        long createReeLockStartTime = System.currentTimeMillis();
        logger.info("资金池分布式锁创建开始DLock.createReentrant Start：" + createReeLockStartTime + "({})", new Date(createReeLockStartTime));
        DLock reentrantLock = DLock.createReentrant(lockKey);
        reentrantLock.fastMode();
        logger.info("资金池分布式锁创建开始DLock.createReentrant(lockKey)：{ } ", lockKey);
        long createReeLockEndTime = System.currentTimeMillis();
        logger.info("资金池分布式锁创建开始DLock.createReentrant End：" + createReeLockEndTime + "({})", new Date(createReeLockEndTime));
        logger.info("资金池分布式锁创建开始DLock.createReentrant 耗时： {}  ms", (createReeLockEndTime - createReeLockStartTime));
        boolean getLockSuccess = false;
        logger.info("资金池尝试获取锁 reentrantLock.tryLock Start!");
        // The loop stops at the first success. If all ten attempts fail, the method returns false
        // and records nothing.
        for (int num = 0; num < MAX_TRY_LOCK_NUM; num++) {
            logger.info("资金池尝试获取锁 reentrantLock.tryLock 第{}次：", num + 1);
            getLockSuccess = reentrantLock.tryLock(WAIT_TIME);
            if (getLockSuccess) {
                successfulLockKeys.add(lockKey);
                logger.info("资金池尝试获取锁 reentrantLock.tryLock 第{}次 结果： 成功！", num + 1);
                logger.info("资金池尝试获取锁 reentrantLock.tryLock lockKey：{} ", lockKey);
                break;
            }
            logger.info("资金池尝试获取锁 reentrantLock.tryLock 第{}次 结果： 失败！", num + 1);
        }
        long tryLockEndTime = System.currentTimeMillis();
        logger.info("资金池分布式锁创建开始reentrantLock.tryLock End：" + tryLockEndTime + "({})", new Date(tryLockEndTime));
        return getLockSuccess;
    }

    /**
     *  释放所有已成功获取的资金池分布式锁
     */
    public void unlockAll() {
        // Each recorded key is released through a new DLock handle for the same key. The list
        // itself is left unchanged here.
        for (String lockKey : successfulLockKeys) {
            DLock reentrantLock = DLock.createReentrant(lockKey);
            reentrantLock.unlock();
            logger.info("资金池分布式锁锁释放lockKey： " + lockKey);
        }
    }
    /**
     * 解锁分布式锁
     * @param key
     */
    public void unLock(String key){
        DLock reentrantLock = DLock.createReentrant(key);
        reentrantLock.unlock();
        // List.remove(Object) removes only the first matching entry, so a key recorded twice keeps
        // one entry.
        successfulLockKeys.remove(key);
    }

    /**
     *  释放所有已成功获取的资金池分布式锁并记录关闭时间
     */
    public void close() {
        // Closing depends entirely on unlockAll, so it releases exactly the keys still recorded.
        unlockAll();
        long closeTime = System.currentTimeMillis();
        logger.info("资金池分布式锁释放closeTime End：" + closeTime + "{}", new Date(closeTime));
    }
}
