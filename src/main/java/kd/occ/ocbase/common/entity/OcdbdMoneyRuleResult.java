/*
 * Holds one fund rule's usage rate and start amount. Both start at ZERO, and the helper's no-rule
 * fallback raises only the rate, to 100.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * 资金规则查询结果
 */
public class OcdbdMoneyRuleResult {
    /** 政策内使用比例（百分数） */
    private BigDecimal amountRate = BigDecimal.ZERO;
    /** 起用金额：订单金额低于它时不可使用 */
    private BigDecimal amount = BigDecimal.ZERO;

    public BigDecimal getAmountRate() {
        return amountRate;
    }

    public void setAmountRate(BigDecimal amountRate) {
        this.amountRate = amountRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
