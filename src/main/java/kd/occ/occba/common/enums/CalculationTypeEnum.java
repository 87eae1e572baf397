package kd.occ.occba.common.enums;

/**
 * 资金池计算类型
 */
public enum CalculationTypeEnum {
    /** 使用金额 */
    USEAMOUNT,
    /** 使用释放 */
    USEAMOUNTRELEASE,
    /** 占用金额 */
    OCCUPYAMOUNT,
    /** 仅更新账户 */
    ONLYUPDATEACCOUNT
}
