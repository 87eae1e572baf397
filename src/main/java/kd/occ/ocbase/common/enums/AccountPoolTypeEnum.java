/*
 * Maps each fund-pool kind to the one-letter code that getValue returns and AccountRecord's
 * poolType holds.
 */
package kd.occ.ocbase.common.enums;

/**
 * 资金池类型
 */
public enum AccountPoolTypeEnum {
    /** 品牌资金池：按组织和客户 */
    BRANDS("A"),
    /** 渠道资金池：按收款渠道 */
    CHANNEL("B");

    private final String value;

    AccountPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
