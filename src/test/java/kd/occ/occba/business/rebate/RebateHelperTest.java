/*
 * Checks RebateHelper's account lookups and its guard against adjusting the same account twice
 * while an adjustment is pending. Each test resets the test data store and builds a fresh
 * PoolFixture, which supplies org, customer, channel, account type and currency ids. The test bill
 * helper saves balance adjust bills with one entry on exactly that key, so every bill it makes
 * clashes with the others on the account dimensions. The bills then differ only in status, adjust
 * type and receive channel.
 */
package kd.occ.occba.business.rebate;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

class RebateHelperTest {

    /**
     * Expected text when a bill with adjust type A clashes. It names org, customer, channel,
     * account type and currency by the numbers the helper loads for the fixture's ids.
     */
    private static final String ORG_MSG = "组织为【O1】，客户为【C1】，渠道为【CH1】，账户类型为【T1】，币别为【CNY】"
            + "的激励账户已存在于提交状态的调整单中，不允许重复调整。";
    /**
     * Expected text for adjust type B, which names only channel, account type and currency.
     */
    private static final String CHANNEL_MSG = "渠道为【CH1】，账户类型为【T1】，币别为【CNY】"
            + "的激励账户已存在于提交状态的调整单中，不允许重复调整。";

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @Test
    void accountBalanceForOrderSumsTheAvailableBalanceOfMatchingAccounts() {
        // The fixture account takes balance, occupied amount and then field/value pairs. Here the
        // balance is 100 with 70 occupied, so 30 is available.
        f.account("100", "70");
        f.account("50", "0", "channel", TestData.baseData("channel", "CH2"));
        f.account("100", "0", "setcurrency", TestData.baseData("currency", "USD"));
        // 80 is 30 from the first account plus 50 from the second, which lies on another channel.
        // The USD account is left out, so currency filters the sum and channel does not.
        assertEquals(0, new BigDecimal("80").compareTo(
                RebateHelper.getAccountBalance4Order(f.org, f.customer, f.type, f.currency)));
        // A currency id of 0 matches no account, and the sum comes back as zero rather than null.
        assertEquals(0, BigDecimal.ZERO.compareTo(
                RebateHelper.getAccountBalance4Order(f.org, f.customer, f.type, 0L)));
    }

    @Test
    void getRebateAccountFindsTheAccount() {
        long id = f.account("1", "0");
        long receiveChannel = TestData.baseData("channel", "RC");
        long withChannel = f.account("2", "0", "receivechannel", receiveChannel);
        // Without a receive channel the lookup returns the account that has none, not the one
        // created second with one.
        assertEquals(id, RebateHelper.getRebateAccount(f.org, f.customer, f.channel, f.type, f.currency).getPkValue());
        assertEquals(withChannel, RebateHelper.getRebateAccount(f.org, f.customer, f.channel, f.type, f.currency,
                receiveChannel).getPkValue());
        // A receive channel of 0L selects the same account as the overload without that argument.
        assertEquals(id, RebateHelper.getRebateAccount(f.org, f.customer, f.channel, f.type, f.currency, 0L)
                .getPkValue());
    }

    @Test
    void adjustCheckMsgNamesAnotherSubmittedBillOfTheSameTypeAndEntry() {
        long receiveChannel = TestData.baseData("channel", "RC");
        // Status B is the submitted state the messages speak of. Status A is a draft.
        DynamicObject submitted = bill("B", "A", 0L);
        DynamicObject draft = bill("A", "A", 0L);
        DynamicObject channelSubmitted = bill("B", "B", receiveChannel);
        DynamicObject channelDraft = bill("A", "B", receiveChannel);
        DynamicObject otherChannel = bill("A", "B", TestData.baseData("channel", "RC2"));
        // A draft is reported because the submitted bill of the same adjust type holds its key.
        assertEquals(ORG_MSG, RebateHelper.getAdjustAccountInfoCheckMsg(draft));
        // The submitted bill is not reported against itself, and no other submitted type A bill
        // exists.
        assertEquals("", RebateHelper.getAdjustAccountInfoCheckMsg(submitted));
        assertEquals(CHANNEL_MSG, RebateHelper.getAdjustAccountInfoCheckMsg(channelDraft));
        assertEquals("", RebateHelper.getAdjustAccountInfoCheckMsg(channelSubmitted));
        // Same adjust type B, but a different receive channel, so there is no clash with the
        // submitted channel bill.
        assertEquals("", RebateHelper.getAdjustAccountInfoCheckMsg(otherChannel));
    }

    @Test
    void checkAdjustAccountExistThrowsWithTheLoadedNames() {
        long submitted = (Long) bill("B", "A", 0L).getPkValue();
        bill("A", "A", 0L);
        // The first argument is the bill to exclude. Passing the submitted bill's own id leaves
        // nothing to clash with.
        assertDoesNotThrow(() -> RebateHelper.checkAdjustAccountExist(submitted, f.org, f.customer, f.type,
                f.currency, f.channel));
        // With 0L no bill is excluded, so the submitted type A bill makes the check throw with the
        // org form of the message.
        assertEquals(ORG_MSG, assertThrows(KDBizException.class, () -> RebateHelper.checkAdjustAccountExist(0L,
                f.org, f.customer, f.type, f.currency, f.channel)).getMessage());
        // The overload that names an entity yields the channel form of the message for the same
        // key.
        assertEquals(CHANNEL_MSG, assertThrows(KDBizException.class, () -> RebateHelper.checkAdjustAccountExist(0L,
                f.org, f.customer, f.type, f.currency, f.channel, "occba_cusbalanceadjust")).getMessage());
    }

    /** A saved balance adjust bill of org O1 with one entry on the fixture's key, as loaded back. */
    private DynamicObject bill(String billStatus, String adjustType, long receiveChannel) {
        DynamicObject bill = TestData.save("occba_balanceadjust", "org", f.org, "billstatus", billStatus,
                "adjusttype", adjustType, "receivechannel", receiveChannel);
        // The entry row is added to the already saved bill, which is then saved a second time.
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("customer", f.customer);
        entry.set("channel", f.channel);
        entry.set("accounttype", f.type);
        entry.set("currency", f.currency);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Reloading returns the stored bill, so callers read the same values the helper will
        // query.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "occba_balanceadjust");
    }
}
