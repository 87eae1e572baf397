// Stand-in for the host platform: transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {

    /** 新事务：关闭时未提交（或已标记回滚）则撤销期间的全部存储变更 */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
