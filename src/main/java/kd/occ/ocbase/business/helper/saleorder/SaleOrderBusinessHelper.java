/*
 * Builds and reads a lookup of fund rules (ocdbd_moneyrule) for sale orders.
 * getMoneyRuleResultMapBySaleOrder queries each order's rules by settlement organization and order
 * channel. It keeps the rules whose date range covers the order day and stores their rate and
 * start amount under an org_channel_day key. getMoneyRuleResultByParam reads that map through the
 * same getKey, so its parameter must carry the same organization, channel and day as the order.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

import org.apache.commons.lang.time.DateUtils;

/**
 * 销售订单业务帮助类：资金规则（ocdbd_moneyrule）
 */
public class SaleOrderBusinessHelper {
    /**
     * 获取销售订单适用的资金规则
     *
     * @param saleOrders 销售订单
     * @param useRecord  资金使用记录（不参与匹配）
     * @param flag       不参与匹配
     * @return 键为 结算组织_订货渠道_订单日期 的规则结果；同一键有多条规则时取第一条
     */
    public static Map<String, OcdbdMoneyRuleResult> getMoneyRuleResultMapBySaleOrder(DynamicObject[] saleOrders,
            DynamicObject useRecord, boolean flag) {
        Map<String, OcdbdMoneyRuleResult> resultMap = new HashMap<>();
        for (DynamicObject saleOrder : saleOrders) {
            // Both ids come back as 0 when the reference is empty, so such an order queries rules
            // with org or channel 0.
            long orgId = DynamicObjectUtils.getPkValue(saleOrder, "settleorgid");
            long channelId = DynamicObjectUtils.getPkValue(saleOrder, "orderchannelid");
            Date orderDate = saleOrder.getDate("orderdate");
            QFilter filter = new QFilter("org", "=", orgId);
            filter.and("channel", "=", channelId);
            // One query runs per order, and it sets no sort, so rules arrive in whatever order the
            // query returns them.
            for (DynamicObject rule : QueryServiceHelper.query("ocdbd_moneyrule", "startdate,enddate,amount,amountrate",
                    filter.toArray())) {
                if (isEffective(rule, orderDate)) {
                    OcdbdMoneyRuleResult result = new OcdbdMoneyRuleResult();
                    result.setAmount(DynamicObjectUtils.getBigDecimal(rule, "amount"));
                    result.setAmountRate(DynamicObjectUtils.getBigDecimal(rule, "amountrate"));
                    // putIfAbsent keeps the first effective rule for a key; a later rule, or a
                    // later order on the same org, channel and day, does not replace it.
                    resultMap.putIfAbsent(getKey(orgId, channelId, orderDate), result);
                }
            }
        }
        return resultMap;
    }

    /**
     * 按组织、渠道和日期取资金规则；没有规则时比例100、起用金额0（不限制）
     */
    public static OcdbdMoneyRuleResult getMoneyRuleResultByParam(Map<String, OcdbdMoneyRuleResult> resultMap,
            OcdbdMoneyRuleParam param) {
        // A miss, including an order day that had no effective rule, yields a new result rather
        // than null.
        OcdbdMoneyRuleResult result = resultMap.get(getKey(param.getOrgId(), param.getChannelId(), param.getBizDate()));
        if (result == null) {
            result = new OcdbdMoneyRuleResult();
            // The start amount stays at its default ZERO, so no minimum applies.
            result.setAmountRate(BigDecimalConstants.ONEHUNDRED);
        }
        return result;
    }

    /**
     * Day precision; an empty start or end date leaves that side open.
     */
    private static boolean isEffective(DynamicObject rule, Date orderDate) {
        // A null orderDate is rejected here by DateUtils.truncate with IllegalArgumentException,
        // but only once a rule has been returned.
        Date day = DateUtils.truncate(orderDate, Calendar.DATE);
        Date startDate = rule.getDate("startdate");
        Date endDate = rule.getDate("enddate");
        // Both ends are inclusive: for a rule whose start and end are the same midnight, an order
        // at any time that day truncates to that midnight and passes both tests.
        return (startDate == null || !day.before(startDate)) && (endDate == null || !day.after(endDate));
    }

    private static String getKey(long orgId, long channelId, Date date) {
        // %tF prints the day as yyyy-MM-dd and drops the time, so org 101, channel 7 and two times
        // on one day give the same key, 101_7_ plus that day.
        return String.format("%d_%d_%tF", orgId, channelId, date);
    }
}
