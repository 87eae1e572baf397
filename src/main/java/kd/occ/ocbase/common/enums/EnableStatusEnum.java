/*
 * Maps disabled and enabled to the string codes "0" and "1" that getValue returns.
 */
package kd.occ.ocbase.common.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {
    /** 禁用 */
    DISABLE("0"),
    /** 启用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
