/*
 * Sums the available balance of the rebate accounts that match an organization, customer, account
 * type and settlement currency.
 */
package kd.occ.occba.business.rebate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 返利账户余额查询
 */
public class RebateProcessor {
    /**
     * 订单可用余额：组织、客户、账户类型、结算币别匹配的账户可用余额合计，无账户时为0
     */
    public BigDecimal getAccountBalance4Order(long org, long customer, long accountType, long currency) {
        QFilter filter = new QFilter("org", "=", org);
        filter.and("customer", "=", customer);
        filter.and("accounttype", "=", accountType);
        filter.and("setcurrency", "=", currency);
        BigDecimal balance = BigDecimal.ZERO;
        // All matching accounts are added together: balances 30 and 20 give 50, and no match
        // leaves ZERO.
        for (DynamicObject account : QueryServiceHelper.query("ocdbd_rebateaccount", "availablebalance",
                filter.toArray())) {
            balance = balance.add(account.getBigDecimal("availablebalance"));
        }
        return balance;
    }
}
