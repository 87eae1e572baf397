/*
 * Validates fund-pool account records before the pool service uses them. The two batch methods
 * reject a null or empty list and then check each record in turn. For each record, getErrorMessage
 * builds a localized message naming every missing field, or returns an empty string when the
 * record passes. checkSourceBillValues turns a non-empty message into a KDBizException, so the
 * first failing record stops the whole batch.
 */
package kd.occ.occba.business.rebate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 资金池服务校验
 *
 */
public class RebateServiceCheckHelper {

    /**
     * 批量检查资金池分录行，任一分录校验不通过即抛出异常
     * @param accountRecordList
     */
    public static void bacthCheckSourceBillValues(List<AccountRecord> accountRecordList) {
        // CollectionUtils.isEmpty is true for both null and an empty list, so either one throws
        // before any record is checked.
        if (CollectionUtils.isEmpty(accountRecordList)) {
            throw new KDBizException(ResManager.loadKDString("调用资金池服务失败，原因是：入参分录不允许为空。", "RebateServiceCheckHelper_10", "occ-occba-business", new Object[0]));
        }
        // Records are checked in list order, and the first invalid one throws; records after it
        // are never examined.
        for (AccountRecord accountRecord : accountRecordList) {
            checkSourceBillValues(accountRecord, false);
        }
    }

    /**
     * 校验AccountRecord字段是否为空
     * @param accountRecordList
     */
    public static void bacthCheckAccountRecordValues(List<AccountRecord> accountRecordList) {
        if (CollectionUtils.isEmpty(accountRecordList)) {
            throw new KDBizException(ResManager.loadKDString("调用资金池服务失败，原因是：入参分录不允许为空。", "RebateServiceCheckHelper_10", "occ-occba-business", new Object[0]));
        }
        for (AccountRecord accountRecord : accountRecordList) {
            // This is the same loop as the source-bill batch check but passes true for
            // allowAmountZero; getErrorMessage as shown checks the same fields in both cases.
            checkSourceBillValues(accountRecord, true);
        }
    }

    /**
     * 检查资金池分录行是否为空
     *
     * @param accountRecord
     */
    public static void checkSourceBillValues(AccountRecord accountRecord, boolean allowAmountZero) {
        String checkMessage = getErrorMessage(accountRecord, allowAmountZero);
        if (StringUtils.isNotEmpty(checkMessage)) {
            throw new KDBizException(checkMessage);
        }
    }

    /**
     * 检查资金池分录行是否为空
     *
     * @param accountRecord
     * @param allowAmountZero 当前校验中未使用
     * @return 错误信息，校验通过时为空串
     */
    public static String getErrorMessage(AccountRecord accountRecord, boolean allowAmountZero) {
        if (accountRecord == null) {
            return ResManager.loadKDString(
                    "调用资金池服务失败，原因是：传参有误。"
                    , "RebateServiceCheckHelper_11", "occ-occba-business", new Object[0]);
        }
        // An ID of 0 counts as unset, and this case returns early, so none of the later field
        // checks run for such a record.
        if (accountRecord.getSourceBillId() == 0 || accountRecord.getSourceEntryId() == 0) {
            return ResManager.loadKDString("调用资金池服务失败，原因是：来源单据ID和来源单据分录ID不能为空。", "RebateServiceCheckHelper_12", "occ-occba-business", new Object[0]);
        }
        StringBuilder errMsg = new StringBuilder();
        List<String> nameList = new ArrayList<>(6);
        // The pool type is compared case-insensitively with the CHANNEL value. A channel pool
        // requires a receiving channel, while any other pool type, including a null one, requires
        // a settlement organization instead.
        if (AccountPoolTypeEnum.CHANNEL.getValue().equalsIgnoreCase(accountRecord.getPoolType())) {
            if (accountRecord.getReceiveChannelId() == 0) {
                nameList.add(ResManager.loadKDString("收款渠道", "RebateServiceCheckHelper_13", "occ-occba-business", new Object[0]));
            }
        } else {
            if (accountRecord.getOrgId() == 0) {
                nameList.add(ResManager.loadKDString("结算组织", "RebateServiceCheckHelper_3", "occ-occba-business", new Object[0]));
            }
        }
        if (accountRecord.getAccountType() == 0) {
            nameList.add(ResManager.loadKDString("账户类型", "RebateServiceCheckHelper_4", "occ-occba-business", new Object[0]));
        }
        if (accountRecord.getCurrencyId() == 0) {
            nameList.add(ResManager.loadKDString("币别", "RebateServiceCheckHelper_5", "occ-occba-business", new Object[0]));
        }
        if (accountRecord.getChannelId() == 0) {
            nameList.add(ResManager.loadKDString("渠道", "RebateServiceCheckHelper_6", "occ-occba-business", new Object[0]));
        }
        // The source bill type is reported only when billType and billEntity are both empty, so
        // either one is enough to pass.
        if (StringUtils.isEmpty(accountRecord.getBillType()) && StringUtils.isEmpty(accountRecord.getBillEntity())) {
            nameList.add(ResManager.loadKDString("来源单据类型", "RebateServiceCheckHelper_7", "occ-occba-business", new Object[0]));
        }
        if (CollectionUtils.isNotEmpty(nameList)) {
            // For example, orgId 0 and currencyId 0 produce "结算组织、币别不能为空", which the format below
            // wraps with the source bill ID and entry ID.
            errMsg.append(StringUtils.join(nameList, '、')).append(ResManager.loadKDString("不能为空", "RebateServiceCheckHelper_8", "occ-occba-business", new Object[0]));
        }

        if (StringUtils.isNotEmpty(errMsg.toString())) {
            return String.format(ResManager.loadKDString("来源单据ID为[%1$s]，来源单据分录ID为[%2$s]：%3$s。", "RebateServiceCheckHelper_9", "occ-occba-business", new Object[0]), accountRecord.getSourceBillId(), accountRecord.getSourceEntryId(), errMsg.toString());
        }
        // An empty string means the record passed, because callers only check it with
        // StringUtils.isNotEmpty.
        return "";
    }
}
