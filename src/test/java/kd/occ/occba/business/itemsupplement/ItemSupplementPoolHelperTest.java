/*
 * Checks the item lines of an item-supporting account, first through the pool operations and then
 * through the calculation service. Each test starts from a reset store with no account. The first
 * settlement payment creates the account and its supplement row, and later calls move the row's
 * quantities. pools() and records() read the rows and their update records back as strings, and a
 * failing call leaves both unchanged.
 */
package kd.occ.occba.business.itemsupplement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.occ.occba.business.itemsupplement.ItemSupplementProviderTest.NAMES;
import static kd.occ.occba.business.itemsupplement.ItemSupplementProviderTest.pools;
import static kd.occ.occba.business.itemsupplement.ItemSupplementProviderTest.records;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;
import kd.occ.occba.business.rebate.RebateAccountPoolHelper;
import kd.occ.occba.business.rebateservice.RebateServiceInvokeHelper;

/**
 * Item lines of an item-supporting account: through the locked pool operations and the calculation service.
 */
class ItemSupplementPoolHelperTest {

    private PoolFixture f;

    private long item, material, aux, unit;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(true);
        item = TestData.baseData("item", "I1");
        material = TestData.baseData("material", "M1");
        aux = TestData.baseData("auxproperty", "A1");
        unit = TestData.baseData("measureunit", "U1");
    }

    /** A record of the bill with item lines of (item id, quantity) pairs. */
    private AccountRecord record(String billNo, String billType, String updateType, int amount, long... itemQty) {
        // The bill id comes from the hash of the bill number, so records of one number share a
        // bill; quantities come in (item, quantity) pairs, and an odd count would index past the
        // end.
        AccountRecord r = f.record(billNo, billType, updateType, String.valueOf(amount));
        for (int i = 0; i < itemQty.length; i += 2) {
            ItemSup sup = new ItemSup();
            sup.setItemId(itemQty[i]);
            sup.setMaterialId(material);
            sup.setAuxptyId(aux);
            sup.setUnitId(unit);
            sup.setUpdateQty(BigDecimal.valueOf(itemQty[i + 1]));
            r.getSupList().add(sup);
        }
        return r;
    }

    private ServiceResult pool(Function<List<AccountRecord>, ServiceResult> operation, int amount, int qty) {
        // Every pool call uses bill P of type A with no update type and a single line for the test
        // item.
        return operation.apply(List.of(record("P", "A", null, amount, item, qty)));
    }

    private ServiceResult invoke(AccountRecord record) {
        // One record in must give exactly one result.
        List<ServiceResult> results = RebateServiceInvokeHelper.getRebateServiceResultList(List.of(record));
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    void poolOperationsMoveTheItemLines() {
        assertEquals(200, pool(RebateAccountPoolHelper::settlementPayment, 100, 5).getCode());
        // The store had no account before, so the payment created it and linked the supplement row
        // to it.
        DynamicObject account = TestData.accounts()[0];
        assertEquals(account.getPkValue(),
                BusinessDataServiceHelper.load("occba_supplement", null, null)[0].getDynamicObject("rebateaccount").getPkValue());
        assertEquals(List.of("5/0/5"), pools());
        pool(RebateAccountPoolHelper::settlementPayment, 50, 4);
        assertEquals(List.of("9/0/9"), pools());
        // The figures read as total/occupied/available: occupying 4 of 9 gives 9/4/5.
        assertEquals(200, pool(RebateAccountPoolHelper::balanceOccupy, 10, 4).getCode());
        assertEquals(List.of("9/4/5"), pools());
        // Releasing 1 lowers the occupied quantity only, and its record shows a change of -1.
        pool(RebateAccountPoolHelper::releaseOccupy, 5, 1);
        assertEquals(List.of("9/3/6"), pools());
        // Using 2 lowers both total and occupied: 9 - 2 = 7 and 3 - 2 = 1, so available stays 6.
        pool(RebateAccountPoolHelper::useBalance, 5, 2);
        assertEquals(List.of("7/1/6"), pools());
        // A use release of 1 adds to the total only: 8/1/7.
        pool(RebateAccountPoolHelper::useBalanceRelease, 5, 1);
        assertEquals(List.of("8/1/7"), pools());
        pool(RebateAccountPoolHelper::balanceAdjustment, 5, 2);
        assertEquals(List.of("10/1/9"), pools());
        // One record per call, in call order: the letter, total before > after, then the change.
        assertEquals(List.of("B:0>5(5)", "B:5>9(4)", "C:9>9(4)", "D:9>9(-1)", "E:9>7(2)", "F:7>8(1)", "A:8>10(2)"), records());
    }

    @Test
    void poolOperationsRejectMissingLinesAndShortQuantities() {
        pool(RebateAccountPoolHelper::settlementPayment, 100, 5);
        ServiceResult over = pool(RebateAccountPoolHelper::balanceOccupy, 1, 6);
        // Occupying 6 with 5 available fails with code 500 and the item names in the message.
        assertEquals(500, over.getCode());
        assertEquals("调用余额冻结接口失败，原因是：" + NAMES + "对应的货补池数据更新后可用数量不允许小于0。", over.getErrorMsg());
        ServiceResult noLines = RebateAccountPoolHelper.settlementPayment(List.of(record("P", "A", null, 1)));
        assertEquals("调用结算支付接口失败，原因是：" + PoolFixture.NO_ITEM_LINES, noLines.getErrorMsg());
        // Neither failure changed the row.
        assertEquals(List.of("5/0/5"), pools());
    }

    @Test
    void calculationServiceChecksAndMovesTheItemLines() {
        pool(RebateAccountPoolHelper::settlementPayment, 100, 10);
        // Through the service, the message is prefixed with the bill number.
        ServiceResult noLines = invoke(record("N1", "B", "B", 10));
        assertEquals(500, noLines.getCode());
        assertEquals("单据编码为N1:" + PoolFixture.NO_ITEM_LINES, noLines.getErrorMsg());

        // Update type B through the service occupies: 4 of 10 gives 10/4/6.
        assertTrue(invoke(record("O1", "B", "B", 10, item, 4)).isSuccess());
        assertEquals(List.of("10/4/6"), pools());
        ServiceResult over = invoke(record("O2", "B", "B", 10, item, 7));
        assertEquals("单据编码为O2:" + NAMES + "对应的货补池数据更新后可用数量不允许小于0。", over.getErrorMsg());
        assertEquals(List.of("10/4/6"), pools());

        // Update type D uses 3: the total goes 10 - 3 = 7 and occupied 4 - 3 = 1.
        assertTrue(invoke(record("U1", "B", "D", 5, item, 3)).isSuccess());
        assertEquals(List.of("7/1/6"), pools());
        // Bill type C passes without item lines, leaves the row alone and writes no item record.
        assertTrue(invoke(record("ADJ", "C", "A", 5)).isSuccess());
        assertEquals(List.of("7/1/6"), pools());
        assertEquals(List.of("B:0>10(10)", "C:10>10(4)", "E:10>7(3)"), records());
    }

    @Test
    void calculationServiceAutoCreatesMissingItemRows() {
        pool(RebateAccountPoolHelper::settlementPayment, 100, 10);
        long item2 = TestData.baseData("item", "I2");
        long item3 = TestData.baseData("item", "I3");
        // Item I2 has no row yet; with auto-create on, the adjustment makes one holding 3.
        AccountRecord adjust = record("AC1", "E", "A", 5, item2, 3);
        adjust.setIsAutoCreateItemSupp(true);
        assertTrue(invoke(adjust).isSuccess());
        assertEquals(List.of("10/0/10", "3/0/3"), pools());
        assertEquals(List.of("B:0>10(10)", "A:0>3(3)"), records());

        // I3 would need a new row, but the test item asks for 50 of 10; the whole record fails,
        // and no row for I3 remains.
        AccountRecord failing = record("AC2", "B", "B", 1, item3, 1, item, 50);
        failing.setIsAutoCreateItemSupp(true);
        assertTrue(invoke(failing).getErrorMsg().endsWith("可用数量不允许小于0。"));
        assertEquals(List.of("10/0/10", "3/0/3"), pools());
    }
}
