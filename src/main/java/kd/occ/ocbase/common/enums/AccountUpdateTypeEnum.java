/*
 * Lists ten kinds of account update, each tied to a one-letter code from A to J; getValue returns
 * the code that AccountRecord's updateType holds.
 */
package kd.occ.ocbase.common.enums;

/**
 * 资金池账户更新类型
 */
public enum AccountUpdateTypeEnum {
    /** 余额调整 */
    balanceAdjust("A"),
    /** 余额占用 */
    amountOccupy("B"),
    /** 占用释放 */
    amountRelease("C"),
    /** 使用 */
    useAmount("D"),
    /** 使用释放 */
    useAmountRelease("E"),
    /** 订单关闭 */
    billClose("F"),
    /** 订单反关闭 */
    billUnClose("G"),
    /** 金额冻结 */
    amountfrozen("H"),
    /** 金额解冻 */
    amountunfrozen("I"),
    /** 结算支付 */
    settlementPayment("J");

    /**
     * Each code is fixed per constant, so reordering the constants does not change stored values.
     */
    private final String value;

    AccountUpdateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
