// Stand-in for the host platform: the request context with the current user (default user id 1).
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** 当前用户 id 的文本形式 */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** 设置当前用户（测试用） */
    public void setCurrUserId(long userId) {
        this.currUserId = userId;
    }
}
