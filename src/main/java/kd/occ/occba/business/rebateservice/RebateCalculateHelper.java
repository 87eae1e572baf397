/*
 * Validates fund-pool (rebate account) change requests, checks each bill's records against
 * in-memory copies of accounts and supplement-item rows, then applies the accepted records and
 * writes ledger rows. Input passes through getCalculateAccountParams for field checks and
 * getSatisfiedCalculateRebateList, a per-bill dry run on deep copies that creates missing accounts
 * and supplement rows and deletes a bill's supplement inserts when any of its records fails. It
 * then goes through updateAccountAndSuppItem, which replays the accepted records onto the caller's
 * maps and persists accounts, supplement rows and their records, and finally through
 * buildSuccessServiceResultList. The caller's rebateAccountMap and suppMap are shared state: the
 * dry run adds newly created accounts and supplement rows to them, so it must run before the
 * update step on the same maps. Failures become ServiceResult entries or a thrown KDBizException,
 * depending on isThrowException.
 */
package kd.occ.occba.business.rebateservice;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.entity.itemsup.ItemSuppParam;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.occba.business.itemsupplement.ItemSupplementProvider;
import kd.occ.occba.business.rebate.RebateAccountHelper;
import kd.occ.occba.business.rebate.RebateServiceCheckHelper;
import kd.occ.occba.common.enums.ItemSupUpdateTypeEnum;
import kd.occ.occba.common.enums.RecordUpdateTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 资金池服务计算类
 *
 */
public class RebateCalculateHelper {
    /**
     * Used only by deepCopy, to log a failed clone.
     */
    private static Log logger = LogFactory.getLog(RebateCalculateHelper.class);

    // 最大值：10的13次方
    private static final BigDecimal MAX_BIGDECIMAL = new BigDecimal(BigInteger.TEN.pow(13));

    /**
     * 获取计算对账入参
     * 
     * @param paramList
     * @param serviceResultList
     * @param isThrowException
     * @return
     */
    public static List<AccountRecord> getCalculateAccountParams(List<AccountRecord> paramList,
        List<ServiceResult> serviceResultList, boolean isThrowException) {
        // A null or empty list is rejected with an exception even when isThrowException is false,
        // and no ServiceResult is added in that case.
        if (CollectionUtils.isEmpty(paramList)) {
            throw new KDBizException(
                ResManager.loadKDString("资金池接口入参不允许为空。", "RebateCalculateHelper_0", "occ-occba-business"));
        }
        List<AccountRecord> calculateList = new ArrayList<>(paramList.size());
        for (AccountRecord param : paramList) {
            // A non-empty message marks an invalid record. With isThrowException, the first
            // invalid record aborts the whole call. Otherwise the record gets an error result,
            // with its bill number prefixed, and is left out of the returned list. Valid records
            // keep their input order.
            String errorMessage = RebateServiceCheckHelper.getErrorMessage(param, true);
            if (StringUtils.isNotEmpty(errorMessage)) {
                if (isThrowException) {
                    throw new KDBizException(errorMessage);
                }
                serviceResultList.add(buildErrorServiceResult(param, errorMessage));
                continue;
            }
            calculateList.add(param);
        }
        return calculateList;
    }

    /**
     * 获取满足计算的资金池服务
     * 
     * @param rebateAccountMap
     * @param suppMap
     * @param calculateList
     * @param serviceResultList
     * @param isThrowException
     * @return
     */
    public static List<AccountRecord> getSatisfiedCalculateRebateList(Map<String, DynamicObject> rebateAccountMap,
        Map<String, DynamicObject> suppMap, List<AccountRecord> calculateList, List<ServiceResult> serviceResultList,
        boolean isThrowException) {
        // Null or empty input is returned as it is, and neither map is touched.
        if (CollectionUtils.isEmpty(calculateList)) {
            return calculateList;
        }
        // The checks run against deep copies, so the validators' in-memory changes to existing
        // accounts and supplement rows do not reach the caller's maps; updateAccountAndSuppItem
        // later recomputes from the originals. Example: two bills each occupy 60 of a balance of
        // 100. The copy reaches 60 after the first bill, so the second fails the occupy check,
        // while rebateAccountMap still holds the untouched account.
        Map<String, DynamicObject> calRebateMap = deepCopy(rebateAccountMap);
        Map<String, DynamicObject> calSuppMap = deepCopy(suppMap);
        List<AccountRecord> satisfiedList = new ArrayList<>(calculateList.size());
        // Records are grouped by source bill number so that a bill passes or fails as a unit.
        // Records keep their input order within a bill, but groupingBy does not specify the order
        // in which bills are visited.
        Map<String, List<AccountRecord>> accountMap =
            calculateList.stream().collect(Collectors.groupingBy(AccountRecord::getSourceBillNo));
        // 处理新增账户的数据
        Map<String, DynamicObject> addAllAccountMap = new HashMap<>(2);
        for (Entry<String, List<AccountRecord>> calculateAccount : accountMap.entrySet()) {
            List<AccountRecord> calList = calculateAccount.getValue();
            // Stays -1 while every record of the bill passes. Once set to the failing index, it
            // serves only as a flag that keeps the bill out of the result.
            int rollbackIndex = -1;
            // Snapshots of the running state before this bill. They restore calSuppMap and
            // calRebateMap when one of the bill's records fails, so earlier records of the same
            // bill leave no effect for later bills.
            Map<String, DynamicObject> copySuppMap = deepCopy(calSuppMap);
            Map<String, DynamicObject> copyRebateAccountMap = deepCopy(calRebateMap);
            // 处理每一笔单据包含多个账户数据 不能影响其他单据的支配关系
            Map<String, DynamicObject> addAccountMap = new HashMap<>(2);
            // IDs of supplement rows and supplement records inserted while checking this bill;
            // rollbackItemSuppData deletes them if the bill fails.
            Set<Object> newItemSuppIds = new HashSet<>(0);
            Set<Object> newItemSupRecordIds = new HashSet<>(0);
            for (int i = 0; i < calList.size(); i++) {
                AccountRecord param = calList.get(i);
                // Looks up the running copy, so a record sees the effects of earlier accepted
                // records for the same account key, including those from earlier bills.
                DynamicObject rebateAccount = calRebateMap.get(param.getKey());
                boolean isAddNew = false;
                // 资金池账户数据不存在，则新增资金池账户数据
                if (rebateAccount == null) {
                    // Without auto-create, a missing account fails the whole bill. The running
                    // maps are restored from the snapshots, the error is reported, and supplement
                    // rows inserted by earlier records of the bill are deleted.
                    if (!param.getIsAutoCreateRebateAccount()) {
                        if (isThrowException) {
                            throw new KDBizException(String.format(ResManager.loadKDString("单据编码为%1$s：入参数据对应的资金池账户不存在。",
                                "RebateCalculateHelper_1", "occ-occba-business"), param.getSourceBillNo()));
                        }
                        rollbackIndex = i;
                        calSuppMap = copySuppMap;
                        calRebateMap = copyRebateAccountMap;
                        serviceResultList.add(buildErrorServiceResult(param,
                            ResManager.loadKDString("对应资金池账户数据不存在。", "RebateCalculateHelper_2", "occ-occba-business")));
                        rollbackItemSuppData(newItemSuppIds, newItemSupRecordIds);
                        break;
                    }
                    isAddNew = true;
                    // createRebateAccount saves the account at once and reloads it, so its primary
                    // key is already available for the record's id.
                    rebateAccount = createRebateAccount(param);
                    param.setId(DynamicObjectUtils.getPkValue(rebateAccount));
                    // 放到新增账户缓存中，为了不影响原来缓存数据
                    addAccountMap.put(param.getKey(), rebateAccount);
                    // The account is saved already. Copies of it join this bill's snapshot and the
                    // update phase's map, so a later bill of the key uses it even if this bill fails.
                    Map<String, DynamicObject> savedAccountMap = Collections.singletonMap(param.getKey(), rebateAccount);
                    copyRebateAccountMap.putAll(deepCopy(savedAccountMap));
                    rebateAccountMap.putAll(deepCopy(savedAccountMap));
                }
                // An id of 0 is treated as unset and is filled from the existing account's primary
                // key.
                if (param.getId() == 0) {
                    param.setId(DynamicObjectUtils.getPkValue(rebateAccount));
                }
                // Runs the amount check for the update type and, where needed, the supplement-item
                // check. Both change rebateAccount and the calSuppMap entries in place when they
                // pass, so a later record of the same key starts from the new values.
                String errorMsg = checkRebateAccountAndSuppItem(rebateAccount, suppMap, calSuppMap, param, newItemSuppIds,
                    newItemSupRecordIds);
                if (StringUtils.isEmpty(errorMsg)) {
                    // A new account enters the running map only after its record passes. If the
                    // bill later fails, calRebateMap is replaced by the snapshot, which holds the
                    // saved copy without this record's changes.
                    if (isAddNew) {
                        calRebateMap.put(param.getKey(), rebateAccount);
                    }
                    // 只有都成功后才更新到原始缓存中
                    continue;
                }
                // The message is prefixed with the bill number; when throwing, that prefixed text
                // becomes the exception message.
                ServiceResult serviceResult = buildErrorServiceResult(param, errorMsg);
                if (isThrowException) {
                    throw new KDBizException(serviceResult.getErrorMsg());
                }
                // Records after index i in this bill are not checked, because the break below
                // leaves them out.
                rollbackIndex = i;
                // 回滚之前正常账户缓存数据 因为同一单中账户部分成功部分失败需要全部回滚
                calSuppMap = copySuppMap;
                calRebateMap = copyRebateAccountMap;
                serviceResultList.add(serviceResult);
                // Deletes the supplement rows and their records inserted while checking this
                // bill's records.
                rollbackItemSuppData(newItemSuppIds, newItemSupRecordIds);
                break;
            }
            // 账户数据已经处理过，则生成了新的对象数据 上面已经将数据放到原始缓存中，下面也需要将缓存队列中的数据添加进去用于后面更新所用的数据
            if (rollbackIndex == -1) {
                for (Entry<String, DynamicObject> addInfo : addAccountMap.entrySet()) {
                    addAllAccountMap.put(addInfo.getKey(), addInfo.getValue());
                }
                satisfiedList.addAll(calList);
            }
        }
        // 循环处理完后将处理过的缓存数据添加进去用于后面更新所用的数据
        for (Entry<String, DynamicObject> addInfo : addAllAccountMap.entrySet()) {
            DynamicObject addAccount = addInfo.getValue();
            addAccount.set("balance", BigDecimal.ZERO);
            addAccount.set("occupyamount", BigDecimal.ZERO);
            rebateAccountMap.put(addInfo.getKey(), addAccount);
        }
        return satisfiedList;
    }

    private static DynamicObject createRebateAccount(AccountRecord param) {
        // Builds the new account from the record's org, customer, channel, account type, currency
        // and receive channel, with a number taken from the code rule.
        DynamicObject rebateAccount = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        rebateAccount.set("number", CodeRuleUtil.getCodeRule("ocdbd_rebateaccount"));
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "org", param.getOrgId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "customer", param.getCustomerId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "channel", param.getChannelId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "accounttype",
            param.getAccountType());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "setcurrency",
            param.getCurrencyId());
        // An empty pool type defaults to the BRANDS value.
        String poolType = StringUtils.isEmpty(param.getPoolType()) ? AccountPoolTypeEnum.BRANDS.getValue() : param.getPoolType();
        rebateAccount.set("type", poolType);
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "receivechannel", param.getReceiveChannelId());
        rebateAccount.set("updatedatetime", KDDateUtils.now());
        // The account is persisted here, before any check on its record runs, so it stays saved
        // even when the record or its bill later fails.
        DynamicObject[] saveRebateAccount = SaveServiceHelper.save(new DynamicObject[] {rebateAccount});
        // Reloading by the saved primary key returns an object holding the listed fields,
        // including balance, occupyamount and availablebalance, which the validators read.
        QFilter filters = new QFilter("id", "=", saveRebateAccount[0].getPkValue());
        return BusinessDataServiceHelper.loadSingle("ocdbd_rebateaccount",
            "id,org,customer,number,channel,accounttype,currency,setcurrency,occupyamount,balance,updatedatetime,availablebalance,receivechannel,type",
            filters.toArray());
    }

    /**
     * 校验资金池账户以及账户关联的补货品基本信息，并修改内存中值
     * 
     * @param rebateAccount
     * @param suppItemMap 原始补货品缓存
     * @param calSuppItemMap 计算过程中补货品缓存
     * @param param
     * @return
     */
    private static String checkRebateAccountAndSuppItem(DynamicObject rebateAccount,
        Map<String, DynamicObject> suppItemMap, Map<String, DynamicObject> calSuppItemMap, AccountRecord param,
        Set<Object> newItemSuppIds, Set<Object> newItemSupRecordIds) {
        // The amount check runs first. The supplement check runs only when the amount check
        // passed, so a failing amount check leaves supplement quantities untouched.
        String errorMsg = checkRebateAmountByUpdateType(param, rebateAccount, param.getUpdateType());
        if (StringUtils.isEmpty(errorMsg)) {
            // 是否需要校验补货品
            boolean isNeedCheckSupportItem = isNeedCheckSupportItem(rebateAccount, param);
            // When supplement items must be checked, a record without a supplement list fails with
            // a message built from the account.
            if (isNeedCheckSupportItem) {
                if (CollectionUtils.isEmpty(param.getSupList())) {
                    return RebateAccountHelper.buildAccountParamErrorMsg(rebateAccount);
                }
                errorMsg = checkSuppItemParam(suppItemMap, calSuppItemMap, param, newItemSuppIds, newItemSupRecordIds);
            }
        }
        return errorMsg;
    }

    private static boolean isNeedCheckSupportItem(DynamicObject rebateAccount, AccountRecord param) {
        // True when the account supports supplement items, except for bills of type C and
        // balance-adjust entities. Those bills skip supplement checks here and are also skipped in
        // calculateSupplementItem.
        return RebateAccountHelper.isSupportItem(rebateAccount) && !"C".equalsIgnoreCase(param.getBillType())
            && !"occba_balanceadjust".equalsIgnoreCase(param.getBillEntity());
    }

    /**
     * 校验补货品,如果存在增项则新增，并修改内存中值
     * 
     * @param suppItemMap 原始补货品缓存
     * @param calSuppItemMap 计算过程中补货品缓存
     * @param param
     * @return
     */
    private static String checkSuppItemParam(Map<String, DynamicObject> suppItemMap,
        Map<String, DynamicObject> calSuppItemMap, AccountRecord param, Set<Object> newItemSuppIds,
        Set<Object> newItemSupRecordIds) {
        // One ItemSuppParam per supplement item of the record; each is matched against
        // calSuppItemMap by its key.
        List<ItemSuppParam> itemSuppParamList = RebateAccountHelper.buildItemSuppParam(param);
        String updateType = param.getUpdateType();
        // With auto-create, supplement items missing from the running map are inserted first so
        // the quantity checks below can find them.
        if (param.getIsAutoCreateItemSupp()) {
            List<ItemSuppParam> newItemSuppParamList = new ArrayList<ItemSuppParam>(0);
            ItemSupUpdateTypeEnum itemSupUpdateTypeEnum = getItemSupUpdateType(updateType);
            for (ItemSuppParam itemSuppParam : itemSuppParamList) {
                DynamicObject itemSuppInfo = calSuppItemMap.get(itemSuppParam.getKey());
                if (itemSuppInfo == null) {
                    // Missing items are inserted with an update quantity of zero.
                    itemSuppParam.setUpdateQty(BigDecimal.ZERO);
                    newItemSuppParamList.add(itemSuppParam);
                }
            }
            if (newItemSuppParamList.size() > 0) {
                // 新增缺少的补货品，数量为0
                ItemSupplementProvider.insertItemSupplementList(newItemSuppParamList, itemSupUpdateTypeEnum,
                    newItemSuppIds, newItemSupRecordIds, false);
                // Newly inserted rows are loaded by ID and added to the caller's supplement map
                // for the update step, and as copies to the running map.
                if (newItemSuppIds.size() > 0) {
                    // 查询新增的补货品并加入到计算的队列中
                    Map<String, DynamicObject> newSuppItemMap =
                        ItemSupplementProvider.getExistSupplementInfoMap(newItemSuppIds);
                    suppItemMap.putAll(newSuppItemMap);
                    calSuppItemMap.putAll(deepCopy(newSuppItemMap));
                }
            }
        }
        // Items still missing from the running map are skipped without error. Each branch computes
        // the after-state from the running quantities and rejects the record if the available
        // quantity would fall below zero; nothing is written until the check passes.
        for (ItemSuppParam itemSuppParam : itemSuppParamList) {
            DynamicObject itemSuppInfo = calSuppItemMap.get(itemSuppParam.getKey());
            if (itemSuppInfo == null) {
                continue;
            }
            if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(updateType)
                || AccountUpdateTypeEnum.billClose.getValue().equalsIgnoreCase(updateType)
                || AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(updateType)) {
                // Balance adjust, bill close and use release add the update quantity to supqty.
                // Example: supqty 10, occupyqty 4 and update -7 give supqty 3 and available -1,
                // which is rejected.
                BigDecimal afterSupQty = itemSuppInfo.getBigDecimal("supqty").add(itemSuppParam.getUpdateQty());
                BigDecimal afterAvailableQty = afterSupQty.subtract(itemSuppInfo.getBigDecimal("occupyqty"));
                if (afterAvailableQty.compareTo(BigDecimal.ZERO) < 0) {
                    return ItemSupplementProvider.buildItemSupErrorMsg(itemSuppInfo);
                }
                itemSuppInfo.set("supqty", afterSupQty);
                itemSuppInfo.set("availableqty", afterAvailableQty);
            } else if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(updateType)) {
                // Use lowers both occupyqty and supqty by the update quantity, so the available
                // quantity stays the same. Example: supqty 10, occupyqty 8 and update 5 give
                // occupyqty 3, supqty 5 and available 2.
                BigDecimal afterOccupyQty = itemSuppInfo.getBigDecimal("occupyqty").subtract(itemSuppParam.getUpdateQty());
                BigDecimal afterSupQty = itemSuppInfo.getBigDecimal("supqty").subtract(itemSuppParam.getUpdateQty());
                BigDecimal afterAvailableQty = afterSupQty.subtract(afterOccupyQty);
                if (afterAvailableQty.compareTo(BigDecimal.ZERO) < 0) {
                    return ItemSupplementProvider.buildItemSupErrorMsg(itemSuppInfo);
                }
                itemSuppInfo.set("occupyqty", afterOccupyQty);
                itemSuppInfo.set("supqty", afterSupQty);
                itemSuppInfo.set("availableqty", afterAvailableQty);
            } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(updateType)) {
                // Occupy adds to occupyqty. Example: supqty 10, occupyqty 3 and update 5 give
                // occupyqty 8 and available 2; an update of 8 would give available -1 and fail.
                BigDecimal afterOccupyQty = itemSuppInfo.getBigDecimal("occupyqty").add(itemSuppParam.getUpdateQty());
                BigDecimal afterAvailableQty = itemSuppInfo.getBigDecimal("supqty").subtract(afterOccupyQty);
                if (afterAvailableQty.compareTo(BigDecimal.ZERO) < 0) {
                    return ItemSupplementProvider.buildItemSupErrorMsg(itemSuppInfo);
                }
                itemSuppInfo.set("occupyqty", afterOccupyQty);
                itemSuppInfo.set("availableqty", afterAvailableQty);
            } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(updateType)) {
                // Release negates the update quantity on the parameter object itself and then adds
                // it, which lowers occupyqty. Example: occupyqty 8, supqty 10 and update 5 (which
                // becomes -5) give occupyqty 3 and available 7.
                itemSuppParam.setUpdateQty(itemSuppParam.getUpdateQty().negate());
                BigDecimal afterOccupyQty = itemSuppInfo.getBigDecimal("occupyqty").add(itemSuppParam.getUpdateQty());
                BigDecimal afterAvailableQty = itemSuppInfo.getBigDecimal("supqty").subtract(afterOccupyQty);
                if (afterAvailableQty.compareTo(BigDecimal.ZERO) < 0) {
                    return ItemSupplementProvider.buildItemSupErrorMsg(itemSuppInfo);
                }
                itemSuppInfo.set("occupyqty", afterOccupyQty);
                itemSuppInfo.set("availableqty", afterAvailableQty);
            } else if (AccountUpdateTypeEnum.billUnClose.getValue().equalsIgnoreCase(updateType)) {
                // Bill unclose subtracts the update quantity from supqty, and available is the new
                // supqty minus occupyqty. Other update types, such as frozen or settlement
                // payment, change no quantity here.
                BigDecimal afterSupQty = itemSuppInfo.getBigDecimal("supqty").subtract(itemSuppParam.getUpdateQty());
                BigDecimal afterAvailableQty = afterSupQty.subtract(itemSuppInfo.getBigDecimal("occupyqty"));
                if (afterAvailableQty.compareTo(BigDecimal.ZERO) < 0) {
                    return ItemSupplementProvider.buildItemSupErrorMsg(itemSuppInfo);
                }
                itemSuppInfo.set("supqty", afterSupQty);
                itemSuppInfo.set("availableqty", afterAvailableQty);
            }
        }
        // An empty string means every item found in the running map passed.
        return "";
    }

    private static ServiceResult buildErrorServiceResult(AccountRecord accountRecord, String errorMessage) {
        // The error result has success false, code 500, and the bill number and ID from the
        // record. The message is formatted with the bill number first.
        ServiceResult serviceResult = new ServiceResult();
        serviceResult.setSuccess(false);
        serviceResult.setCode(500);
        serviceResult.setBillNo(accountRecord.getSourceBillNo());
        serviceResult.setBillId(accountRecord.getSourceBillId());
        errorMessage = String.format(ResManager.loadKDString("单据编码为%1$s:%2$s", "RebateCalculateHelper_3",
            "occ-occba-business"), accountRecord.getSourceBillNo(), errorMessage);
        serviceResult.setErrorMsg(errorMessage);
        return serviceResult;
    }

    private static ServiceResult buildSuccessServiceResult(AccountRecord accountRecord) {
        // The success result has code 200 and the bill's number and ID; no message is set.
        ServiceResult serviceResult = new ServiceResult();
        serviceResult.setSuccess(true);
        serviceResult.setCode(200);
        serviceResult.setBillNo(accountRecord.getSourceBillNo());
        serviceResult.setBillId(accountRecord.getSourceBillId());
        return serviceResult;
    }

    /**
     * 校验金额 并更新内存中缓存
     * 
     * @param accountRecord
     * @param rebateAccount
     * @param updateType
     * @return
     */
    private static String checkRebateAmountByUpdateType(AccountRecord accountRecord, DynamicObject rebateAccount,
        String updateType) {
        // Dispatches on the update type, compared case-insensitively. An update type matching none
        // of the branches returns "" and leaves the account unchanged, so the record passes the
        // check.
        String checkResult = "";
        if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForAdjust(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForOccupy(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForRelease(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForUse(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForUseRelease(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.billClose.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForBillClose(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.billUnClose.getValue().equalsIgnoreCase(updateType)) {
            checkResult = validateAccountForBillUnClose(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.amountfrozen.getValue().equalsIgnoreCase(updateType)) {
            // 金额冻结
            checkResult = validateAccountForAmountFrozen(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.amountunfrozen.getValue().equalsIgnoreCase(updateType)) {
            // 金额解冻
            checkResult = validateAccountForAmountUnFrozen(accountRecord, rebateAccount);
        } else if (AccountUpdateTypeEnum.settlementPayment.getValue().equalsIgnoreCase(updateType)) {
            // 结算付款
            checkResult = validateAccountForSettlementPayment(accountRecord, rebateAccount);
        }
        return checkResult;
    }

    private static String validateAccountForAmountUnFrozen(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Unfreeze lowers the occupy amount. Example: balance 500, occupy 100 and amount 30 give
        // occupy 70 and available 430; an amount of 120 would give occupy -20 and fail.
        BigDecimal balance = rebateAccount.getBigDecimal("balance");
        BigDecimal newOccupyAmount =
            rebateAccount.getBigDecimal("occupyamount").subtract(accountRecord.getAmount());
        if (newOccupyAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("解冻后账户占用金额不允许小于0。", "RebateCalculateHelper_4",
                "occ-occba-business");
        }
        BigDecimal newAvailableAmount = balance.subtract(newOccupyAmount);
        if (newAvailableAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("解冻后账户可用金额不允许小于0。", "RebateCalculateHelper_5",
                "occ-occba-business");
        }
        // Every validator calls setAdvance(true) on each of its passing paths, just before it
        // changes the account.
        accountRecord.setAdvance(true);
        rebateAccount.set("occupyamount", newOccupyAmount);
        rebateAccount.set("availablebalance", newAvailableAmount);
        return "";
    }

    private static String validateAccountForAmountFrozen(AccountRecord accountRecord, DynamicObject rebateAccount) {
        BigDecimal balance = rebateAccount.getBigDecimal("balance");
        // Freezing needs a positive balance and enough available balance. Example: balance 500,
        // occupy 100 and amount 450 give occupy 550 and available -50, which fails.
        if (balance.compareTo(BigDecimal.ZERO) <= 0) {
            return ResManager.loadKDString("账户金额小于等于0，不可冻结。", "RebateCalculateHelper_6",
                "occ-occba-business");
        }
        BigDecimal newOccupyAmount =
            rebateAccount.getBigDecimal("occupyamount").add(accountRecord.getAmount());
        BigDecimal newAvailableAmount = balance.subtract(newOccupyAmount);
        if (newAvailableAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("冻结后账户可用金额不允许小于0。", "RebateCalculateHelper_7",
                "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("occupyamount", newOccupyAmount);
        rebateAccount.set("availablebalance", newAvailableAmount);
        return "";
    }

    private static String validateAccountForBillUnClose(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Unclose lowers the balance by the amount. isReduce is true exactly when the amount is
        // positive, so a negative result is rejected only for a reducing change. Example: balance
        // 100 and amount 150 give -50 and fail; amount -20 skips that check and gives 120.
        BigDecimal afterAmount =
            rebateAccount.getBigDecimal("balance").subtract(accountRecord.getAmount());
        // 订单类单据按系统参数判断是否跳过金额校验
        if (isAllowOrderAmountNegative(accountRecord)) {
            accountRecord.setAdvance(true);
            rebateAccount.set("balance", afterAmount);
            return "";
        }
        boolean isReduce =
            afterAmount.subtract(rebateAccount.getBigDecimal("balance")).compareTo(BigDecimal.ZERO) < 0;
        if (isReduce && afterAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("单据反关闭后的账户金额不允许小于0。", "RebateCalculateHelper_8",
                "occ-occba-business");
        }
        // 可用余额
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        // The available balance after the change must not be negative. Example: balance 100,
        // occupy 60 and amount 50 leave 50 - 60 = -10, which fails.
        if (afterAmount.subtract(occupyAmount).compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("单据反关闭后的账户可用金额不允许小于0。", "RebateCalculateHelper_19", "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("balance", afterAmount);
        return "";
    }

    private static String validateAccountForBillClose(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Close adds the amount, and isReduce is true exactly when the amount is negative.
        // Example: balance 30 and amount -50 give -20, which fails.
        BigDecimal afterAmount =
            rebateAccount.getBigDecimal("balance").add(accountRecord.getAmount());
        // 订单类单据按系统参数判断是否跳过金额校验
        if (isAllowOrderAmountNegative(accountRecord)) {
            accountRecord.setAdvance(true);
            rebateAccount.set("balance", afterAmount);
            return "";
        }
        boolean isReduce =
                afterAmount.subtract(rebateAccount.getBigDecimal("balance")).compareTo(BigDecimal.ZERO) < 0;
        if (isReduce && afterAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("单据关闭后的账户金额不允许小于0。", "RebateCalculateHelper_20",
                "occ-occba-business");
        }
        // 可用余额
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        if (afterAmount.subtract(occupyAmount).compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("单据关闭后的账户可用金额不允许小于0。", "RebateCalculateHelper_21", "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("balance", afterAmount);
        return "";
    }

    private static String validateAccountForUseRelease(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Use release adds the amount to the balance. Both checks fail only when the amount is
        // negative, so a positive release passes even from a negative balance. Example: balance
        // -10 and amount 20 give 10 and pass; balance 10 and amount -20 give -10 and fail.
        BigDecimal afterAccountAmount =
            rebateAccount.getBigDecimal("balance").add(accountRecord.getAmount());

        // 订单类单据按系统参数判断是否跳过金额校验
        if (isAllowOrderAmountNegative(accountRecord)) {
            accountRecord.setAdvance(true);
            rebateAccount.set("balance", afterAccountAmount);
            return "";
        }
        if (afterAccountAmount.compareTo(BigDecimal.ZERO) < 0
            && accountRecord.getAmount().compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("资金账户余额不足，单据释放失败。", "RebateCalculateHelper_9",
                "occ-occba-business");
        }
        // 可用余额
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        if (afterAccountAmount.subtract(occupyAmount).compareTo(BigDecimal.ZERO) < 0
            && accountRecord.getAmount().compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("资金账户可用余额不足，单据释放失败。", "RebateCalculateHelper_22",
                "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("balance", afterAccountAmount);
        return "";
    }

    private static String validateAccountForUse(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Use subtracts the amount from the balance. When the amount is positive and the record
        // asks for it, use also releases the same amount from occupyamount. Example: balance 100,
        // occupy 40 and amount 30 give balance 70, occupy 10 and available 60; with occupy 20, the
        // occupy amount would drop to -10 and fail.
        BigDecimal afterAccountAmount =
            rebateAccount.getBigDecimal("balance").subtract(accountRecord.getAmount());
        // 增项时有可能不更新占用金额 所以要做校验
        boolean isNeedUpdateOccupy =
            accountRecord.getAmount().compareTo(BigDecimal.ZERO) > 0 && accountRecord.isUpdateOccupy();
        // 订单类单据按系统参数判断是否跳过金额校验
        if (isAllowOrderAmountNegative(accountRecord)) {
            // The occupy release still applies when the balance checks are skipped, matching what
            // updateRebateAccountAmount does for the same record.
            if (isNeedUpdateOccupy) {
                BigDecimal occupyAmount = rebateAccount.getBigDecimal("occupyamount")
                    .subtract(accountRecord.getAmount());
                rebateAccount.set("occupyamount", occupyAmount);
            }
            accountRecord.setAdvance(true);
            rebateAccount.set("balance", afterAccountAmount);
            return "";
        }
        if (afterAccountAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("资金账户余额不足，扣减失败。", "RebateCalculateHelper_10",
                "occ-occba-business");
        }
        // 增项时有可能不更新占用金额 所以要做校验
        if (isNeedUpdateOccupy) {
            BigDecimal occupyAmount = rebateAccount.getBigDecimal("occupyamount")
                .subtract(accountRecord.getAmount());
            if (occupyAmount.compareTo(BigDecimal.ZERO) < 0) {
                return String.format(
                    ResManager.loadKDString("原账户占用金额为%1$s，本次释放占用金额为%2$s，占用总金额不允许小于0。",
                        "RebateCalculateHelper_11", "occ-occba-business"),
                    rebateAccount.getBigDecimal("occupyamount").toPlainString(),
                    accountRecord.getAmount().toPlainString());
            }
            // The occupy amount is written before the available-balance check below, so that check
            // uses the lowered value.
            rebateAccount.set("occupyamount", occupyAmount);
        }
        // 可用余额
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        if (afterAccountAmount.subtract(occupyAmount).compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("资金账户可用余额不足，扣减失败。", "RebateCalculateHelper_17",
                "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("balance", afterAccountAmount);
        return "";
    }

    private static String validateAccountForRelease(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Release lowers the occupy amount. Example: occupy 40 and amount 50 give -10, which fails
        // unless the order checks are skipped.
        BigDecimal afterOccupyAmount =
            rebateAccount.getBigDecimal("occupyamount").subtract(accountRecord.getAmount());
        // 订单类单据按系统参数判断是否跳过金额校验
        if (isAllowOrderAmountNegative(accountRecord)) {
            accountRecord.setAdvance(true);
            rebateAccount.set("occupyamount", afterOccupyAmount);
            return "";
        }
        if (afterOccupyAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("释放后的占用金额后不允许小于0。", "RebateCalculateHelper_12",
                "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("occupyamount", afterOccupyAmount);
        return "";
    }

    private static String validateAccountForOccupy(AccountRecord accountRecord, DynamicObject rebateAccount) {
        BigDecimal afterOccupyAmount =
            rebateAccount.getBigDecimal("occupyamount").add(accountRecord.getAmount());
        // 订单类单据按系统参数判断是否跳过金额校验
        if (isAllowOrderAmountNegative(accountRecord)) {
            accountRecord.setAdvance(true);
            rebateAccount.set("occupyamount", afterOccupyAmount);
            return "";
        }
        // Adjustment bills (type C or occba_balanceadjust) may occupy more than the balance.
        // Example: balance 100, occupy 60 and amount 50 give 110, more than 100, which fails for
        // any other bill.
        boolean isAllowNegative = "C".equalsIgnoreCase(accountRecord.getBillType())
            || "occba_balanceadjust".equalsIgnoreCase(accountRecord.getBillEntity());
        if (!isAllowNegative
            && rebateAccount.getBigDecimal("balance").compareTo(afterOccupyAmount) < 0) {
            return ResManager.loadKDString("更新后的占用金额不允许大于账户金额。", "RebateCalculateHelper_13",
                "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("occupyamount", afterOccupyAmount);
        return "";
    }

    private static String validateAccountForAdjust(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Adjustment adds the amount, which may be negative. Only the upper bound is checked, and
        // a result of exactly 10^13 already fails. Example: a balance of 9,999,999,999,990 plus 10
        // reaches 10^13 and fails.
        BigDecimal afterAmount =
            rebateAccount.getBigDecimal("balance").add(accountRecord.getAmount());
        if (afterAmount.compareTo(MAX_BIGDECIMAL) >= 0) {
            return ResManager.loadKDString("调整后的账户金额已超过最大值。", "RebateCalculateHelper_14",
                "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("balance", afterAmount);
        return "";
    }

    /**
     * 结算付款校验，账户金额及可用余额不能小于0
     */
    private static String validateAccountForSettlementPayment(AccountRecord accountRecord, DynamicObject rebateAccount) {
        // Settlement adds the amount. Example: balance 100, occupy 30 and amount -80 give 20,
        // which passes the first check but leaves available -10 and fails.
        BigDecimal afterAmount = rebateAccount.getBigDecimal("balance").add(accountRecord.getAmount());
        if (afterAmount.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("结算后的账户金额不能小于0。", "RebateCalculateHelper_15", "occ-occba-business");
        }
        // 可用余额
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        if (afterAmount.subtract(occupyAmount).compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("结算后的账户可用余额不能小于0。", "RebateCalculateHelper_18", "occ-occba-business");
        }
        accountRecord.setAdvance(true);
        rebateAccount.set("balance", afterAmount);
        return "";
    }

    /**
     * Returns true for adjustment bills (C or occba_balanceadjust) on account types C or A. It
     * also returns true for bill types E or A and for the occba_moneyincome or
     * occpic_rebatestatement entities, whatever the account type.
     */
    private static boolean getIsAllowNegativeForAdjust(AccountRecord accountRecord, String accountType) {
        // 商务类调整单 允许调整账户金额为负数
        if (("C".equalsIgnoreCase(accountRecord.getBillType())
            || "occba_balanceadjust".equalsIgnoreCase(accountRecord.getBillEntity()))
            && ("C".equalsIgnoreCase(accountType)
                || "A".equalsIgnoreCase(accountType))) {
            return true;
        }
        // 回款单和返利结算单及返利结算鉴定单 允许扣减账户金额为负数
        if ("E".equalsIgnoreCase(accountRecord.getBillType())
            || "occba_moneyincome".equalsIgnoreCase(accountRecord.getBillEntity())
            || "A".equalsIgnoreCase(accountRecord.getBillType())
            || "occpic_rebatestatement".equalsIgnoreCase(accountRecord.getBillEntity())) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否允许订单账户负数
     * 
     * @param accountRecord
     * @return
     */
    private static boolean isAllowOrderAmountNegative(AccountRecord accountRecord) {
        // True only for sales-order bills (type B or ocbsoc_saleorder) when
        // SysParamsUtil.isAllowOrderNegative() returns true. In that case the validators below
        // apply the change without any balance check.
        return ("B".equalsIgnoreCase(accountRecord.getBillType())
            || "ocbsoc_saleorder".equalsIgnoreCase(accountRecord.getBillEntity()))
            && SysParamsUtil.isAllowOrderNegative();
    }

    private static RecordUpdateTypeEnum getRecordUpdateType(String accountUpdateType) {
        // Maps the account update type to the ledger record's update type. Settlement payment and
        // any unmatched type fall through to JSZF.
        if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.YETZ;
        } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.YEDJ;
        } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.YESF;
        } else if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.APPLY;
        } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.DJSF;
        } else if (AccountUpdateTypeEnum.billClose.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.DDGB;
        } else if (AccountUpdateTypeEnum.billUnClose.getValue().equalsIgnoreCase(accountUpdateType)) {
            return RecordUpdateTypeEnum.DDFGB;
        } else if (AccountUpdateTypeEnum.amountfrozen.getValue().equalsIgnoreCase(accountUpdateType)) {
            // 金额冻结
            return RecordUpdateTypeEnum.JEDJ;
        } else if (AccountUpdateTypeEnum.amountunfrozen.getValue().equalsIgnoreCase(accountUpdateType)) {
            // 金额解冻
            return RecordUpdateTypeEnum.JEJD;
        }
        return RecordUpdateTypeEnum.JSZF;
    }

    /**
     * 获取补货品信息
     * 
     * @param calculateList
     * @return
     */
    public static Map<String, DynamicObject> getSupplementInfoMap(List<AccountRecord> calculateList) {
        // Gathers supplement parameters from every record that has a supplement list and loads the
        // existing supplement rows for all of them in one call.
        List<ItemSuppParam> itemSuppParamList = new ArrayList<>(calculateList.size());
        for (AccountRecord account : calculateList) {
            if (CollectionUtils.isNotEmpty(account.getSupList())) {
                itemSuppParamList.addAll(RebateAccountHelper.buildItemSuppParam(account));
            }
        }
        return ItemSupplementProvider.getExistSupplementInfoMap(itemSuppParamList);
    }

    private static Map<String, DynamicObject> deepCopy(Map<String, DynamicObject> map) {
        // Clones each entry so changes to the copy leave the source object alone, and reuses the
        // keys. Any exception during cloning is logged and yields an empty map.
        try {
            Map<String, DynamicObject> copyMap = new HashMap<>(map.size());
            CloneUtils cloneUtils = new CloneUtils(false, false);
            for (Entry<String, DynamicObject> copyObject : map.entrySet()) {
                DynamicObject dynamicObjectNew = (DynamicObject)cloneUtils.clone((IDataEntityBase)copyObject.getValue());
                copyMap.put(copyObject.getKey(), dynamicObjectNew);
            }
            return copyMap;
        } catch (Exception ex) {
            logger.error("deep copy error:" + ex);
            return new HashMap<>(0);
        }
    }

    /**
     * 更新账户以及补货品
     * 
     * @param rebateAccountMap
     * @param suppMap
     * @param satisfiedAccountList
     */
    public static void updateAccountAndSuppItem(Map<String, DynamicObject> rebateAccountMap,
        Map<String, DynamicObject> suppMap, List<AccountRecord> satisfiedAccountList) {
        // The account map size only sets the starting capacity of the lists.
        int size = rebateAccountMap.size();
        List<DynamicObject> updateRebateAccountList = new ArrayList<>(size);
        List<DynamicObject> accountRecordList = new ArrayList<>(size);
        List<DynamicObject> updateSuppItemList = new ArrayList<>(size);
        List<DynamicObject> suppRecordList = new ArrayList<>(size);

        // Grouping by account key lets each account be updated once, with all its records applied
        // in list order, so balances chain from record to record.
        Map<String, List<AccountRecord>> accountMap =
            satisfiedAccountList.stream().collect(Collectors.groupingBy(AccountRecord::getKey));
        for (Entry<String, List<AccountRecord>> calculateAccount : accountMap.entrySet()) {
            DynamicObject account = rebateAccountMap.get(calculateAccount.getKey());
            // Keys with no account in the map are skipped.
            if (CollectionUtils.isEmpty(calculateAccount.getValue()) || account == null) {
                continue;
            }
            calculateRebateAccount(calculateAccount.getValue(), account, updateRebateAccountList, accountRecordList);
            // Supplement quantities change only for accounts that support supplement items. The
            // changes use the caller's suppMap, not the dry-run copies.
            if (RebateAccountHelper.isSupportItem(account)) {
                calculateSupplementItem(calculateAccount.getValue(), suppMap, updateSuppItemList, suppRecordList);
            }
        }
        // Ledger records are saved before the accounts are updated, and both steps need non-empty
        // lists.
        if (CollectionUtils.isNotEmpty(updateRebateAccountList) && CollectionUtils.isNotEmpty(accountRecordList)) {
            SaveServiceHelper.save(accountRecordList.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(updateRebateAccountList.toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(updateSuppItemList) && CollectionUtils.isNotEmpty(suppRecordList)) {
            SaveServiceHelper.save(suppRecordList.toArray(new DynamicObject[0]));
            // 保存
            SaveServiceHelper.update(updateSuppItemList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新补货品
     * 
     * @param paramList
     * @param suppItemMap
     * @param updateSuppItemList
     * @param suppRecordList
     */
    private static void calculateSupplementItem(List<AccountRecord> paramList, Map<String, DynamicObject> suppItemMap,
        List<DynamicObject> updateSuppItemList, List<DynamicObject> suppRecordList) {
        // Keyed by supplement key, so a row touched by several records is updated once and holds
        // the combined result.
        Map<String, DynamicObject> updateItemMap = new HashMap<>(8);
        for (AccountRecord param : paramList) {
            // Adjustment bills (type C or occba_balanceadjust) never change supplement quantities.
            // This matches the exclusion in isNeedCheckSupportItem.
            if ("C".equalsIgnoreCase(param.getBillType())
                || "occba_balanceadjust".equalsIgnoreCase(param.getBillEntity())) {
                continue;
            }
            List<ItemSuppParam> itemSuppParamList = RebateAccountHelper.buildItemSuppParam(param);
            String updateType = param.getUpdateType();
            for (ItemSuppParam itemSuppParam : itemSuppParamList) {
                DynamicObject itemSuppInfo = suppItemMap.get(itemSuppParam.getKey());
                if (itemSuppInfo == null) {
                    continue;
                }
                // The supplement update type comes from getItemSupUpdateType, so frozen and
                // unfrozen changes map to ItemSupUpdateTypeEnum.balanceadjust.
                ItemSupUpdateTypeEnum itemSupUpdateTypeEnum = getItemSupUpdateType(updateType);
                DynamicObject itemSupRecord =
                    ItemSupplementProvider.buildItemSupRecord(itemSuppParam, itemSupUpdateTypeEnum);
                // beforeqty is read before updateSupplementItemQty changes the row and afterqty
                // after it, so records for the same row follow one another.
                itemSupRecord.set("beforeqty", itemSuppInfo.getBigDecimal("supqty"));
                ItemSupplementProvider.updateSupplementItemQty(itemSuppInfo, itemSuppParam, itemSupUpdateTypeEnum);

                itemSuppInfo.set("lastupdatetime", TimeServiceHelper.now());
                itemSupRecord.set("afterqty", itemSuppInfo.getBigDecimal("supqty"));
                itemSupRecord.set("updateqty", itemSuppParam.getUpdateQty());
                itemSupRecord.set("supplement", DynamicObjectUtils.getPkValue(itemSuppInfo));
                suppRecordList.add(itemSupRecord);
                updateItemMap.put(itemSuppParam.getKey(), itemSuppInfo);
            }
        }
        if (updateItemMap.size() > 0) {
            updateSuppItemList.addAll(updateItemMap.values());
        }
    }

    /**
     * Maps account update types to supplement update types. Balance adjust, frozen, unfrozen and
     * unmatched types fall through to balanceadjust.
     */
    private static ItemSupUpdateTypeEnum getItemSupUpdateType(String updateType) {
        if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.orderreduce;
        } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.orderreducerelease;
        } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.orderoccupy;
        } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.orderrelease;
        } else if (AccountUpdateTypeEnum.billClose.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.closebill;
        } else if (AccountUpdateTypeEnum.billUnClose.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.unclosebill;
        } else if (AccountUpdateTypeEnum.settlementPayment.getValue().equalsIgnoreCase(updateType)) {
            return ItemSupUpdateTypeEnum.reimbursement;
        }
        return ItemSupUpdateTypeEnum.balanceadjust;
    }

    private static void calculateRebateAccount(List<AccountRecord> calculateList, DynamicObject account,
        List<DynamicObject> updateRebateAccountList, List<DynamicObject> accountRecordList) {
        // For each record, the method negates the amount for use release, builds the ledger record
        // with the current balance as beforeamount, applies the change, then stores the new
        // balance as afteramount. Example: balance 100 and two uses of 30 and 20 give records
        // 100→70 and 70→50.
        for (AccountRecord param : calculateList) {
            String updateType = param.getUpdateType();
            // The amount is negated on the record itself, so the subtraction in
            // updateRebateAccountAmount adds the original amount, matching
            // validateAccountForUseRelease. Example: amount 20 becomes -20, and balance 100
            // becomes 120. The ledger record is built after the negation.
            if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(updateType)) {
                // 使用释放时金额取反
                param.setAmount(param.getAmount().negate());
            }
            DynamicObject rebateRecord = buildRebateRecord(param, account, updateType);
            // 更新账户金额，占用金额
            updateRebateAccountAmount(param, account, updateType);
            rebateRecord.set("afteramount", account.getBigDecimal("balance"));
            accountRecordList.add(rebateRecord);
        }
        // The account is added once per key, after all its records.
        updateRebateAccountList.add(account);
    }

    private static DynamicObject buildRebateRecord(AccountRecord param, DynamicObject account, String updateType) {
        // Balance adjustments from bill types A or E or the occpic_rebatestatement entity are
        // recorded as JSZF instead of YETZ.
        RecordUpdateTypeEnum recordUpdateType = getRecordUpdateType(updateType);
        // 余额调整 分录是返利结算单或返利结算鉴定单的时候取结算支付
        if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(updateType)
            && ("A".equalsIgnoreCase(param.getBillType())
                || "E".equalsIgnoreCase(param.getBillType())
                || "name".equalsIgnoreCase(param.getBillEntity())
                || "occpic_rebatestatement".equalsIgnoreCase(param.getBillEntity()))) {
            recordUpdateType = RecordUpdateTypeEnum.JSZF;
        }

        DynamicObject rebateRecord = RebateAccountHelper.buildAccountRecord(param, recordUpdateType);
        // beforeamount is read before updateRebateAccountAmount changes the balance.
        rebateRecord.set("beforeamount", account.getBigDecimal("balance"));
        return rebateRecord;
    }

    /**
     * Applies one record's change to the account without any check. The checks belong to
     * getSatisfiedCalculateRebateList.
     */
    private static void updateRebateAccountAmount(AccountRecord param, DynamicObject account, String updateType) {
        // 余额调整
        if (AccountUpdateTypeEnum.balanceAdjust.getValue().equalsIgnoreCase(updateType)) {
            // For adjustment bills flagged to update occupy, the occupy amount drops by the
            // absolute value of the amount, whatever its sign. Example: balance 200, occupy 50 and
            // amount -20 give balance 180 and occupy 30.
            BigDecimal balance =
                account.getBigDecimal("balance").add(param.getAmount());
            //商务免赔处理这边还有释放取消占用额的
            if (param.isUpdateOccupy()
                    && ("occba_balanceadjust".equalsIgnoreCase(param.getBillEntity())
                    || "C".equalsIgnoreCase(param.getBillType()))){
                BigDecimal occupyAmount =
                        account.getBigDecimal("occupyamount").subtract(param.getAmount().abs());
                account.set("occupyamount", occupyAmount);
            }
            account.set("balance", balance);
            // 占用金额
        } else if (AccountUpdateTypeEnum.amountOccupy.getValue().equalsIgnoreCase(updateType)) {
            BigDecimal afterOccupyAmount =
                account.getBigDecimal("occupyamount").add(param.getAmount());
            account.set("occupyamount", afterOccupyAmount);
            // 占用金额释放
        } else if (AccountUpdateTypeEnum.amountRelease.getValue().equalsIgnoreCase(updateType)) {
            BigDecimal afterOccupyAmount =
                account.getBigDecimal("occupyamount").subtract(param.getAmount());
            account.set("occupyamount", afterOccupyAmount);
            // 使用
        } else if (AccountUpdateTypeEnum.useAmount.getValue().equalsIgnoreCase(updateType)) {
            BigDecimal afterAccountAmount =
                account.getBigDecimal("balance").subtract(param.getAmount());
            // As in validateAccountForUse, only a positive amount with the update-occupy flag also
            // releases occupy.
            if (param.getAmount().compareTo(BigDecimal.ZERO) > 0 && param.isUpdateOccupy()) {
                BigDecimal occupyAmount =
                    account.getBigDecimal("occupyamount").subtract(param.getAmount());
                account.set("occupyamount", occupyAmount);
            }
            account.set("balance", afterAccountAmount);
            // 使用释放
        } else if (AccountUpdateTypeEnum.useAmountRelease.getValue().equalsIgnoreCase(updateType)) {
            // The amount was negated in calculateRebateAccount, so subtracting it raises the
            // balance by the original amount.
            BigDecimal afterAccountAmount =
                account.getBigDecimal("balance").subtract(param.getAmount());
            account.set("balance", afterAccountAmount);
        } else if (AccountUpdateTypeEnum.billClose.getValue().equalsIgnoreCase(updateType)) {
            // 单据关闭
            BigDecimal balance =
                account.getBigDecimal("balance").add(param.getAmount());
            account.set("balance", balance);
        } else if (AccountUpdateTypeEnum.billUnClose.getValue().equalsIgnoreCase(updateType)) {
            // 单据反关闭
            BigDecimal balance =
                account.getBigDecimal("balance").subtract(param.getAmount());
            account.set("balance", balance);
        } else if (AccountUpdateTypeEnum.amountfrozen.getValue().equalsIgnoreCase(updateType)) {
            // 金额冻结
            BigDecimal newOccupyAmount =
                account.getBigDecimal("occupyamount").add(param.getAmount());
            // Freezing and unfreezing change only the occupy amount and leave the balance as it
            // is.
            account.set("occupyamount", newOccupyAmount);
        } else if (AccountUpdateTypeEnum.amountunfrozen.getValue().equalsIgnoreCase(updateType)) {
            // 金额解冻
            BigDecimal newOccupyAmount =
                account.getBigDecimal("occupyamount").subtract(param.getAmount());
            account.set("occupyamount", newOccupyAmount);
        } else if(AccountUpdateTypeEnum.settlementPayment.getValue().equalsIgnoreCase(updateType)) {
            // 结算付款
            BigDecimal balance =
                    account.getBigDecimal("balance").add(param.getAmount());
            account.set("balance", balance);
        }
        // availablebalance is recomputed as balance minus occupy for every update type. Example:
        // balance 180 and occupy 30 give 150.
        account.set("updatedatetime", TimeServiceHelper.now());
        account.set("availablebalance", account.getBigDecimal("balance")
            .subtract(account.getBigDecimal("occupyamount")));
    }

    /**
     * 构建成功的响应数据
     * 
     * @param satisfiedAccountList
     * @param serviceResultList
     */
    public static void buildSuccessServiceResultList(List<AccountRecord> satisfiedAccountList,
        List<ServiceResult> serviceResultList) {
        // Adds one success result per source bill, built from the bill's first record, so a bill
        // with several records still gets a single result.
        Map<String, List<AccountRecord>> accountMap =
            satisfiedAccountList.stream().collect(Collectors.groupingBy(AccountRecord::getSourceBillNo));
        for (Entry<String, List<AccountRecord>> calculateAccount : accountMap.entrySet()) {
            serviceResultList.add(buildSuccessServiceResult(calculateAccount.getValue().get(0)));
        }
    }

    /**
     * 获取查询后的账户信息,包含查询账户为空时的新建后的账户信息
     * 
     * @param satisfiedAccountList
     * @return
     */
    public static Map<String, DynamicObject> getQueryRebateAccountInfoMap(List<AccountRecord> satisfiedAccountList) {
        // Sets each record's id from the account loaded for its key.
        Map<String, DynamicObject> rebateAccountMap =
            RebateAccountHelper.getQueryRebateAccountInfoMap(satisfiedAccountList);
        AccountRecord accountRecord;
        DynamicObject accountInfo;
        for (int i = 0; i < satisfiedAccountList.size(); i++) {
            accountRecord = satisfiedAccountList.get(i);
            accountInfo = rebateAccountMap.get(accountRecord.getKey());
            accountRecord.setId(DynamicObjectUtils.getPkValue(accountInfo));
        }
        return rebateAccountMap;
    }

    private static boolean isNeedAddNew(AccountRecord param) {
        // Returns true for bill types E, A or C and for the occba_moneyincome,
        // occpic_rebatestatement or occba_balanceadjust entities, and false otherwise.
        if (!"E".equalsIgnoreCase(param.getBillType())
            && !"occba_moneyincome".equalsIgnoreCase(param.getBillEntity())
            && !"A".equalsIgnoreCase(param.getBillType())
            && !"occpic_rebatestatement".equalsIgnoreCase(param.getBillEntity())
            && !"C".equalsIgnoreCase(param.getBillType())
            && !"occba_balanceadjust".equalsIgnoreCase(param.getBillEntity())) {
            return false;
        }
        return true;
    }

    private static void rollbackItemSuppData(Set<Object> newItemSuppIds, Set<Object> newItemSupRecordIds) {
        // Deletes, by ID, the supplement rows and then the supplement records inserted for the
        // failed bill.
        QFilter qFilter = new QFilter("id", "in", newItemSuppIds);
        DeleteServiceHelper.delete("occba_supplement", qFilter.toArray());
        qFilter = new QFilter("id", "in", newItemSupRecordIds);
        DeleteServiceHelper.delete("occba_suprecord", qFilter.toArray());
    }
}
