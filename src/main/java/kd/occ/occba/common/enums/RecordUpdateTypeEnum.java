package kd.occ.occba.common.enums;

/**
 * 资金流水交易类型，值写入流水记录的 transaction
 *
 * The sale-order occupy check nets the flows E, H, I and J (use, release, close, unclose).
 */
public enum RecordUpdateTypeEnum {
    /** 结算支付 */
    JSZF("A"),
    /** 余额调整 */
    YETZ("B"),
    /** 余额冻结 */
    YEDJ("C"),
    /** 余额释放 */
    YESF("D"),
    /** 使用 */
    APPLY("E"),
    /** 在途订单调整 */
    DDBG("F"),
    /** 金额冻结 */
    JEDJ("G"),
    /** 单据释放 */
    DJSF("H"),
    /** 订单关闭 */
    DDGB("I"),
    /** 订单反关闭 */
    DDFGB("J"),
    /** 金额解冻 */
    JEJD("K");

    private final String value;

    RecordUpdateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
