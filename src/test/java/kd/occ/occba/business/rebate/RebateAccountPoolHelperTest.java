/*
 * Tests the batch operations of RebateAccountPoolHelper. Each returns a ServiceResult with code
 * 200 and a message on success, or code 500 with an error message naming the operation. Accounts
 * come from PoolFixture, and results are read back from TestData as balance/occupied/available and
 * as the flow log. The failure cases check that a rejected batch changes neither the accounts nor
 * the flows.
 */
package kd.occ.occba.business.rebate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

class RebateAccountPoolHelperTest {

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @Test
    void settlementPaymentCreatesAccountsInABatchThenAddsToThem() {
        AccountRecord other = f.record("20");
        other.setCurrencyId(TestData.baseData("currency", "USD"));
        // The two records in the fixture currency share one key and land in one new account, while
        // the USD record lands in another; both accounts are created in this one call.
        ServiceResult result = RebateAccountPoolHelper.settlementPayment(List.of(f.record("100"), f.record("50"), other));
        assertEquals(200, result.getCode());
        assertEquals("调用结算支付接口成功。", result.getData());
        DynamicObject[] accounts = TestData.accounts();
        assertEquals(2, accounts.length);
        assertNotEquals(accounts[0].getString("number"), accounts[1].getString("number"));
        // Load order is not fixed, so the account in the fixture currency is picked by its
        // settlement currency.
        long id = (Long) accounts[accounts[0].getLong("setcurrency") == f.currency ? 0 : 1].getPkValue();
        assertEquals("150/0/150", TestData.amounts(id));
        assertEquals("A", TestData.account(id).getString("type"));
        assertEquals("A 0>100 100; A 100>150 50; A 0>20 20", TestData.flows());

        // A second call finds the existing account and adds 150+30=180 instead of creating a new
        // one.
        assertEquals(200, RebateAccountPoolHelper.settlementPayment(List.of(f.record("30"))).getCode());
        assertEquals(2, TestData.accounts().length);
        assertEquals("180/0/180", TestData.amounts(id));
        assertEquals("A 0>100 100; A 100>150 50; A 0>20 20; A 150>180 30", TestData.flows());
    }

    @Test
    void occupyAndReleaseMoveTheOccupiedAmountWithinTheBalance() {
        long id = f.account("100", "0");
        assertEquals(200, RebateAccountPoolHelper.balanceOccupy(List.of(f.record("30"))).getCode());
        // Occupying 30 and then releasing 10 leaves 20 occupied; both flows keep the balance at
        // 100, and the release logs -10.
        assertEquals(200, RebateAccountPoolHelper.releaseOccupy(List.of(f.record("10"))).getCode());
        assertEquals("100/20/80", TestData.amounts(id));
        assertEquals("C 100>100 30; D 100>100 -10", TestData.flows());

        // The 20 already occupied plus 90 exceeds the balance of 100.
        ServiceResult over = RebateAccountPoolHelper.balanceOccupy(List.of(f.record("90")));
        assertEquals(500, over.getCode());
        assertEquals("调用余额冻结接口失败，原因是：原账户占用金额为20，本次占用金额为90，占用总金额不允许大于账户金额。",
                over.getErrorMsg());
        assertEquals("100/20/80", TestData.amounts(id));
    }

    @Test
    void useAndUseReleaseMoveTheBalance() {
        long id = f.account("100", "40");
        AccountRecord use = f.record("30");
        // With updateOccupy set, using 30 also lowers the 40 occupied to 10, giving 70/10/60;
        // releasing 10 then restores balance to 80 and available to 70.
        use.setUpdateOccupy(true);
        assertEquals(200, RebateAccountPoolHelper.useBalance(List.of(use)).getCode());
        assertEquals(200, RebateAccountPoolHelper.useBalanceRelease(List.of(f.record("10"))).getCode());
        assertEquals("80/10/70", TestData.amounts(id));
        assertEquals("E 100>70 30; H 70>80 -10", TestData.flows());

        // 200 exceeds the balance of 80 and yields the balance message; 75 fits the balance but
        // exceeds the available 70 and yields the available-balance message.
        ServiceResult over = RebateAccountPoolHelper.useBalance(List.of(f.record("200")));
        assertEquals(500, over.getCode());
        assertEquals("调用订单使用接口失败，原因是：资金账户余额不足。", over.getErrorMsg());
        assertEquals("调用订单使用接口失败，原因是：原账户可用余额为70，本次抵扣金额为75，可用余额不允许小于0。",
                RebateAccountPoolHelper.useBalance(List.of(f.record("75"))).getErrorMsg());
        assertEquals("80/10/70", TestData.amounts(id));
    }

    @Test
    void balanceAdjustmentAddsSignedAmountsToExistingAccountsOnly() {
        long id = f.account("100", "0");
        // Signed amounts are applied in order: 100+20=120, then 120-50=70.
        assertEquals(200, RebateAccountPoolHelper.balanceAdjustment(List.of(f.record("20"), f.record("-50"))).getCode());
        assertEquals("70/0/70", TestData.amounts(id));
        assertEquals("B 100>120 20; B 120>70 -50", TestData.flows());

        AccountRecord missing = f.record("5");
        missing.setCurrencyId(TestData.baseData("currency", "USD"));
        ServiceResult none = RebateAccountPoolHelper.balanceAdjustment(List.of(missing));
        assertEquals(500, none.getCode());
        assertEquals("调用余额调整接口失败，原因是：调用资金池服务失败，入参对应的资金池账户均不存在或已被删除。", none.getErrorMsg());
        // With one existing and one missing account, the whole batch is refused and the message
        // names the missing key; the amounts and the two earlier flows stay as they were.
        assertEquals("调用余额调整接口失败，原因是：组织【O1】，客户【C1】，渠道【CH1】，账户类型【T1】，结算币别【USD】对应的资金池账户不存在或已被删除。",
                RebateAccountPoolHelper.balanceAdjustment(List.of(f.record("5"), missing)).getErrorMsg());
        assertEquals("70/0/70", TestData.amounts(id));
        assertEquals(2, TestData.flows().split("; ").length);
    }

    @Test
    void badRecordsAndItemAccountsWithoutItemLinesFail() {
        AccountRecord noId = f.record("5");
        // A zero source bill id is rejected before any account is touched.
        noId.setSourceBillId(0L);
        ServiceResult bad = RebateAccountPoolHelper.settlementPayment(List.of(noId));
        assertEquals(500, bad.getCode());
        assertEquals("调用结算支付接口失败，原因是：调用资金池服务失败，原因是：来源单据ID和来源单据分录ID不能为空。", bad.getErrorMsg());

        // Records from PoolFixture(true) fail with NO_ITEM_LINES both before and after an account
        // exists, and in useBalance as well; nothing is created or written.
        PoolFixture items = new PoolFixture(true);
        ServiceResult created = RebateAccountPoolHelper.settlementPayment(List.of(items.record("5")));
        assertEquals(500, created.getCode());
        assertEquals("调用结算支付接口失败，原因是：" + PoolFixture.NO_ITEM_LINES, created.getErrorMsg());
        assertEquals(0, TestData.accounts().length);
        long id = items.account("100", "0");
        assertEquals("调用结算支付接口失败，原因是：" + PoolFixture.NO_ITEM_LINES,
                RebateAccountPoolHelper.settlementPayment(List.of(items.record("5"))).getErrorMsg());
        assertEquals("调用订单使用接口失败，原因是：" + PoolFixture.NO_ITEM_LINES,
                RebateAccountPoolHelper.useBalance(List.of(items.record("5"))).getErrorMsg());
        assertEquals("100/0/100", TestData.amounts(id));
        assertEquals("", TestData.flows());
    }
}
