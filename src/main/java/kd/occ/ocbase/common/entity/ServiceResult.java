/*
 * Mutable outcome of a service call: a success flag with a status code, the id and number of the
 * bill concerned, an error message and an untyped payload.
 */
package kd.occ.ocbase.common.entity;

/**
 * 服务处理结果
 */
public class ServiceResult {
    /**
     * Defaults to false, and code to 0, until set. The two are set separately, so callers set both
     * to keep them consistent.
     */
    private boolean success;
    /** 200 成功，500 失败 */
    private int code;
    private long billId;
    private String billNo;
    private String errorMsg;
    /**
     * The payload is untyped, so readers must cast it to the type the producing service stored.
     */
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
