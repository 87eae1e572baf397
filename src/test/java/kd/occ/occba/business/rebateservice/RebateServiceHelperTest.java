/*
 * Checks RebateServiceHelper in two areas. The first is the account query driven by a rule's
 * dimension rows against a money income bill. The second is creating and releasing distributed
 * locks per account key for a list of AccountRecords. The lock checks reuse LockTest.freeElsewhere
 * to probe from another thread while this thread holds the locks.
 */
package kd.occ.occba.business.rebateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.business.TestData;

import org.junit.jupiter.api.Test;

class RebateServiceHelperTest {

    /** type A ignores the receive channel, type B org and customer; an empty customer also matches null */
    @Test
    void queryRebateAccountByRuleDimensions() {
        TestData.reset();
        long org1 = TestData.baseData("org", "O1");
        long org2 = TestData.baseData("org", "O2");
        long customer = TestData.baseData("customer", "C1");
        long channel1 = TestData.baseData("channel", "CH1");
        long channel2 = TestData.baseData("channel", "CH2");
        // The bill sets no customer. Its entry gives org1 and channel1.
        DynamicObject bill = TestData.save("occba_moneyincome", "billno", "MI-1");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("settleorgid", org1);
        entry.set("settlechannel", channel1);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Accounts: (type, org, customer with 0 meaning none, receive channel).
        long a1 = account("A", org1, 0, channel2);
        account("A", org2, 0, channel1);
        long b1 = account("B", org2, customer, channel1);
        account("B", org1, 0, channel2);

        // Type A matches org1 and the empty customer against a null customer, and ignores a1's
        // receive channel, channel2.
        assertEquals(List.of(a1), ids(RebateServiceHelper.queryRebateAccount(bill, rule("A"))));
        // Type B matches channel1 only: b1's org2 and its customer do not count against it.
        assertEquals(List.of(b1), ids(RebateServiceHelper.queryRebateAccount(bill, rule("B"))));
    }

    /** one lock per distinct account key, all released by batchReleaseDLockList */
    @Test
    void batchLocks() throws Exception {
        List<AccountRecord> records = List.of(record(1), record(1), record(2));
        // Only the org is set, so the two org 1 records share one key and two locks come back.
        List<DLock> locks = RebateServiceHelper.batchCreateDLockList(records);
        assertEquals(2, locks.size());
        // Both keys are held by this thread, so neither can be taken from elsewhere.
        assertFalse(LockTest.freeElsewhere(records.get(0).getKey()) || LockTest.freeElsewhere(records.get(2).getKey()));
        RebateServiceHelper.batchReleaseDLockList(locks);
        assertTrue(LockTest.freeElsewhere(records.get(0).getKey()) && LockTest.freeElsewhere(records.get(2).getKey()));
    }

    private static long rule(String type) {
        DynamicObject rule = TestData.save("ocdbd_balupdaterule", "srcbill", "occba_moneyincome", "balobj",
                "ocdbd_rebateaccount", "status", "C", "enable", "1");
        // Each array is (balance column, value type, bill column, fixed formula). Type is fixed
        // per call, and the other dimensions read bill columns.
        String[][] dims = {{"org", "1", "settleorgid", null}, {"customer", "1", "paycustomerid", null},
            {"receivechannel", "1", "settlechannel", null}, {"type", "4", null, "{\"expression\":\"" + type + "\"}"}};
        for (String[] dim : dims) {
            DynamicObject row = rule.getDynamicObjectCollection("dimdataentity").addNew();
            row.set("dimbalcol", dim[0]);
            row.set("dimvaltype", dim[1]);
            row.set("dimbillcol", dim[2]);
            row.set("dimfixedvalue", dim[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return (Long) rule.getPkValue();
    }

    private static long account(String type, long org, long customer, long receiveChannel) {
        return (Long) TestData.save("ocdbd_rebateaccount", "type", type, "org", org, "customer", customer == 0 ? null : customer,
                "receivechannel", receiveChannel).getPkValue();
    }

    private static List<Long> ids(DynamicObject[] accounts) {
        return Arrays.stream(accounts).map(a -> (Long) a.getPkValue()).collect(Collectors.toList());
    }

    private static AccountRecord record(long org) {
        AccountRecord record = new AccountRecord();
        record.setOrgId(org);
        return record;
    }
}
