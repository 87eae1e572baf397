/*
 * Turns balance occupy bills into rebate account records, sends them to the rebate service in one
 * batch, and writes an occupy status back onto the bills whose results report success. Callers
 * load bills with the fields from addPreparePropertys and pass them to updateRebateAccountList
 * with an update type. They then hand the returned results to updateOccupyBillOccupyStatus.
 * releaseBalanceOccupyBill runs both steps itself with the unfreeze type and also stamps the
 * releasing user and date. Status writes reload each bill by id with only the fields they change,
 * so the objects passed in are not the ones saved.
 */
package kd.occ.occba.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.CollectionUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.rebateservice.RebateServiceInvokeHelper;

/**
 * <p>余额占用单服务类</p>
 *
 */
public class BalanceOccupyHelper {

    /**
     * Appends the field keys that updateRebateAccountList and the release step read, entry fields
     * included, so an operation that loads bills with this list gives those methods the values
     * they use; a field left out here is not loaded with the bill.
     */
    public static void addPreparePropertys(List<String> cols){
        cols.add("billno");              // 单据编号
        cols.add("billstatus");          // 单据状态
        cols.add("occupytype");          // 占用类型
        cols.add("occupystatus");        // 占用状态
        cols.add("org");                 // 业务组织
        cols.add("receivechannel");      // 品牌渠道
        cols.add("entryentity");       //分录标识
        cols.add("releaseuser");  //释放人
        cols.add("releasedate");  //释放日期
        cols.add("entryentity.customer");    // 客户
        cols.add("entryentity.accounttype"); // 账户类型
        cols.add("entryentity.currency");    // 币种
        cols.add("entryentity.channel");     // 渠道
        cols.add("entryentity.occupyamount"); // 占用金额
        cols.add("entryentity.accountamount"); // 账户余额
        cols.add("entryentity.oldavailableamount");
        cols.add("entryentity.newavailableamount");
    }

    /**
     * 释放余额占用单:解冻占用金额，成功的单据占用状态更新为已释放并记录释放人和释放日期
     * @param balanceOccupy 余额占用单
     */
    public static void  releaseBalanceOccupyBill(DynamicObject[] balanceOccupy){
        // Unfreezes the occupied amounts first; bills are marked only from the results this call
        // returns, so nothing is saved until the rebate service has answered.
        List<ServiceResult> serviceResultList = updateRebateAccountList(balanceOccupy, AccountUpdateTypeEnum.amountunfrozen);
        // No results, as for a null or empty input array, means no bill is touched.
        if (CollectionUtil.isNull(serviceResultList)) {
            return;
        }
        // Collects the bill ids of successful results only, so a bill whose unfreeze failed keeps
        // its current occupy status and gets no release user or date.
        List<Long> billIdList = new ArrayList<>(serviceResultList.size());
        for (ServiceResult serviceResult : serviceResultList) {
            if (serviceResult.isSuccess()) {
                billIdList.add(serviceResult.getBillId());
            }
        }
        // Reloads the bills by id with just the four fields written below rather than saving the
        // passed objects.
        QFilter filter = new QFilter("id", "in", billIdList);
        DynamicObject[] balanceOccupyList = BusinessDataServiceHelper.
                load("occba_occupybalance_pp",
                        String.join(",", "occupystatus", "id",
                                "releaseuser", "releasedate"),
                        filter.toArray());
        // 更新状态
        for (DynamicObject billInfo : balanceOccupyList) {
            // C is the status the method's doc describes as released; the current user and the
            // current time are recorded with it.
            billInfo.set("occupystatus", "C");
            billInfo.set("releaseuser", RequestContext.get().getCurrUserId());
            billInfo.set("releasedate", KDDateUtils.now());
        }
        SaveServiceHelper.update(balanceOccupyList);
    }

    /**
     * 更新调账账户数据
     *
     * @param balanceOccupy 余额占用单
     * @return 调账账户更新结果
     */
    public static List<ServiceResult> updateRebateAccountList(DynamicObject[] balanceOccupy, AccountUpdateTypeEnum updateType) {
        // A null or empty array returns an empty list without calling the rebate service.
        if (balanceOccupy == null || balanceOccupy.length == 0) {
            return new ArrayList<>(0);
        }
        int size = balanceOccupy.length;
        List<AccountRecord> accountRecordList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject billInfo = balanceOccupy[i];
            String occupyType = billInfo.getString("occupytype");
            DynamicObjectCollection entryEntity = billInfo.getDynamicObjectCollection("entryentity");
            // Each entry becomes one record, so a bill with three entries yields three records
            // sharing the same source bill id and number but with their own entry ids.
            for (DynamicObject entry : entryEntity) {
                AccountRecord accountRecord = new AccountRecord();
                accountRecord.setChannelId(DynamicObjectUtils.getPkValue(entry, "channel"));
                accountRecord.setAccountType(DynamicObjectUtils.getPkValue(entry, "accounttype"));
                accountRecord.setAmount(entry.getBigDecimal("occupyamount"));
                accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(entry, "currency"));
                // The header occupy type picks the pool and is compared case-insensitively. The
                // channel value routes by the header's receive channel. Any other value, null
                // included, uses the brands pool keyed by the header org and the entry's customer.
                if (AccountPoolTypeEnum.CHANNEL.getValue().equalsIgnoreCase(occupyType)) {
                    accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
                    accountRecord.setReceiveChannelId(DynamicObjectUtils.getPkValue(billInfo, "receivechannel"));
                } else {
                    accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
                    accountRecord.setOrgId(DynamicObjectUtils.getPkValue(billInfo, "org"));
                    accountRecord.setCustomerId(DynamicObjectUtils.getPkValue(entry, "customer"));
                }
                accountRecord.setUpdateType(updateType.getValue());
                accountRecord.setAmount(entry.getBigDecimal("occupyamount"));
                accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(billInfo));
                accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(entry));
                accountRecord.setSourceBillNo(billInfo.getString("billno"));
                // The entity name comes from the bill's own type, so records point back to
                // whatever entity the bill was loaded as.
                accountRecord.setBillEntity(billInfo.getDynamicObjectType().getName());
                accountRecordList.add(accountRecord);
            }
        }
        // All records from all bills go to the rebate service in a single call, and its result
        // list is returned as is.
        return RebateServiceInvokeHelper.getRebateServiceResultList(accountRecordList);
    }

    /**
     * Sets the given status on every bill with a successful result, for callers that ran
     * updateRebateAccountList themselves; a null or empty result list is a no-op.
     */
    public static void updateOccupyBillOccupyStatus(List<ServiceResult> serviceResultList, String occupyStatus) {
        if (CollectionUtil.isNull(serviceResultList)) {
            return;
        }
        List<Long> billIdList = new ArrayList<>(serviceResultList.size());
        for (ServiceResult serviceResult : serviceResultList) {
            if (serviceResult.isSuccess()) {
                billIdList.add(serviceResult.getBillId());
            }
        }
        updateOccupyStatusByIds(billIdList, occupyStatus);
    }

    /**
     * Loads only id and occupy status, so the save changes nothing else on the bill.
     */
    private static void updateOccupyStatusByIds(List<Long> billIdList, String occupyStatus) {
        QFilter filter = new QFilter("id", "in", billIdList);
        DynamicObject[] balanceOccupyList = BusinessDataServiceHelper.
                load("occba_occupybalance_pp",
                        String.join(",", "occupystatus", "id"),
                        filter.toArray());
        for (DynamicObject balanceOccupy : balanceOccupyList) {
            balanceOccupy.set("occupystatus", occupyStatus);
        }
        SaveServiceHelper.update(balanceOccupyList);
    }

}
