/*
 * Checks balanceUpdate, which applies enabled balance update rules to money income bills for an
 * operation. Each rule maps bill fields to rebate account dimensions, balance columns and flow
 * record columns. Every applied entry changes or creates an account and writes a flow with status
 * A. Rollback sets earlier flows to status B and adds B-status reversal rows, so flows("A") lists
 * what is currently in effect. The rule, row and bill helpers build the data; assertAccount and
 * assertAmounts read the outcome.
 */
package kd.occ.occba.business.rebateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RebateAccountServiceHelperTest {

    private static final String BILL = "occba_moneyincome";

    private PoolFixture f;

    /**
     * A second settlement org, so one bill can touch two accounts.
     */
    private long org2;

    private long flowType;

    /**
     * Counter that gives each test bill a distinct number, MI-1, MI-2 and so on.
     */
    private int bills;

    private long rollbackFlowType;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
        org2 = TestData.baseData("org", "O2");
        // Flow type written on reversal rows; the main flow type points to it as its rollback flow
        // type.
        rollbackFlowType = (Long) TestData.save("ocdbd_balflowtype", "updatetrans", "K").getPkValue();
        flowType = (Long) TestData.save("ocdbd_balflowtype", "updatetrans", "A", "rollbacktrans", "B",
                "rollbackflowtype", rollbackFlowType).getPkValue();
    }

    /** audit, audit again with automatic re-operation rollback, then unaudit */
    @Test
    void auditReAuditAndUnaudit() {
        // Arguments: update operations, rollback operations, update type "0" (add), negative
        // control off, plus a non-rolled-back occupied column.
        rule(",audit,", ",unaudit,", "0", "0", true);
        long found = f.account("10", "0", "currency", f.currency, "type", "A");
        // Two entries: 60 for the fixture org, which has an existing account with balance 10, and
        // 40 for org2, which has none.
        DynamicObject bill = bill("C", f.org, 60, org2, 40);

        List<Map<String, Object>> results = update(bill, "audit");
        assertEquals(2, results.size());
        long created = TestData.accounts()[1].getLong("id");
        // 10 + 60 = 70 balance and 60 occupied, because both columns take the entry amount. org2
        // gets a new account with 40/40.
        assertAccount(found, 70, 60);
        assertAccount(created, 40, 40);
        assertTrue(TestData.account(created).getString("number").startsWith("ocdbd_rebateaccount-"));
        List<DynamicObject> flows = flows("A");
        assertEquals(2, flows.size());
        DynamicObject flow = flows.get(0);
        assertEquals(List.of(true, flow.getLong("id"), found), List.of(results.get(0).get("success"),
                results.get(0).get("flowrecordid"), results.get(0).get("rebateaccountid")));
        assertEquals(List.of("A", "audit", "审核", bill.getString("billno"), bill.getLong("id"),
                        bill.getDynamicObjectCollection("entryentity").get(0).getLong("id"), flowType),
                List.of(flow.getString("transaction"), flow.getString("operation"), flow.getString("operationname"),
                        flow.getString("sourcebillno"), flow.getLong("sourcebillid"), flow.getLong("entry"),
                        flow.getLong("balflowtype")));
        assertAmounts(flow, 60, 60);

        // Auditing again rolls back the two live flows and reapplies them, so the balances do not
        // change. B then holds the 2 old flows plus 2 audit rollback rows.
        update(bill, "audit");
        assertAccount(found, 70, 60);
        assertAccount(created, 40, 40);
        assertEquals(2, flows("A").size());
        assertEquals(4, flows("B").size());
        assertEquals(2, flows("B").stream().filter(f -> "审核回滚".equals(f.getString("operationname"))).count());

        update(bill, "unaudit");
        // Unaudit takes the balance back to 10, but occupied stays at 60, because that column's
        // isrollback flag is false.
        assertAccount(found, 10, 60);
        assertAccount(created, 0, 40);
        assertEquals(0, flows("A").size());
        DynamicObject reversal = flows("B").stream().filter(f -> "unaudit".equals(f.getString("operation")))
                .filter(f -> f.getLong("rebateaccount") == found).findFirst().get();
        assertEquals(List.of("B", rollbackFlowType, "反审核"), List.of(reversal.getString("transaction"),
                reversal.getLong("balflowtype"), reversal.getString("operationname")));
        // The reversal carries −60 on balance and no occupied key at all.
        assertAmounts(reversal, -60, null);
    }

    /** a subtracting rule: with negative control the bill fails and nothing changes; without it the balance goes negative */
    @Test
    void subtractWithAndWithoutNegativeControl() {
        // Update type "1" subtracts, and negative control "1" refuses a negative available
        // balance.
        DynamicObject rule = rule(",submit,", ",unsubmit,", "1", "1", false);
        long account = f.account("100", "0", "currency", f.currency, "type", "A");
        // Both entries land on the same account: 100 − 60 − 70 = −30, which is the shortfall the
        // message reports.
        DynamicObject bill = bill("C", f.org, 60, f.org, 70);

        Map<String, Object> result = update(bill, "submit").get(0);
        assertEquals(false, result.get("success"));
        assertTrue(result.get("message").toString().contains("资金池余额表-可用余额不足，可用余额短缺：-30"));
        assertAccount(account, 100, 0);
        assertEquals(1, TestData.accounts().length);
        assertEquals(0, flows("A").size());
        // a failing bill does not stop the other bills of its batch
        List<Map<String, Object>> results = RebateAccountServiceHelper.balanceUpdate(new DynamicObject[]{bill("C", f.org, 130),
                bill("C", f.org, 140), bill("C", f.org, 150)}, "submit", null);
        // All three bills exceed the balance of 100, and each gets its own failure entry.
        // distinct() counts bill numbers, not result rows.
        assertEquals(3, results.stream().filter(r -> Boolean.FALSE.equals(r.get("success"))).map(r -> r.get("billno")).distinct().count());

        rule.set("negativectrl", "0");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Without negative control both entries apply and two results come back. get(1) is the
        // second entry's −70 flow.
        assertEquals(2, update(bill, "submit").size());
        assertAccount(account, -30, 0);
        assertAmounts(flows("A").get(1), -70, null);
    }

    /** delete reverses the flows of the bills that have them */
    @Test
    void deleteReversesFlows() {
        rule(",audit,", ",unaudit,delete,", "0", "0", false);
        DynamicObject withFlows = bill("C", f.org, 60);
        update(withFlows, "audit");
        long account = TestData.accounts()[0].getLong("id");

        // Delete is a rollback operation here. It reverses the audited bill's flow, returns no
        // result rows and leaves the bill without flows alone.
        assertEquals(0, RebateAccountServiceHelper.balanceUpdate(new DynamicObject[]{bill("C", f.org, 5), withFlows},
                "delete", null).size());
        assertAccount(account, 0, 0);
        assertEquals(0, flows("A").size());
        // The original flow is now B, plus its reversal row.
        assertEquals(2, flows("B").size());
    }

    /** getBillData skips a bill without flows and keys the rows by the bill id */
    @Test
    void billDataOfBillsWithFlows() {
        DynamicObject rule = rule(",audit,", ",delete,", "0", "0", false);
        DynamicObject none = bill("C", f.org, 5);
        DynamicObject withFlows = bill("C", f.org, 60, org2, 40);
        TestData.save("occba_flowrecord", "sourcebillid", withFlows.getLong("id"));

        // One row per entry of the bill with flows: 60/org and 40/org2. get(1) is the org2 entry.
        List<Map<String, Object>> rows = RebateAccountServiceHelper.getBillData(rule,
                new DynamicObject[]{none, withFlows}, BILL);
        assertEquals(2, rows.size());
        Map<String, Object> row = rows.get(1);
        assertEquals(List.of(withFlows.getPkValue(), org2, f.customer, "A", new BigDecimal(40), rule.getPkValue()),
                List.of(row.get("id"), row.get("org"), row.get("customer"), row.get("type"), row.get("balance"),
                        row.get("balupdateruleid")));

        rule.getDynamicObjectCollection("dimdataentity").removeIf(d -> "org".equals(d.getString("dimbalcol")));
        // header dimensions with entry-level update and flow columns: the header row and a row per entry
        assertEquals(3, RebateAccountServiceHelper.getBillData(rule, new DynamicObject[]{none, withFlows}, BILL).size());
        rule.getDynamicObjectCollection("updatedataentity").clear();
        rule.getDynamicObjectCollection("flowdataentity").clear();
        // With no update or flow columns, only the header dimensions remain, giving one row. The
        // bill with no flows is still skipped.
        rows = RebateAccountServiceHelper.getBillData(rule, new DynamicObject[]{none, withFlows}, BILL);
        assertEquals(List.of(Map.of("id", withFlows.getPkValue(), "customer", f.customer, "channel", f.channel,
                "accounttype", f.type, "currency", f.currency, "type", "A", "balupdateruleid", rule.getPkValue())), rows);
    }

    /** a rollback rule that drops a bill without flows leaves the bill to a later update rule of the operation */
    @Test
    void rollbackRuleWithoutFlowsLeavesTheBillToAnUpdateRule() {
        // This rule rolls back on submit. The bill has no flows yet, so it does nothing with it.
        rule(",audit,", ",submit,", "0", "0", false);
        DynamicObject update = rule(",submit,", ",unsubmit,", "0", "0", false);
        // Priority 1 orders this update rule after the rollback rule, and it still adds the 60.
        update.set("priority", 1);
        SaveServiceHelper.save(new DynamicObject[]{update});
        update(bill("C", f.org, 60), "submit");
        assertEquals(1, TestData.accounts().length);
        assertAccount(TestData.accounts()[0].getLong("id"), 60, 0);
    }

    /** a lock conflict on the bill's second rule undoes what its first rule wrote */
    @Test
    void lockConflictOnASecondRuleUndoesTheFirst() throws Exception {
        rule(",audit,", ",unaudit,", "0", "0", false);
        DynamicObject second = rule(",audit,", ",unaudit,", "0", "0", false);
        // The second rule leaves out org, so its dimension key lacks settleorgid. The key locked
        // below is exactly that key.
        second.getDynamicObjectCollection("dimdataentity").removeIf(d -> "org".equals(d.getString("dimbalcol")));
        second.set("priority", 1);
        SaveServiceHelper.save(new DynamicObject[]{second});
        long account = f.account("10", "0", "currency", f.currency, "type", "A");
        DynamicObject bill = bill("C", f.org, 60);
        DLock lock = DLock.create(String.format("paycustomerid:%d;paychannelid:%d;moneyaccountid:%d;currencyid:%d;",
                f.customer, f.channel, f.type, f.currency));
        lock.tryLock(0);
        try {
            // The update runs on another thread so that the lock held here is a real conflict.
            List<Map<String, Object>> results = CompletableFuture.supplyAsync(() -> update(bill, "audit")).get();
            assertTrue(results.stream().anyMatch(r -> Boolean.FALSE.equals(r.get("success"))));
        } finally {
            lock.unlock();
        }
        // The first rule's +60 and its flow are undone: the balance stays 10 and no live flow
        // remains.
        assertAccount(account, 10, 0);
        assertEquals(0, flows("A").size());
    }

    /** i_flowrecordids / i_rollbackflowrecordids: both sets are reversed, the first deleted, the second restored */
    @Test
    void flowWriteBack() {
        rule(",audit,", ",unaudit,", "0", "0", false);
        // Both entries use the fixture org. Audit takes the single account to 100 and unaudit
        // takes it back to 0.
        DynamicObject bill = bill("C", f.org, 60, f.org, 40);
        update(bill, "audit");
        update(bill, "unaudit");
        long account = TestData.accounts()[0].getLong("id");
        // The audit's 60 flow, now in status B. The exact JSON text of amountvalue is what selects
        // it.
        long source = flowId("{\"balance\":60}");
        long reversal = flowId("{\"balance\":-40}");

        RebateAccountServiceHelper.balanceUpdate(new DynamicObject[]{bill}, "audit",
                Map.of("i_flowrecordids", Set.of(source), "i_rollbackflowrecordids", Set.of(reversal)));
        // Only the write-back happens: 0 − 60 + 40 = −20. Had the entries been applied again, the
        // result would be 80.
        assertAccount(account, -20, 0);
        // The reversed reversal row is live again. The 60 source flow is deleted, which leaves 2
        // of the 4 B rows.
        assertEquals(List.of(reversal), flows("A").stream().map(f -> f.getLong("id")).collect(Collectors.toList()));
        assertEquals(2, flows("B").size());
    }

    /** no update for a bill outside the data filter, another source bill, another operation, or no bills */
    @Test
    void nothingMatches() {
        DynamicObject rule = rule(",audit,", ",unaudit,", "0", "0", false);
        // Status A fails the rule's data filter, which asks for billstatus C.
        assertEquals(0, update(bill("A", f.org, 60), "audit").size());
        assertEquals(0, update(bill("C", f.org, 60), "submit").size());
        // Pointing the rule at another source bill makes it stop applying to money income bills.
        rule.set("srcbill", "occba_balanceoccupy");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        assertEquals(0, update(bill("C", f.org, 60), "audit").size());
        assertEquals(0, TestData.accounts().length);

        List<Map<String, Object>> results = RebateAccountServiceHelper.balanceUpdate(new DynamicObject[0], "audit", null);
        // An empty batch gets a single failure map that names no bill.
        assertEquals(List.of(Map.of("success", false, "messagetype", "fail")), results);
    }

    /** the public helpers, and a batch with a bill whose dimension key another thread holds: the other bills still apply */
    @Test
    void publicHelpersAndLockConflict() throws Exception {
        DynamicObject rule = rule(",audit,", ",unaudit,", "0", "0", true);
        DynamicObject bill = bill("C", f.org, 60);
        update(bill, "audit");
        long account = TestData.accounts()[0].getLong("id");
        long flow = flows("A").get(0).getLong("id");

        // Arguments: entity, bill id, bill number, rule, flow ids to reverse, a flag, and then the
        // operation code and operation name written on the reversal.
        List<Map<String, Object>> results = RebateAccountServiceHelper.rollbackRebateAccount(BILL, bill.getLong("id"),
                bill.getString("billno"), rule, new Object[]{flow}, false, "2", "close", "关闭");
        assertEquals(List.of(true, flow), List.of(results.get(0).get("success"), results.get(0).get("rollbackflowrecordid")));
        // The balance goes back to 0 while occupied stays at 60, because that column is not rolled
        // back.
        assertAccount(account, 0, 60);
        assertEquals("关闭", flows("B").get(1).getString("operationname"));
        assertEquals("反审核", RebateAccountServiceHelper.getOperationItem(BILL, "unaudit"));
        // close is not one of this bill's operations, so there is no name for it.
        assertNull(RebateAccountServiceHelper.getOperationItem(BILL, "close"));
        assertTrue(RebateAccountServiceHelper.getRebateAccountCode().startsWith("ocdbd_rebateaccount-"));

        String key = String.format("settleorgid:%d;paycustomerid:%d;paychannelid:%d;moneyaccountid:%d;currencyid:%d;",
                org2, f.customer, f.channel, f.type, f.currency);
        long org3 = TestData.baseData("org", "O3");
        DLock lock = DLock.create(key);
        lock.tryLock(0);
        try {
            // the batch order comes from a HashSet: several rounds put the locked bill before the others (each conflict waits 3 s)
            for (int round = 1; round <= 6; round++) {
                // Each round makes a fresh bill of 40 for org2, whose key this thread holds.
                DynamicObject locked = bill("C", org2, 40);
                DynamicObject[] batch = {bill("C", f.org, 1), locked, bill("C", org3, 1)};
                results = CompletableFuture.supplyAsync(() -> RebateAccountServiceHelper.balanceUpdate(batch, "audit", null)).get();
                assertEquals(3, results.size());
                assertTrue(results.contains(Map.of("success", false, "billno", locked.getString("billno"),
                        "message", "单据对应的资金池余额存在并发锁（" + key + "），请稍后再试。")));
                // The other two bills apply even when the locked bill comes earlier in the batch.
                assertEquals(2, results.stream().filter(r -> Boolean.TRUE.equals(r.get("success"))).count());
            }
        } finally {
            lock.unlock();
        }
        // Six rounds of 1 for the fixture org: balance 0 + 6 = 6, occupied 60 + 6 = 66. The org3
        // bills share one new account, and org2 never gets one.
        assertAccount(account, 6, 66);
        assertEquals(2, TestData.accounts().length);
    }

    private List<Map<String, Object>> update(DynamicObject bill, String operation) {
        return RebateAccountServiceHelper.balanceUpdate(new DynamicObject[]{bill}, operation, null);
    }

    /** 规则：维度取单据的组织（分录）、客户、渠道、账户类型、币别及固定类型 A，余额加减分录金额，可选不回滚的占用金额 */
    private DynamicObject rule(String updateOps, String rollbackOps, String updateType, String negativeCtrl,
                               boolean occupy) {
        DynamicObject rule = TestData.save("ocdbd_balupdaterule", "srcbill", BILL, "balobj", "ocdbd_rebateaccount",
                "updatetype", updateType, "updateopval", updateOps, "rollbackopval", rollbackOps, "status", "C",
                "enable", "1", "negativectrl", negativeCtrl, "autoreoprollback", true, "datafilterformula",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}}");
        // Every dimension except type comes from a bill column (value type "1"). Type is fixed by
        // the formula "A" (value type "4"). settleorgid is read per entry, so one bill can reach
        // several orgs.
        rows(rule, "dimdataentity", "dimbalcol", "dimvaltype", "dimbillcol", "dimfixedvalue", "org", "1", "settleorgid",
                null, "customer", "1", "paycustomerid", null, "channel", "1", "paychannelid", null, "accounttype", "1",
                "moneyaccountid", null, "currency", "1", "currencyid", null, "type", "4", null, formula("A"));
        rows(rule, "updatedataentity", "updatebalcol", "updatevaltype", "updatebillcol", "isrollback",
                "balance", "1", "recamount", true);
        if (occupy) {
            rows(rule, "updatedataentity", "updatebalcol", "updatevaltype", "updatebillcol", "isrollback",
                    "occupyamount", "1", "recamount", false);
        }
        // Bill entity and flow type are fixed formulas (value type "2"). The other columns copy
        // bill fields, with the entry id coming from entryentity.id.
        rows(rule, "flowdataentity", "flowcol", "flowvaltype", "flowbillcol", "flowfixedvalue", "sourcebillid", "1", "id",
                null, "sourcebillno", "1", "billno", null, "entry", "1", "entryentity.id", null, "billentity", "2", null,
                formula(BILL), "balflowtype", "2", null, formula(String.valueOf(flowType)));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    /** 按四个字段名逐行添加分录 */
    private static void rows(DynamicObject rule, String entry, Object... fieldsAndValues) {
        // The first four values are field names. After them, each group of four is one row's
        // values, so i starts at 4 and the values are read as i + j.
        for (int i = 4; i < fieldsAndValues.length; i += 4) {
            DynamicObject row = rule.getDynamicObjectCollection(entry).addNew();
            for (int j = 0; j < 4; j++) {
                row.set((String) fieldsAndValues[j], fieldsAndValues[i + j]);
            }
        }
    }

    private static String formula(String expression) {
        return "{\"expression\":\"" + expression + "\"}";
    }

    /** 收款单：客户、渠道、账户类型、币别固定，分录为 组织, 金额 对 */
    private DynamicObject bill(String status, Object... orgAmounts) {
        // The pre-increment makes the first bill MI-1.
        DynamicObject bill = TestData.save(BILL, "billno", "MI-" + ++bills, "billstatus", status, "paycustomerid", f.customer,
                "paychannelid", f.channel, "moneyaccountid", f.type, "currencyid", f.currency);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // The values come in (org, amount) pairs. An odd count would read past the end.
        for (int i = 0; i < orgAmounts.length; i += 2) {
            DynamicObject entry = entries.addNew();
            entry.set("settleorgid", orgAmounts[i]);
            entry.set("recamount", orgAmounts[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static List<DynamicObject> flows(String status) {
        return QueryServiceHelper.query("occba_flowrecord", "id,transaction,operation,operationname,sourcebillno,"
                + "sourcebillid,entry,balflowtype,rebateaccount,amountvalue", new QFilter("flowstatus", "=", status).toArray());
    }

    private static long flowId(String amountValue) {
        return flows("B").stream().filter(f -> amountValue.equals(f.getString("amountvalue"))).findFirst().get().getLong("id");
    }

    private static void assertAccount(long id, long balance, long occupy) {
        DynamicObject account = TestData.account(id);
        // Available balance is checked too, and it must equal balance minus occupied.
        assertEquals(List.of(balance, occupy, balance - occupy), List.of(account.getBigDecimal("balance").longValueExact(),
                account.getBigDecimal("occupyamount").longValueExact(), account.getBigDecimal("availablebalance").longValueExact()));
    }

    private static void assertAmounts(DynamicObject flow, long balance, Object occupy) {
        JSONObject amounts = JSONObject.parseObject(flow.getString("amountvalue"));
        // compareTo ignores scale, so 60 and 60.00 both pass.
        assertEquals(0, amounts.getBigDecimal("balance").compareTo(BigDecimal.valueOf(balance)));
        // Occupied uses equals, and null asserts that the key is absent from the JSON.
        assertEquals(occupy == null ? null : new BigDecimal(occupy.toString()), amounts.getBigDecimal("occupyamount"));
    }
}
