/*
 * Immutable query key for a fund rule: every field is final and is set once by the constructor.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 资金规则查询参数
 */
public class OcdbdMoneyRuleParam {
    private final long orgId;
    private final long channelId;
    private final Date bizDate;
    /** 附加维度id，调用方传 0（不限），查询时不使用 */
    private final long otherId;
    /**
     * getMoneyRuleResultByParam does not read this amount.
     */
    private final BigDecimal amount;

    public OcdbdMoneyRuleParam(long orgId, long channelId, Date bizDate, long otherId, BigDecimal amount) {
        this.orgId = orgId;
        this.channelId = channelId;
        // The Date is kept by reference; only its day, not its time, enters the rule key built by
        // SaleOrderBusinessHelper.
        this.bizDate = bizDate;
        this.otherId = otherId;
        this.amount = amount;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public long getOtherId() {
        return otherId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
