/*
 * Tests how IncentiveBalanceHelper updates rebate accounts built by PoolFixture and writes flows
 * for them. After each call the tests read the account back as balance/occupied/available through
 * TestData.amounts. They read the written flows as type, before>after balance and amount, joined
 * by semicolons, through TestData.flows. Every test resets the store first, so only its own
 * accounts and flows are seen.
 */
package kd.occ.occba.business.rebate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;
import kd.occ.occba.common.enums.CalculationTypeEnum;
import kd.occ.occba.common.enums.RecordUpdateTypeEnum;

class IncentiveBalanceHelperTest {

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @Test
    void calculateBalanceAndOccupyAmountUpdatesTheAccountAndWritesTheFlow() {
        // f.account takes the balance and the occupied amount, here 100 and 0.
        long id = f.account("100", "0");
        // APPLY with USEAMOUNT lowers balance and available by 30 and returns the updated account;
        // the flow stores the amount as -30.
        assertEquals(id, IncentiveBalanceHelper.calculateBalanceAndOccupyAmount(f.record("30"),
                RecordUpdateTypeEnum.APPLY, CalculationTypeEnum.USEAMOUNT).getPkValue());
        assertEquals("70/0/70", TestData.amounts(id));
        assertEquals("E 100>70 -30", TestData.flows());

        AccountRecord missing = f.record("1");
        // A receive channel that no account has makes the lookup fail instead of creating an
        // account.
        missing.setReceiveChannelId(f.channel);
        assertEquals("找不到对应的资金账户。", assertThrows(KDBizException.class,
                () -> IncentiveBalanceHelper.calculateBalanceAndOccupyAmount(missing, RecordUpdateTypeEnum.APPLY,
                        CalculationTypeEnum.USEAMOUNT)).getMessage());
    }

    @Test
    void adjustAmountCreatesTheAccountWhenMissingAndPicksTheFlowType() {
        // No account exists yet, so the first call creates one and logs type B from 0 to 100;
        // later calls add signed amounts to it: 100+50=150, then 150-30=120.
        long id = (Long) IncentiveBalanceHelper.adjustRebateAccountAmountAndRecord(f.record("100")).getPkValue();
        AccountRecord statement = f.record("50");
        statement.setBillType("A");
        AccountRecord income = f.record("-30");
        income.setBillType("E");
        IncentiveBalanceHelper.adjustRebateAccountAmountAndRecord(statement);
        IncentiveBalanceHelper.adjustRebateAccountAmountAndRecord(income);
        assertEquals(1, TestData.accounts().length);
        assertEquals("120/0/120", TestData.amounts(id));
        assertEquals("A", TestData.account(id).getString("type"));
        // Bill types A and E both log flow type A, while the default record logs B.
        assertEquals("B 0>100 100; A 100>150 50; A 150>120 -30", TestData.flows());
    }

    @Test
    void adjustOccupyRaisesTheOccupiedAmountUpToTheBalance() {
        long id = f.account("100", "0");
        // Occupying 60 leaves balance 100 and available 40; the flow's before and after both stay
        // at 100 because only the occupied amount moved.
        IncentiveBalanceHelper.adjustOccupyAmountAndRecord(f.record("60"));
        assertEquals("100/60/40", TestData.amounts(id));
        assertEquals("C 100>100 60", TestData.flows());
        // The 60 already occupied plus 50 more exceeds the balance of 100, so the call throws and
        // the account is left unchanged.
        assertEquals("原账户占用金额为60，本次占用金额为50，占用总金额不允许大于账户金额。", assertThrows(KDBizException.class,
                () -> IncentiveBalanceHelper.adjustOccupyAmountAndRecord(f.record("50"))).getMessage());
        assertEquals("100/60/40", TestData.amounts(id));
    }

    @Test
    void adjustApplyLowersBalanceAndAvailableTogether() {
        long id = f.account("100", "20");
        AccountRecord xsaleorder = f.record("10");
        xsaleorder.setBillEntity("ocbsoc_xsaleorder");
        AccountRecord typeD = f.record("10");
        typeD.setBillType("D");
        // Starting from 100 with 20 occupied (available 80): 30 gives 70/20/50; then the
        // xsaleorder bill and bill type D each take 10 and log type F instead of E.
        IncentiveBalanceHelper.adjustRebateAccountApplyAndRecord(f.record("30"));
        IncentiveBalanceHelper.adjustRebateAccountApplyAndRecord(xsaleorder);
        IncentiveBalanceHelper.adjustRebateAccountApplyAndRecord(typeD);
        assertEquals("50/20/30", TestData.amounts(id));
        assertEquals("E 100>70 30; F 70>60 10; F 60>50 10", TestData.flows());
        // 31 exceeds the available 30 although the balance is 50, so the check runs against
        // available.
        assertEquals("更新资金账户余额不足。", assertThrows(KDBizException.class,
                () -> IncentiveBalanceHelper.adjustRebateAccountApplyAndRecord(f.record("31"))).getMessage());
        assertEquals("50/20/30", TestData.amounts(id));
    }

    @Test
    void queriesFindTheAccountByReceiveChannelOrByOrgAndCustomer() {
        long byOrg = f.account("1", "0");
        long receiveChannel = TestData.baseData("channel", "RC");
        // This account's org and customer differ from the fixture's, so only its receive channel
        // can match.
        long byChannel = f.account("2", "0", "org", TestData.baseData("org", "O2"),
                "customer", TestData.baseData("customer", "C2"), "receivechannel", receiveChannel);
        assertEquals(byChannel, IncentiveBalanceHelper.queryRebateAccount(f.org, f.customer, f.channel, receiveChannel,
                f.type, f.currency).getPkValue());
        // With receive channel 0, the lookup falls back to org and customer.
        assertEquals(byOrg, IncentiveBalanceHelper.queryRebateAccount(f.org, f.customer, f.channel, 0L, f.type,
                f.currency).getPkValue());
        // Passing the receive channel as the channel argument matches no account, so the result is
        // null.
        assertNull(IncentiveBalanceHelper.queryRebateAccount(f.org, f.customer, receiveChannel, 0L, f.type, f.currency));
        assertEquals(byOrg, IncentiveBalanceHelper.queryRebateAccountInfo(f.org, f.customer, f.channel, f.type,
                f.currency).getPkValue());
    }
}
