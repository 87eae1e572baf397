/*
 * Builds rebate account adjustment records from receipt bills and sends them to the rebate service
 * when the bills are audited or unaudited. Both public entry points share getAccountRecordList and
 * differ only in the reverse flag, which negates every amount so an unaudit cancels what the audit
 * sent. Only bills whose money type has the update-money flag produce records, one per entry. Each
 * record takes its pool type from the bill header and its amount, parties and source from
 * createAccountRecord.
 */
package kd.occ.occba.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.rebateservice.RebateServiceInvokeHelper;

/**
 * 收款单辅助类
 */
public class MoneyIncomeHelper {

    private MoneyIncomeHelper() {
    }

    /**
     * 审核时更新调账账户
     *
     * @param billDynObjs 收款单动态数组
     */
    public static void batchUpdateRebateAccountListByAudit(DynamicObject[] billDynObjs) {
        List<AccountRecord> accountRecordList = getAccountRecordList(billDynObjs, false);
        // Skips the rebate service when no record was built, for example when no bill's money type
        // has the update-money flag set.
        if (!CommonUtils.isNull(accountRecordList)) {
            RebateServiceInvokeHelper.getRebateServiceResultList(accountRecordList);
        }
    }

    /**
     * 反审核时更新调账账户
     *
     * @param billDynObjs 收款单动态数组
     */
    public static void batchUpdateRebateAccountListByUnAudit(DynamicObject[] billDynObjs) {
        // Same as the audit path but with reverse set, so each amount goes out with the opposite
        // sign.
        List<AccountRecord> accountRecordList = getAccountRecordList(billDynObjs, true);
        if (!CommonUtils.isNull(accountRecordList)) {
            RebateServiceInvokeHelper.getRebateServiceResultList(accountRecordList);
        }
    }

    /**
     * 获取账户记录
     *
     * @param billDynObjs 收款单动态数组
     * @param isReverse   是否为反向操作
     * @return 账户记录列表
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] billDynObjs, boolean isReverse) {
        if (CommonUtils.isNull(billDynObjs)) {
            return new ArrayList<>(0);
        }
        // The initial capacity assumes about ten entries per bill; it only sizes the list.
        List<AccountRecord> accountRecordList = new ArrayList<>(billDynObjs.length * 10);
        for (DynamicObject billDynObj : billDynObjs) {
            // Bills whose money type does not update money are skipped entirely, so none of their
            // entries produce records.
            boolean isUpdateMoney = DynamicObjectUtils.getBoolean(billDynObj.getDynamicObject("moneytypeid"), "isupdatemoney");
            if (isUpdateMoney) {
                DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("entryentity");
                // Pool type is decided once per bill and compared case-insensitively; any value
                // other than the channel value, null included, falls back to the brands pool.
                boolean isChannel = AccountPoolTypeEnum.CHANNEL.getValue().equalsIgnoreCase(billDynObj.getString("pooltype"));
                String poolType = isChannel ? AccountPoolTypeEnum.CHANNEL.getValue() : AccountPoolTypeEnum.BRANDS.getValue();
                for (DynamicObject recEntryDynObj : entryColl) {
                    AccountRecord accountRecord = createAccountRecord(billDynObj, recEntryDynObj, isReverse);
                    accountRecord.setIsAutoCreateRebateAccount(true);
                    accountRecord.setPoolType(poolType);
                    // Every record here is a balance adjustment, whatever the bill's money type.
                    accountRecord.setUpdateType(AccountUpdateTypeEnum.balanceAdjust.getValue());
                    accountRecordList.add(accountRecord);
                }
            }
        }
        return accountRecordList;
    }

    /**
     * 创建账户调账记录
     *
     * @param billDynObj       收款单动态对象
     * @param recEntryDynObj   收款单分录对象
     * @param isReverse        是否为反向操作
     * @return 账户调账记录
     */
    private static AccountRecord createAccountRecord(DynamicObject billDynObj,
                                                     DynamicObject recEntryDynObj,
                                                     boolean isReverse) {
        AccountRecord accountRecord = new AccountRecord();
        // The bill's money account is used as the record's account type.
        long accountTypeId = DynamicObjectUtils.getPkValue(billDynObj, "moneyaccountid");
        BigDecimal recAmount = recEntryDynObj.getBigDecimal("recamount");
        String updateType = DynamicObjectUtils.getString(billDynObj.getDynamicObject("moneytypeid"), "updatetype");
        // The money type's update type "1" flips the sign of the received amount, and unaudit may
        // flip it again. For a received amount of 100: audit with type "1" sends -100, and unaudit
        // with type "1" sends 100.
        if ("1".equals(updateType)) {
            recAmount = recAmount.negate();
        }
        // The bill type and entity are fixed values, so every record names the receipt entity
        // regardless of how the bill was loaded.
        accountRecord.setBillType("E");
        accountRecord.setBillEntity("occba_moneyincome");

        // Channel pool records are keyed by each entry's settle channel. Brands pool records take
        // the customer from the header and the org from the entry, so entries of one bill can land
        // in different orgs.
        if (AccountPoolTypeEnum.CHANNEL.getValue().equalsIgnoreCase(billDynObj.getString("pooltype"))) {
            // 渠道回扣
            accountRecord.setReceiveChannelId(DynamicObjectUtils.getPkValue(recEntryDynObj, "settlechannel"));
        } else {
            // 品牌回扣
            accountRecord.setCustomerId(DynamicObjectUtils.getPkValue(billDynObj, "paycustomerid"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(recEntryDynObj, "settleorgid"));
        }
        accountRecord.setSourceBillNo(billDynObj.getString("billno"));

        accountRecord.setChannelId(DynamicObjectUtils.getPkValue(billDynObj, "paychannelid"));
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(billDynObj));
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntryDynObj));
        accountRecord.setAccountType(accountTypeId);
        // Reverse negation is applied on top of the update-type flip; with any update type other
        // than "1", an audit of 100 sends 100 and an unaudit sends -100.
        if (isReverse) {
            accountRecord.setAmount(recAmount.negate());
        } else {
            accountRecord.setAmount(recAmount);
        }
        accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(billDynObj, "currencyid"));
        return accountRecord;
    }
}
