/*
 * Gives each item-pool update kind a fixed one-letter code that getValue returns and that is
 * written as a supplement record's update type, so a record stores the letter rather than the
 * constant's name.
 */
package kd.occ.occba.common.enums;

/**
 * 商品补充池更新类型，值写入补充记录的 updatetype
 */
public enum ItemSupUpdateTypeEnum {
    /** 余额调整：补充数量增加 */
    balanceadjust("A"),
    /** 结算报销：补充数量增加 */
    reimbursement("B"),
    /** 订单占用：占用数量增加 */
    orderoccupy("C"),
    /** 订单释放：占用数量减少 */
    orderrelease("D"),
    /** 订单扣减：占用与补充数量减少 */
    orderreduce("E"),
    /** 扣减释放：补充数量增加 */
    orderreducerelease("F"),
    /** 订单关闭：补充数量增加 */
    closebill("G"),
    /** 订单反关闭：补充数量减少 */
    unclosebill("H");

    private final String value;

    ItemSupUpdateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
