/*
 * Checks that occupy bills raise and lower the occupied amount of rebate accounts. Each test
 * starts from a reset store with two accounts of 1000 on the fixture key: a type A account keyed
 * by org and customer, and a type B account with no org or customer but a receiving channel. A
 * bill's occupy type decides which account it reaches. Freezing and releasing are separate calls
 * on the same bills, and a failed freeze leaves the bill untouched by a later release.
 */
package kd.occ.occba.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BalanceOccupyHelperTest {

    private PoolFixture f;
    private long receiveChannel;
    private long brandAccount;
    private long channelAccount;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
        receiveChannel = TestData.baseData("channel", "RC1");
        brandAccount = f.account("1000", "0", "type", "A");
        // Clearing org and customer and setting the receiving channel makes this the account that
        // type B bills reach.
        channelAccount = f.account("1000", "0", "type", "B", "org", null, "customer", null, "receivechannel", receiveChannel);
    }

    @Test
    void freezeRaisesAndReleaseLowersTheOccupiedAmount() {
        // OB1 (type A) should reach only the brand account and OB2 (type B) only the channel
        // account, so each account shows its own amount.
        DynamicObject[] bills = {bill("OB1", "A", "300"), bill("OB2", "B", "200")};
        for (ServiceResult result : BalanceOccupyHelper.updateRebateAccountList(bills, AccountUpdateTypeEnum.amountfrozen)) {
            assertTrue(result.isSuccess(), result.getErrorMsg());
        }
        assertEquals("1000/300/700", TestData.amounts(brandAccount));
        assertEquals("1000/200/800", TestData.amounts(channelAccount));

        // Switched so the release user can be told apart from user 1 set by reset.
        RequestContext.get().setCurrUserId(7L);
        BalanceOccupyHelper.releaseBalanceOccupyBill(bills);
        assertEquals("1000/0/1000", TestData.amounts(brandAccount));
        assertEquals("1000/0/1000", TestData.amounts(channelAccount));
        for (DynamicObject bill : bills) {
            DynamicObject stored = load(bill);
            // C is the status a released bill gets.
            assertEquals("C", stored.getString("occupystatus"));
            assertEquals(7L, DynamicObjectUtils.getPkValue(stored, "releaseuser"));
            assertNotNull(stored.getDate("releasedate"));
        }
    }

    @Test
    void aBillBeyondTheAvailableBalanceFailsAndKeepsItsStatus() {
        DynamicObject good = bill("OB1", "A", "300");
        DynamicObject tooBig = bill("OB2", "A", "1200");
        List<ServiceResult> results = BalanceOccupyHelper.updateRebateAccountList(new DynamicObject[]{good, tooBig},
                AccountUpdateTypeEnum.amountfrozen);
        assertEquals(2, results.size());
        for (ServiceResult result : results) {
            // Each result carries its bill id; only OB1's result succeeds, since 1200 exceeds the
            // 1000 available.
            assertEquals(result.getBillId() == good.getLong("id"), result.isSuccess());
            assertTrue(result.isSuccess() || result.getErrorMsg().contains("冻结后账户可用金额不允许小于0。"));
        }
        // Only the good bill's 300 was applied; the failed one changed nothing.
        assertEquals("1000/300/700", TestData.amounts(brandAccount));
        // Status B lands only on the bill whose result succeeded.
        BalanceOccupyHelper.updateOccupyBillOccupyStatus(results, "B");
        assertEquals("B", load(good).getString("occupystatus"));
        assertEquals("A", load(tooBig).getString("occupystatus"));

        // Releasing a bill that never froze anything leaves the account at 300 occupied, and the
        // bill keeps status A and no release date.
        BalanceOccupyHelper.releaseBalanceOccupyBill(new DynamicObject[]{tooBig});
        assertEquals("1000/300/700", TestData.amounts(brandAccount));
        assertEquals("A", load(tooBig).getString("occupystatus"));
        assertNull(load(tooBig).get("releasedate"));
    }

    @Test
    void billsLoadedWithThePreparedColumnsAreUpdatedOneByOne() {
        List<String> cols = new ArrayList<>();
        // The helper adds the column names it needs; loading only those columns must still be
        // enough for the update.
        BalanceOccupyHelper.addPreparePropertys(cols);
        DynamicObject[] bills = BusinessDataServiceHelper.load("occba_occupybalance_pp", String.join(",", cols),
                new QFilter("id", "in", List.of(bill("OB1", "A", "300").getPkValue(), bill("OB2", "A", "200").getPkValue())).toArray());
        List<ServiceResult> results = BalanceOccupyHelper.updateRebateAccountList(bills, AccountUpdateTypeEnum.amountfrozen);
        // One result per bill, sorted because the order they come back in is not asserted.
        assertEquals(List.of("OB1", "OB2"), results.stream().map(ServiceResult::getBillNo).sorted().collect(Collectors.toList()));
        // Both bills are type A, so 300 and 200 land on the brand account: 500 occupied, 500
        // available.
        assertEquals("1000/500/500", TestData.amounts(brandAccount));
    }

    /**
     * An unreleased bill (status A) with one entry on the fixture key, the given occupy type and
     * amount; the receiving channel on the header matches the channel account.
     */
    private DynamicObject bill(String billNo, String occupyType, String amount) {
        DynamicObject bill = TestData.save("occba_occupybalance_pp", "billno", billNo, "occupytype", occupyType,
                "occupystatus", "A", "org", f.org, "receivechannel", receiveChannel);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("customer", f.customer);
        entry.set("accounttype", f.type);
        entry.set("currency", f.currency);
        entry.set("channel", f.channel);
        entry.set("occupyamount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "occba_occupybalance_pp");
    }
}
