package kd.occ.occba.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.occba.business.TestData;
import kd.occ.occba.business.rebateservice.RebateServiceInvokeHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RebateAccountHelperTest {

    private long org;
    private long customer;
    private long channel;
    private long accountType;
    private long currency;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.baseData("org", "O1");
        customer = TestData.baseData("customer", "C1");
        channel = TestData.baseData("channel", "CH1");
        accountType = TestData.baseData("accounttype", "AT1", "issupportitem", false);
        currency = TestData.baseData("currency", "CNY");
    }

    @Test
    void anOrderWithAnOpenUseFailsUntilItIsReleased() {
        AccountRecord adjust = rec("MI1", "occba_moneyincome", AccountUpdateTypeEnum.balanceAdjust, "1000");
        adjust.setIsAutoCreateRebateAccount(true);
        calculate(adjust);
        calculate(rec("SO1", "ocbsoc_saleorder", AccountUpdateTypeEnum.useAmount, "300"));
        List<ServiceResult> results = check();
        assertEquals(1, results.size());
        assertFalse(results.get(0).isSuccess());
        assertEquals("SO1", results.get(0).getBillNo());
        assertEquals("编码为" + TestData.accounts()[0].getString("number") + "的资金池账户对应的发生金额不为0。",
                results.get(0).getErrorMsg());

        calculate(rec("SO1", "ocbsoc_saleorder", AccountUpdateTypeEnum.useAmountRelease, "300"));
        assertTrue(check().get(0).isSuccess());
    }

    private List<ServiceResult> check() {
        return RebateAccountHelper.getSaleOrderAccountOccupyResult(
                Collections.singletonList(rec("SO1", "ocbsoc_saleorder", AccountUpdateTypeEnum.useAmount, "0")));
    }

    private static void calculate(AccountRecord record) {
        assertTrue(RebateServiceInvokeHelper.getRebateServiceResultList(Collections.singletonList(record))
                .get(0).isSuccess());
    }

    private AccountRecord rec(String billNo, String billEntity, AccountUpdateTypeEnum type, String amount) {
        AccountRecord record = new AccountRecord();
        record.setOrgId(org);
        record.setCustomerId(customer);
        record.setChannelId(channel);
        record.setAccountType(accountType);
        record.setCurrencyId(currency);
        record.setSourceBillNo(billNo);
        record.setSourceBillId(billNo.hashCode());
        record.setSourceEntryId(1L);
        record.setBillEntity(billEntity);
        record.setUpdateType(type.getValue());
        record.setAmount(new BigDecimal(amount));
        return record;
    }
}
