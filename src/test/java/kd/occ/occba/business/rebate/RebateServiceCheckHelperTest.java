/*
 * Checks the input validation run before pool service calls. Both batch checks throw
 * KDBizException on the first record that is invalid, and getErrorMessage returns the reason text
 * or an empty string. The message helper runs a call, asserts that it throws and returns the
 * exception text, so assertions compare exact wording.
 */
package kd.occ.occba.business.rebate;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.business.PoolFixture;
import kd.occ.occba.business.TestData;

class RebateServiceCheckHelperTest {

    private PoolFixture f;

    @BeforeEach
    void setUp() {
        TestData.reset();
        f = new PoolFixture(false);
    }

    @Test
    void batchChecksRejectAnEmptyListAndStopAtTheFirstBadRecord() {
        // A record from the fixture with amount 1 counts as valid. Each variant then clears one
        // required value.
        AccountRecord noChannel = f.record("1");
        noChannel.setChannelId(0L);
        noChannel.setSourceBillId(7L);
        AccountRecord noEntryId = f.record("1");
        noEntryId.setSourceEntryId(0L);
        // The valid record comes first, the record without a channel second, and the record
        // without an entry id last.
        List<AccountRecord> records = List.of(f.record("1"), noChannel, noEntryId);
        String empty = "调用资金池服务失败，原因是：入参分录不允许为空。";
        // An empty list and a null list both give the empty-entries message.
        assertEquals(empty, message(() -> RebateServiceCheckHelper.bacthCheckAccountRecordValues(List.of())));
        assertEquals(empty, message(() -> RebateServiceCheckHelper.bacthCheckSourceBillValues(null)));
        // Only the second record is reported: checking stops there and never reaches the record
        // without an entry id. Entry id 1 is the fixture's default.
        assertEquals("来源单据ID为[7]，来源单据分录ID为[1]：渠道不能为空。",
                message(() -> RebateServiceCheckHelper.bacthCheckAccountRecordValues(records)));
        assertEquals("来源单据ID为[7]，来源单据分录ID为[1]：渠道不能为空。",
                message(() -> RebateServiceCheckHelper.bacthCheckSourceBillValues(records)));
        assertDoesNotThrow(() -> RebateServiceCheckHelper.bacthCheckSourceBillValues(List.of(f.record("1"))));
    }

    @Test
    void errorMessageNamesEachMissingField() {
        // A null record gives the generic wrong-parameters message.
        assertEquals("调用资金池服务失败，原因是：传参有误。", RebateServiceCheckHelper.getErrorMessage(null, true));
        AccountRecord record = new AccountRecord();
        record.setSourceBillId(1L);
        // While the entry id is still 0, only the id message appears and no field is listed.
        assertEquals("调用资金池服务失败，原因是：来源单据ID和来源单据分录ID不能为空。",
                RebateServiceCheckHelper.getErrorMessage(record, true));
        record.setSourceEntryId(2L);
        assertEquals("来源单据ID为[1]，来源单据分录ID为[2]：结算组织、账户类型、币别、渠道、来源单据类型不能为空。",
                RebateServiceCheckHelper.getErrorMessage(record, true));
        record.setPoolType("b");
        // Pool type "b" in lower case switches the first listed field from settlement org to
        // receive channel, so the pool type is matched without regard to case.
        assertEquals("来源单据ID为[1]，来源单据分录ID为[2]：收款渠道、账户类型、币别、渠道、来源单据类型不能为空。",
                RebateServiceCheckHelper.getErrorMessage(record, true));

        AccountRecord channelPool = f.record("1");
        channelPool.setPoolType("B");
        channelPool.setReceiveChannelId(f.channel);
        channelPool.setOrgId(0L);
        channelPool.setBillType(null);
        channelPool.setBillEntity("occba_balanceadjust");
        // A type B pool with a receive channel passes with org 0 and no bill type, because the
        // bill entity satisfies the source bill type check.
        assertEquals("", RebateServiceCheckHelper.getErrorMessage(channelPool, true));
    }

    private static String message(Executable call) {
        return assertThrows(KDBizException.class, call).getMessage();
    }
}
