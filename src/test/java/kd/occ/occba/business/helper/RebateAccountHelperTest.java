/*
 * Checks the sale-order occupy check. While the flows of a sale order do not net to zero, the
 * check fails for it with the account number in the message; once the use is released, it passes.
 * Records are built on the fixture key, so every SO1 record shares one bill id taken from the hash
 * of its number.
 */
package kd.occ.occba.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;
import kd.occ.occba.business.rebateservice.RebateServiceInvokeHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RebateAccountHelperTest {

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @Test
    void anOrderWithAnOpenUseFailsUntilItIsReleased() {
        AccountRecord adjust = rec("MI1", "occba_moneyincome", AccountUpdateTypeEnum.balanceAdjust, "1000");
        // The store holds no account yet, so the adjustment has to create it.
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
        // The checked record carries amount 0; only the flows already written for SO1 change the
        // outcome.
        return RebateAccountHelper.getSaleOrderAccountOccupyResult(
                Collections.singletonList(rec("SO1", "ocbsoc_saleorder", AccountUpdateTypeEnum.useAmount, "0")));
    }

    private static void calculate(AccountRecord record) {
        // Each setup step must succeed, or the test stops here.
        assertTrue(RebateServiceInvokeHelper.getRebateServiceResultList(Collections.singletonList(record))
                .get(0).isSuccess());
    }

    private AccountRecord rec(String billNo, String billEntity, AccountUpdateTypeEnum type, String amount) {
        AccountRecord record = f.record(billNo, null, type.getValue(), amount);
        record.setBillEntity(billEntity);
        return record;
    }
}
