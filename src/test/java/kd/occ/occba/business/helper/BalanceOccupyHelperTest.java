package kd.occ.occba.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.TestData;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BalanceOccupyHelperTest {

    private long org;
    private long customer;
    private long channel;
    private long receiveChannel;
    private long accountType;
    private long currency;
    private long brandAccount;
    private long channelAccount;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.baseData("org", "O1");
        customer = TestData.baseData("customer", "C1");
        channel = TestData.baseData("channel", "CH1");
        receiveChannel = TestData.baseData("channel", "RC1");
        accountType = TestData.baseData("accounttype", "AT1", "issupportitem", false);
        currency = TestData.baseData("currency", "CNY");
        brandAccount = account("A", "org", org, "customer", customer);
        channelAccount = account("B", "receivechannel", receiveChannel);
    }

    @Test
    void freezeRaisesAndReleaseLowersTheOccupiedAmount() {
        DynamicObject[] bills = {bill("OB1", "A", "300"), bill("OB2", "B", "200")};
        for (ServiceResult result : BalanceOccupyHelper.updateRebateAccountList(bills, AccountUpdateTypeEnum.amountfrozen)) {
            assertTrue(result.isSuccess(), result.getErrorMsg());
        }
        assertOccupied(brandAccount, "300");
        assertOccupied(channelAccount, "200");

        RequestContext.get().setCurrUserId(7L);
        BalanceOccupyHelper.releaseBalanceOccupyBill(bills);
        assertOccupied(brandAccount, "0");
        assertOccupied(channelAccount, "0");
        for (DynamicObject bill : bills) {
            DynamicObject stored = load(bill);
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
            assertEquals(result.getBillId() == good.getLong("id"), result.isSuccess());
            assertTrue(result.isSuccess() || result.getErrorMsg().contains("冻结后账户可用金额不允许小于0。"));
        }
        assertOccupied(brandAccount, "300");
        BalanceOccupyHelper.updateOccupyBillOccupyStatus(results, "B");
        assertEquals("B", load(good).getString("occupystatus"));
        assertEquals("A", load(tooBig).getString("occupystatus"));

        BalanceOccupyHelper.releaseBalanceOccupyBill(new DynamicObject[]{tooBig});
        assertOccupied(brandAccount, "300");
        assertEquals("A", load(tooBig).getString("occupystatus"));
        assertNull(load(tooBig).get("releasedate"));
    }

    private long account(String type, Object... dims) {
        DynamicObject account = TestData.save("ocdbd_rebateaccount", dims);
        account.set("channel", channel);
        account.set("accounttype", accountType);
        account.set("setcurrency", currency);
        account.set("type", type);
        account.set("balance", new BigDecimal("1000"));
        account.set("availablebalance", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{account});
        return account.getLong("id");
    }

    private DynamicObject bill(String billNo, String occupyType, String amount) {
        DynamicObject bill = TestData.save("occba_occupybalance_pp", "billno", billNo, "occupytype", occupyType,
                "occupystatus", "A", "org", org, "receivechannel", receiveChannel);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("customer", customer);
        entry.set("accounttype", accountType);
        entry.set("currency", currency);
        entry.set("channel", channel);
        entry.set("occupyamount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "occba_occupybalance_pp");
    }

    private static void assertOccupied(long accountId, String occupied) {
        DynamicObject account = TestData.account(accountId);
        assertEquals(0, new BigDecimal(occupied).compareTo(account.getBigDecimal("occupyamount")));
        assertEquals(0, new BigDecimal("1000").subtract(new BigDecimal(occupied))
                .compareTo(account.getBigDecimal("availablebalance")));
    }
}
