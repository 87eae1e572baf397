/*
 * Checks getRebateServiceResultList, which takes AccountRecords, groups them by bill number and
 * returns one ServiceResult per bill. Each update type moves balance and occupied amount on the
 * matched account, creating it if allowed, and writes a flow with its own transaction code. Every
 * record of a failing bill is dropped together, while other bills still apply. The
 * allowOrderNegative system property is cleared after each test so that overdraft permission
 * cannot leak between tests.
 */
package kd.occ.occba.business.rebateservice;

import static kd.occ.ocbase.common.enums.AccountUpdateTypeEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RebateServiceInvokeHelperTest {

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @AfterEach
    void clearSetting() {
        System.clearProperty("allowOrderNegative");
    }

    @Test
    void adjustCreatesTheAccountAndOrderRecordsMoveIt() {
        // A balance adjust with automatic creation makes an account of type A with balance 1000.
        ServiceResult result = run(adjust("MI1", "1000")).get(0);
        assertTrue(result.isSuccess());
        assertEquals(200, result.getCode());
        assertEquals("MI1", result.getBillNo());
        DynamicObject account = TestData.accounts()[0];
        assertEquals("A", account.getString("type"));
        assertTrue(account.getString("number").startsWith("ocdbd_rebateaccount-"));
        assertAccount("1000/0/1000");
        assertFlow("A 0>1000 1000");

        // Occupying 300 leaves the balance at 1000 and the available amount at 700. The flow shows
        // "C 1000>1000 300".
        ok(rec("SO1", amountOccupy, "300"));
        assertAccount("1000/300/700");
        assertFlow("C 1000>1000 300");
        AccountRecord use = rec("SO1", useAmount, "300");
        // With updateOccupy set, using 300 also frees the 300 occupied: 1000 − 300 = 700 balance,
        // 0 occupied.
        use.setUpdateOccupy(true);
        ok(use);
        assertAccount("700/0/700");
        assertFlow("E 1000>700 300");
        // Releasing a use of 100 adds it back, 700 → 800, and the flow records the change as −100.
        ok(rec("SO1", useAmountRelease, "100"));
        assertAccount("800/0/800");
        assertFlow("H 700>800 -100");
        assertEquals(1, TestData.accounts().length);
        assertEquals(4, TestData.flows().split("; ").length);
    }

    @Test
    void eachOtherUpdateTypeMovesItsFieldAndWritesItsTransaction() {
        ok(adjust("MI1", "1000"));
        // Bill close adds 50 (1000 → 1050), although the flow's change reads −50.
        ok(rec("SO1", billClose, "50"));
        assertAccount("1050/0/1050");
        assertFlow("I 1000>1050 -50");
        ok(rec("SO1", billUnClose, "30"));
        assertAccount("1020/0/1020");
        assertFlow("J 1050>1020 30");
        // Freezing 200 only occupies: 1020 − 200 = 820 available.
        ok(rec("OB1", amountfrozen, "200"));
        assertAccount("1020/200/820");
        assertFlow("G 1020>1020 200");
        ok(rec("OB1", amountunfrozen, "150"));
        assertAccount("1020/50/970");
        assertFlow("K 1020>1020 150");
        // A payment of −20 lowers the balance by 20, under transaction A.
        ok(rec("RS1", settlementPayment, "-20"));
        assertAccount("1000/50/950");
        assertFlow("A 1020>1000 -20");
        ok(rec("OB1", amountRelease, "50"));
        assertAccount("1000/0/1000");
        assertFlow("D 1000>1000 50");
    }

    @Test
    void aFailingBillChangesNothingWhileOtherBillsSucceed() {
        ok(adjust("MI1", "1000"));
        assertFailure(run(rec("SO1", useAmount, "1200")).get(0), "SO1", "资金账户余额不足，扣减失败。");
        // For SO2, the occupy of 300 brings available to 700, and the use of 900 then exceeds it,
        // so the whole bill fails. SO3's occupy of 400 succeeds: 1000/400/600.
        List<ServiceResult> results = run(rec("SO2", amountOccupy, "300"), rec("SO2", useAmount, "900"),
                rec("SO3", amountOccupy, "400"));
        assertEquals(2, results.size());
        for (ServiceResult result : results) {
            if ("SO2".equals(result.getBillNo())) {
                assertFailure(result, "SO2", "资金账户可用余额不足，扣减失败。");
            } else {
                assertTrue(result.isSuccess());
            }
        }
        assertAccount("1000/400/600");
        // Two flows: the adjust and SO3's occupy. Nothing from SO2 remains.
        assertEquals(2, TestData.flows().split("; ").length);
    }

    @Test
    void invalidRecordsGiveFailedResults() {
        AccountRecord noCurrency = adjust("MI1", "10");
        // Currency 0 counts as missing.
        noCurrency.setCurrencyId(0);
        assertFailure(run(noCurrency).get(0), "MI1", "币别不能为空");
        AccountRecord noAutoCreate = adjust("MI2", "10");
        // With no existing account and automatic creation off, the record has no account to move.
        noAutoCreate.setIsAutoCreateRebateAccount(false);
        assertFailure(run(noAutoCreate).get(0), "MI2", "对应资金池账户数据不存在。");
        assertEquals(0, TestData.accounts().length);
    }

    @Test
    void orderMayOverdrawOnlyWhenTheSettingAllowsIt() {
        ok(adjust("MI1", "100"));
        assertFailure(run(rec("SO1", useAmount, "120")).get(0), "SO1", "资金账户余额不足，扣减失败。");
        assertAccount("100/0/100");
        System.setProperty("allowOrderNegative", "true");
        // The same overdraft now passes: 100 − 120 = −20.
        ok(rec("SO1", useAmount, "120"));
        assertAccount("-20/0/-20");
    }

    @Test
    void itemAccountReleasesBeforeItOccupiesInOneBill() {
        long itemType = TestData.baseData("accounttype", "AT2", "issupportitem", true);
        // The item account has balance 100 and 4 occupied. Its supplement row below holds 10, with
        // 4 occupied and 6 available.
        long accountId = f.account("100", "4", "accounttype", itemType, "type", "A");
        long item = TestData.baseData("item", "I1");
        long supplement = (Long) TestData.save("occba_supplement", "org", f.org, "channel", f.channel, "item", item,
                "rebateaccount", accountId, "supqty", BigDecimal.TEN, "occupyqty", new BigDecimal("4"),
                "availableqty", new BigDecimal("6")).getPkValue();
        AccountRecord release = itemRec(itemType, item, amountRelease, "4");
        AccountRecord occupy = itemRec(itemType, item, amountOccupy, "8");
        // The release of 4 is listed before the occupy of 8 in the same bill: 4 − 4 + 8 = 8
        // occupied and 10 − 8 = 2 available. Occupying 8 first would exceed the 6 available.
        ok(release, occupy);
        DynamicObject pool = BusinessDataServiceHelper.loadSingle(supplement, "occba_supplement");
        assertNum("8", pool.getBigDecimal("occupyqty"));
        assertNum("2", pool.getBigDecimal("availableqty"));
        assertNum("8", TestData.account(accountId).getBigDecimal("occupyamount"));
    }

    @Test
    void aSupplementRowCreatedWhileCheckingTakesEachQuantityOnce() {
        long itemType = TestData.baseData("accounttype", "AT2", "issupportitem", true);
        long accountId = f.account("100", "0", "accounttype", itemType, "type", "A");
        long item = TestData.baseData("item", "I1");
        AccountRecord first = itemRec(itemType, item, billClose, "3");
        AccountRecord second = itemRec(itemType, item, billClose, "2");
        // No supplement row exists, so the first record creates one.
        first.setIsAutoCreateItemSupp(true);
        second.setIsAutoCreateItemSupp(true);
        ok(first, second);
        // 3 + 2 = 5 on the single row, and the account balance is 100 + 5 = 105.
        assertNum("5", BusinessDataServiceHelper.load("occba_supplement", null, null)[0].getBigDecimal("supqty"));
        assertNum("105", TestData.account(accountId).getBigDecimal("balance"));
    }

    @Test
    void anAccountCreatedForAFailedBillServesTheNextBillOfItsKey() {
        // the bills are grouped in a hash map by bill number: A1 is checked before B1
        AccountRecord use = rec("A1", useAmount, "500");
        // Using 500 on an account that does not exist yet creates one with 0, so this bill fails.
        use.setIsAutoCreateRebateAccount(true);
        List<ServiceResult> results = run(use, adjust("B1", "100"));
        assertEquals(List.of(false, true), List.of(results.get(0).isSuccess(), results.get(1).isSuccess()));
        // B1's adjust reuses the account created for A1, so there is still one account, holding
        // 100.
        assertEquals(1, TestData.accounts().length);
        assertAccount("100/0/100");
    }

    private AccountRecord itemRec(long itemType, long item, AccountUpdateTypeEnum type, String qty) {
        AccountRecord record = rec("SO1", type, qty);
        record.setAccountType(itemType);
        ItemSup sup = new ItemSup();
        sup.setItemId(item);
        // The item quantity equals the record's amount.
        sup.setUpdateQty(new BigDecimal(qty));
        record.setSupList(Collections.singletonList(sup));
        return record;
    }

    private AccountRecord adjust(String billNo, String amount) {
        AccountRecord record = rec(billNo, balanceAdjust, amount);
        record.setBillType("E");
        record.setIsAutoCreateRebateAccount(true);
        return record;
    }

    private AccountRecord rec(String billNo, AccountUpdateTypeEnum type, String amount) {
        // The fixture record takes the bill number, "B", the update type's value and the amount.
        return f.record(billNo, "B", type.getValue(), amount);
    }

    private static List<ServiceResult> run(AccountRecord... records) {
        return RebateServiceInvokeHelper.getRebateServiceResultList(Arrays.asList(records));
    }

    private static void ok(AccountRecord... records) {
        for (ServiceResult result : run(records)) {
            assertTrue(result.isSuccess(), result.getErrorMsg());
        }
    }

    private static void assertFailure(ServiceResult result, String billNo, String message) {
        assertFalse(result.isSuccess());
        // Failures carry code 500, and the message starts with the bill number.
        assertEquals(500, result.getCode());
        assertTrue(result.getErrorMsg().startsWith("单据编码为" + billNo + ":"), result.getErrorMsg());
        assertTrue(result.getErrorMsg().contains(message), result.getErrorMsg());
    }

    /** "balance/occupied/available" of the one account. */
    private static void assertAccount(String amounts) {
        assertEquals(amounts, TestData.amounts((Long) TestData.accounts()[0].getPkValue()));
    }

    /** The last flow written, as "transaction before>after change" (the record code does not link flows to the account). */
    private static void assertFlow(String flow) {
        assertTrue(TestData.flows().endsWith(flow), TestData.flows());
    }

    private static void assertNum(String expected, BigDecimal actual) {
        // Trailing zeros are stripped, so 8 and 8.00 compare equal.
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), actual.stripTrailingZeros());
    }
}
