/*
 * Checks that auditing income bills adds their received amounts to pool accounts the audit
 * creates, that unaudit takes them back, and that the money type sets the direction. Each bill is
 * built on the fixture key with one entry per amount, and assertBalance finds the account by its
 * pool type.
 */
package kd.occ.occba.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MoneyIncomeHelperTest {

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @Test
    void auditAddsTheReceivedAmountsAndUnauditTakesThemBack() {
        // MI1 has two entries, so the A account gets 100 + 50 = 150; MI2 creates a separate B
        // account of 70.
        DynamicObject brand = bill("MI1", moneyType(true, "0"), "A", "100", "50");
        DynamicObject channelPool = bill("MI2", moneyType(true, "0"), "B", "70");
        DynamicObject[] bills = {brand, channelPool};
        MoneyIncomeHelper.batchUpdateRebateAccountListByAudit(bills);
        assertEquals(2, TestData.accounts().length);
        assertBalance("A", "150");
        assertBalance("B", "70");
        MoneyIncomeHelper.batchUpdateRebateAccountListByUnAudit(bills);
        assertBalance("A", "0");
        assertBalance("B", "0");
    }

    @Test
    void theMoneyTypeDecidesTheDirection() {
        MoneyIncomeHelper.batchUpdateRebateAccountListByAudit(new DynamicObject[]{bill("MI1", moneyType(true, "1"), "A", "100")});
        // updatetype 1 makes the audit subtract, so the new account goes to -100.
        assertBalance("A", "-100");
        MoneyIncomeHelper.batchUpdateRebateAccountListByAudit(new DynamicObject[]{bill("MI2", moneyType(false, "0"), "B", "100")});
        // isupdatemoney false leaves the balance alone, so no B account is created and the count
        // stays at one.
        assertEquals(1, TestData.accounts().length);
    }

    private long moneyType(boolean updateMoney, String updateType) {
        // The name joins both flags so each combination gets its own base data.
        return TestData.baseData("moneytype", "MT" + updateMoney + updateType, "isupdatemoney", updateMoney,
                "updatetype", updateType);
    }

    private DynamicObject bill(String billNo, long moneyType, String poolType, String... amounts) {
        DynamicObject bill = TestData.save("occba_moneyincome", "billno", billNo, "moneytypeid", moneyType,
                "pooltype", poolType, "moneyaccountid", f.type, "paycustomerid", f.customer,
                "paychannelid", f.channel, "currencyid", f.currency);
        for (String amount : amounts) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("recamount", new BigDecimal(amount));
            entry.set("settleorgid", f.org);
            entry.set("settlechannel", f.channel);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** The account of the pool type: a brand pool by org and customer, a channel pool by receiving channel. */
    private void assertBalance(String poolType, String balance) {
        for (DynamicObject account : TestData.accounts()) {
            if (poolType.equals(account.getString("type"))) {
                boolean channelPool = "B".equals(poolType);
                // A brand pool account has the org and no receiving channel; a channel pool has
                // the bill's paying channel as receiving channel and no org, and the empty
                // reference reads as 0.
                assertEquals(channelPool ? 0 : f.org, DynamicObjectUtils.getPkValue(account, "org"));
                assertEquals(channelPool ? f.channel : 0, DynamicObjectUtils.getPkValue(account, "receivechannel"));
                // compareTo ignores scale, and the available balance must equal the balance since
                // nothing is occupied.
                assertEquals(0, new BigDecimal(balance).compareTo(account.getBigDecimal("balance")));
                assertEquals(0, new BigDecimal(balance).compareTo(account.getBigDecimal("availablebalance")));
                return;
            }
        }
        throw new AssertionError("no account of pool type " + poolType);
    }
}
