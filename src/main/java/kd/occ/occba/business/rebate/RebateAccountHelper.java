/*
 * Maintains rebate fund accounts and their flow-record ledger through three public entry points:
 * settlement payment, occupy or release on bill submit or rollback, and balance adjustment. Each
 * entry point validates the AccountRecord list and loads the matching accounts in batched queries.
 * It then matches each record to an account by a key built from org, channel, customer, settlement
 * currency, account type and receiving channel. For each record it builds a new flow record
 * holding the balance before and after the change, lets IncentiveBalanceHelper recalculate the
 * account, and writes records and accounts in bulk. Accounts whose type supports item detail also
 * pass per-item parameters to ItemSupplementPoolHelper after the writes.
 */
package kd.occ.occba.business.rebate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.itemsup.ItemSuppParam;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.itemsupplement.ItemSupplementPoolHelper;
import kd.occ.occba.common.enums.CalculationTypeEnum;
import kd.occ.occba.common.enums.RecordUpdateTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @description:资金账户工具类
 */
public class RebateAccountHelper {
    /**
     * description: 中台结算返利，更新资金账户信息 <br>
     * @param:
     * paramList 结算返利账户信息
     * @return: void
     */
    public static void settlementPayment(List<AccountRecord> paramList) {
        //1、校验资金账户相关信息
        RebateServiceCheckHelper.bacthCheckAccountRecordValues(paramList);

        //2、查询资金账户信息
        List<DynamicObject> accountList = queryRebateAccountList(paramList);

        //创建、更新资金账户以及台账信息
        createAndUpdateRebateAccount(paramList, accountList);
    }

    /**
     * description: 单据提交[占用]、单据驳回、单据撤回[释放]资金账户 <br>
     * @param:
     * paramList 结算返利账户信息，
     * recordUpdateType 台账变化类型
     * calculationType  资金账户计算类型[仅占用、都占用]
     * @return: void
     */
    public static void balanceOccupyOrRelease(List<AccountRecord> paramList,
            RecordUpdateTypeEnum recordUpdateType, CalculationTypeEnum calculationType) {
        //1、校验资金账户相关信息
        RebateServiceCheckHelper.bacthCheckAccountRecordValues(paramList);

        //2、查询资金账户信息
        List<DynamicObject> accountList = queryRebateAccountList(paramList);
        // Only the case where no account matches at all is rejected here. A partial match, where
        // some records have no account, is caught record by record inside updateRebateAccount.
        if (CollectionUtils.isEmpty(accountList)) {
            throw new KDBizException(ResManager.loadKDString("调用资金池服务失败，入参对应的资金池账户均不存在或已被删除。","RebateAccountHelper_1", "occ-occba-business"));
        }
        //单据释放、余额释放时，金额取反
        if(recordUpdateType == RecordUpdateTypeEnum.DJSF || recordUpdateType == RecordUpdateTypeEnum.YESF){
            // The negation changes the caller's AccountRecord objects in place. A release of 80
            // therefore goes on as -80 into both the flow record's change amount and the account
            // recalculation, and the caller's list keeps the flipped sign afterwards.
            for (AccountRecord accountRecord : paramList) {
                 accountRecord.setAmount(accountRecord.getAmount().negate());
            }
        }
        //更新账户等信息
        updateRebateAccount(paramList, accountList,recordUpdateType,calculationType);
    }

    /**
     * description: 调账 <br>
     * @param:
     * paramList 结算返利账户信息，
     * recordUpdateType 台账变化类型
     * @return: void
     */
    public static void balanceAdjustment(List<AccountRecord> paramList, RecordUpdateTypeEnum recordUpdateType) {
        //1、校验资金账户相关信息
        RebateServiceCheckHelper.bacthCheckAccountRecordValues(paramList);

        //2、查询资金账户信息
        List<DynamicObject> accountList = queryRebateAccountList(paramList);
        // Adjustment always recalculates with ONLYUPDATEACCOUNT, which also sends any item lines
        // to ItemSupplementPoolHelper.balanceAdjust. Unlike release, the amount sign is passed on
        // unchanged.
        if (CollectionUtils.isEmpty(accountList)) {
            throw new KDBizException(ResManager.loadKDString("调用资金池服务失败，入参对应的资金池账户均不存在或已被删除。","RebateAccountHelper_1", "occ-occba-business"));
        }

        //3、更新资金账户等信息
        updateRebateAccount(paramList, accountList,recordUpdateType,CalculationTypeEnum.ONLYUPDATEACCOUNT);
    }

    /**
     * description: 构建金额变更台账，并更新金额变更等信息 <br>
     * @param:
     * paramList
     * recordUpdateType
     * calculationType
     *  参数paramList，重新计算金额最终需要更新表，故参数需要传更新前的对象查询对应的更新后信息
     * @return: void
     */
    private static void updateRebateAccount(List<AccountRecord> paramList,
            List<DynamicObject> accountList, RecordUpdateTypeEnum recordUpdateType, CalculationTypeEnum calculationType) {
        // Accounts are keyed by getAccountKey, and when two loaded accounts share a key the first
        // one is kept. Lookups below use AccountRecord.getKey(), so both must produce the same
        // string for a record to find its account.
        Map<String, DynamicObject> acMap = accountList.stream().collect(
                Collectors.toMap(a->getAccountKey(a), a -> a, (k1,k2)->k1));
        // Accounts and flow records are collected here and written in two bulk calls after the
        // loop, so an exception thrown inside the loop leaves nothing written by this method.
        List<DynamicObject> updateAccountList = new ArrayList<>(paramList.size());
        List<DynamicObject> saveRecordList = new ArrayList<>(paramList.size());
        List<ItemSuppParam> itemParamList = new ArrayList<>(8);
        for(AccountRecord accountRecord : paramList){
            DynamicObject  rebateAccount = acMap.get(accountRecord.getKey());
            // The id must be on the record before buildItemSuppParam runs, because each item
            // parameter copies it as its rebate account id.
            accountRecord.setId(DynamicObjectUtils.getPkValue(rebateAccount));
            DynamicObject  rebateRecord = buildAccountRecord(accountRecord, recordUpdateType);
            // A record with no matching account aborts the whole call, with a message naming
            // whichever of its org, customer, channel, account type and currency have names.
            if(rebateAccount == null){
                throw new KDBizException(buildAccountNotExistMsg(accountRecord));
            }
            // Item support is read from the account type. Such accounts require at least one item
            // line on every record that targets them; otherwise the whole call fails.
            boolean isSupportItem = DynamicObjectUtils.getBoolean(rebateAccount.getDynamicObject("accounttype"),"issupportitem");
            if(isSupportItem){
                if(CollectionUtils.isEmpty(accountRecord.getSupList())){
                    throw new KDBizException(buildAccountParamErrorMsg(rebateAccount));
                }
                itemParamList.addAll(buildItemSuppParam(accountRecord));
            }
            //更新前余额
            rebateRecord.set("beforeamount", rebateAccount.getBigDecimal("balance"));

            //重新计算金额，更新账户余额等实际
            IncentiveBalanceHelper.reCalculateForAccountInfo(accountRecord, rebateAccount, calculationType);

            //更新后余额
            rebateRecord.set("afteramount", rebateAccount.getBigDecimal("balance"));
            // reCalculateForAccountInfo changed this same DynamicObject in place, so the list
            // holds the recalculated values. When two records target one account, both resolve to
            // the same instance, and the second record's beforeamount equals the first record's
            // afteramount.
            updateAccountList.add(rebateAccount);
            saveRecordList.add(rebateRecord);
        }
        // Flow records are new rows and go through save, while the accounts already exist and go
        // through update. Item-pool processing runs only after both writes.
        SaveServiceHelper.save(saveRecordList.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(updateAccountList.toArray(new DynamicObject[0]));
        invokeItemSupplementPoolService(calculationType, recordUpdateType, itemParamList);
    }

    /**
     * description: 调用商品明细账处理方法<br>
     * @param:
     * @return: void
     */
	private static void invokeItemSupplementPoolService(CalculationTypeEnum calculationType,
			RecordUpdateTypeEnum recordUpdateType, List<ItemSuppParam> itemParamList) {
		// Dispatch pairs the calculation type with the ledger change type. ONLYUPDATEACCOUNT
		// always goes to balanceAdjust, whatever the change type. USEAMOUNT pairs with DJSF or
		// APPLY, and OCCUPYAMOUNT pairs with YEDJ or YESF. Any other combination leaves the
		// collected item parameters unprocessed.
		if (CalculationTypeEnum.ONLYUPDATEACCOUNT==calculationType) {
			ItemSupplementPoolHelper.balanceAdjust(itemParamList);
		}else if (CalculationTypeEnum.USEAMOUNT==calculationType &&  RecordUpdateTypeEnum.DJSF ==recordUpdateType) {
			ItemSupplementPoolHelper.orderReduceRelease(itemParamList);
		}else if (CalculationTypeEnum.USEAMOUNT==calculationType &&  RecordUpdateTypeEnum.APPLY ==recordUpdateType) {
			ItemSupplementPoolHelper.orderReduce(itemParamList);
		}else if (CalculationTypeEnum.OCCUPYAMOUNT==calculationType &&  RecordUpdateTypeEnum.YEDJ ==recordUpdateType) {
			ItemSupplementPoolHelper.updateOccupyQty(itemParamList);
		}else if (CalculationTypeEnum.OCCUPYAMOUNT==calculationType &&  RecordUpdateTypeEnum.YESF ==recordUpdateType) {
			ItemSupplementPoolHelper.releaseOccypyQty(itemParamList);
		}
	}

    /**
     * description: 创建、更新资金账户信息 [增加结算流水记录] <br>
     * @param:
     * paramList 结算返利账户信息
     * @return: void
     */
    private static void createAndUpdateRebateAccount(List<AccountRecord> paramList, List<DynamicObject> accountList) {

        // Existing accounts are keyed the same way, with the first kept on duplicate keys. Unlike
        // updateRebateAccount, a record with no match is not an error here; it is queued to create
        // a new account.
        Map<String, DynamicObject> accountMap =  accountList.stream().collect(
                Collectors.toMap(a->getAccountKey(a), a -> a, (k1,k2)->k1));
        int paramSize =paramList.size();
        List<AccountRecord> addAccountList = new ArrayList<>(2);
        List<DynamicObject> updateAccountList = new ArrayList<>(paramSize);
        List<DynamicObject> saveRecordList = new ArrayList<>(paramSize);
        List<ItemSuppParam> itemParamList = new ArrayList<>(8);
        for(AccountRecord param : paramList){
            DynamicObject rebateAccount = accountMap.get(param.getKey());
            //累计金额、记录台账
            if(rebateAccount != null){
                // Existing accounts are accumulated in place and queued for update. Several
                // records for one account keep chaining their before and after balances through
                // that one instance.
                dealExistRebateAccount(param, rebateAccount,updateAccountList,saveRecordList,itemParamList);
            } else {
                //新增资金账户、记录台账
                addAccountList.add(param);
            }
        }

        //创建资金账户和结算返点流水
        createRebateAccountAndRecord(addAccountList,RecordUpdateTypeEnum.JSZF);

        //更新资金账户
        SaveServiceHelper.update(updateAccountList.toArray(new DynamicObject[0]));

        //保存结算台账记录
        SaveServiceHelper.save(saveRecordList.toArray(new DynamicObject[0]));
        // Only item lines of existing accounts are in this list. Lines of newly created accounts
        // were already reimbursed inside createRebateAccountAndRecord, so the two calls cover
        // disjoint records.
        ItemSupplementPoolHelper.reimbursement(itemParamList);
    }

	/**
     * description: 账户累计金额，更新结算返点台账 <br>
     * @param param  参数
     * @param rebateAccount  现有的账户信息
     * @param updateAccountList  需要更新的账户
     * @param saveRecordList  需要保存的台账
     * @param itemParamList  商品明细账参数
     * @return: void
     */
    private static void dealExistRebateAccount(AccountRecord param,
            DynamicObject rebateAccount, List<DynamicObject> updateAccountList,
            List<DynamicObject> saveRecordList, List<ItemSuppParam> itemParamList) {
        // Settlement records are always typed JSZF, so changeamount equals the settled amount with
        // no sign flip.
        DynamicObject rebateRecord = buildAccountRecord(param, RecordUpdateTypeEnum.JSZF);
        if(isSupportItem(rebateAccount)){
            if(CollectionUtils.isEmpty(param.getSupList())){
                throw new KDBizException(buildAccountParamErrorMsg(rebateAccount));
            }
            // The id is set only in the item branch because buildItemSuppParam is the only reader
            // of it in this method.
            param.setId(DynamicObjectUtils.getPkValue(rebateAccount));
            itemParamList.addAll(buildItemSuppParam(param));
        }
        //重新计算金额
        reCalculateAccountAndRecordAmount(param, rebateRecord, rebateAccount);
        //记录不管是保存还是更新，都需要新增
        saveRecordList.add(rebateRecord);
        // Two params for one account add the same instance twice to updateAccountList, and both
        // entries carry the final accumulated state.
        updateAccountList.add(rebateAccount);
    }

	/**
	 * Snapshots the balance into the flow record before and after recalculating with
	 * ONLYUPDATEACCOUNT. The order matters because reCalculateForAccountInfo changes
	 * rebateAccount, so reading balance afterwards gives the new value.
	 */
	private static void reCalculateAccountAndRecordAmount(AccountRecord accountRecord, DynamicObject rebateRecord, DynamicObject rebateAccount) {
		
		rebateRecord.set("beforeamount", rebateAccount.getBigDecimal("balance"));
		
		IncentiveBalanceHelper.reCalculateForAccountInfo(accountRecord, rebateAccount, CalculationTypeEnum.ONLYUPDATEACCOUNT);
        //更新后余额
        rebateRecord.set("afteramount", rebateAccount.getBigDecimal("balance"));
       
	}

    /**
     * Needs the account's accounttype reference to be loaded. It is loaded for accounts from
     * queryRebateAccountList and for new accounts after loadRefence in
     * createRebateAccountAndRecord.
     */
    public static boolean isSupportItem(DynamicObject rebateAccount) {
        return DynamicObjectUtils.getBoolean(rebateAccount.getDynamicObject("accounttype"),"issupportitem");
    }

    /**
     * description: 结算支付、支持商品行。创建资金账户，记录流水，并追加量 <br>
     * @param:   结算返利账户信息
     * @return: void
     */
    private static void createRebateAccountAndRecord(List<AccountRecord> paramList,RecordUpdateTypeEnum updateType) {
        // Returning early also means buildRebateAccountList gets a non-empty list and yields at
        // least one account, which the get(0) below relies on.
        if(CollectionUtils.isEmpty(paramList)){
            return;
        }
        //初始化账户信息
        List<DynamicObject> saveAccountList = buildRebateAccountList(paramList);
        List<DynamicObject> saveRecordList = new ArrayList<>(paramList.size());
        List<ItemSuppParam> itemParamList = new ArrayList<>(8);
        Map<String, BigDecimal> recordAmountMap = new HashMap<>(8);
        // The freshly built accounts carry only reference ids. Loading the references onto them
        // lets isSupportItem read issupportitem from the account type below.
        BusinessDataServiceHelper.loadRefence(saveAccountList.toArray(), saveAccountList.get(0).getDynamicObjectType());
        Map<String, DynamicObject> accountMap =  saveAccountList.stream().collect(
                Collectors.toMap(a->getAccountKey(a), a -> a, (k1,k2)->k1));
        for(AccountRecord accountRecord : paramList){
            DynamicObject accountInfo = accountMap.get(accountRecord.getKey());
            // Accounts were grouped from this same list, so each key is expected to have a built
            // account. A record without one is skipped and gets no flow record.
            if(accountInfo == null){
                continue;
            }
            // Caller records get their ids from the built accounts here, so the item parameters
            // carry the new account id.
            accountRecord.setId(DynamicObjectUtils.getPkValue(accountInfo));
            if(isSupportItem(accountInfo)){
                if(CollectionUtils.isEmpty(accountRecord.getSupList())){
                    throw new KDBizException(buildAccountParamErrorMsg(accountInfo));
                }
                itemParamList.addAll(buildItemSuppParam(accountRecord));
            }

            //计算余额信息
            DynamicObject rebateRecord = calculateRebateRecordAmount(accountRecord, recordAmountMap,updateType);
            saveRecordList.add(rebateRecord);
        }
        //保存需要创建的资金账户
        SaveServiceHelper.save(saveAccountList.toArray(new DynamicObject[0]));

        //保存结算台账记录
        SaveServiceHelper.save(saveRecordList.toArray(new DynamicObject[0]));
        ItemSupplementPoolHelper.reimbursement(itemParamList);
    }

    /**
     * description: 通过本来与前对象结算新余额，并通过map记录，下次创建结算流水时，可获取 <br>
     * @param:
     * @return: kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject calculateRebateRecordAmount(AccountRecord accountRecord,
            Map<String, BigDecimal> recordAmountMap,RecordUpdateTypeEnum updateType) {
        // Builds the flow record for a brand-new account. The first record for a key starts at
        // zero, and each later one starts where the previous one ended.
        DynamicObject rebateRecord = buildAccountRecord(accountRecord,updateType);
        //获取上条新增结算算
        BigDecimal beforeAmount = recordAmountMap.get(accountRecord.getKey());
        // Example: amounts 100 then 50 for one key log 0→100 and 100→150. That matches the balance
        // of 150 that getSaveRebateAccountList put on the account.
        if(beforeAmount == null){
            beforeAmount = BigDecimal.ZERO;
        }
        rebateRecord.set("beforeamount",beforeAmount);
        rebateRecord.set("afteramount",beforeAmount.add(accountRecord.getAmount()));
        // Stores the new running total so the next record with this key continues from it.
        recordAmountMap.put(accountRecord.getKey(), rebateRecord.getBigDecimal("afteramount"));
        return rebateRecord;
    }

    /**
     * Expands one AccountRecord into one item-pool parameter per item line, copying settlement
     * org, channel, source bill and the record's id. The id must already be set and getSupList
     * must be non-null.
     */
    public static List<ItemSuppParam> buildItemSuppParam(AccountRecord accountRecord) {
		List<ItemSuppParam> paramList = new ArrayList<>(accountRecord.getSupList().size());

		for(ItemSup sup : accountRecord.getSupList()) {
			ItemSuppParam param = new ItemSuppParam();
			param.setSettOrgId(accountRecord.getOrgId());
			param.setChannelId(accountRecord.getChannelId());
			param.setItemId(sup.getItemId());
			param.setMaterialId(sup.getMaterialId());
			param.setUnitId(sup.getUnitId());
			param.setAuxptyId(sup.getAuxptyId());
			param.setSourceBillNo(accountRecord.getSourceBillNo());
			param.setSourceBillEntity(accountRecord.getBillEntity());
			param.setUpdateQty(sup.getUpdateQty());
			param.setRebateAccountId(accountRecord.getId());
			paramList.add(param);
		}
		return paramList;
	}

	/**
	 * Builds the error text for an item-detail account called without item lines. Each of org,
	 * customer, channel, account type and settlement currency is added only when its name is
	 * non-empty, and the parts are joined with a full-width comma inside the localized message.
	 */
	public static String buildAccountParamErrorMsg(DynamicObject accountInfo) {
        List<String> nameList = new ArrayList<>(5);
        String name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("org"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("组织【%1$s】","RebateAccountHelper_15","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("customer"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("客户【%1$s】","RebateAccountHelper_16","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("channel"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("渠道【%1$s】","RebateAccountHelper_17","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("accounttype"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("账户类型【%1$s】","RebateAccountHelper_18","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("setcurrency"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("结算币别【%1$s】","RebateAccountHelper_19","occ-occba-business"),name));
        }
        return String.format(ResManager.loadKDString("%1$s的资金池账户，对应的资金账户已开启了“支持商品明细账”，传入参数需包含商品明细。","RebateAccountHelper_21","occ-occba-business"),
                StringUtils.join(nameList,'，'));
    }

    private static String buildAccountNotExistMsg(AccountRecord accountRecord) {
        // Builds a transient account object carrying only the record's reference ids, so
        // loadRefence can fill in their names. It is never saved and exists only to produce the
        // message.
        DynamicObject  accountInfo = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        // Each property name is joined into the id field of a base-data reference, such as org_id.
        accountInfo.set(String.join("_","org","id"),accountRecord.getOrgId());
        accountInfo.set(String.join("_","channel","id"),accountRecord.getChannelId());
        accountInfo.set(String.join("_","customer","id"),accountRecord.getCustomerId());
        accountInfo.set(String.join("_","setcurrency","id"),accountRecord.getCurrencyId());
        accountInfo.set(String.join("_","accounttype","id"),accountRecord.getAccountType());
        BusinessDataServiceHelper.loadRefence(new Object[]{accountInfo},accountInfo.getDynamicObjectType());
        // From here the name collection mirrors buildAccountParamErrorMsg. Only the final message
        // differs: it says the account does not exist or was deleted.
        List<String> nameList = new ArrayList<>(5);
        String name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("org"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("组织【%1$s】","RebateAccountHelper_15","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("customer"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("客户【%1$s】","RebateAccountHelper_16","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("channel"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("渠道【%1$s】","RebateAccountHelper_17","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("accounttype"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("账户类型【%1$s】","RebateAccountHelper_18","occ-occba-business"),name));
        }
        name = DynamicObjectUtils.getString(accountInfo.getDynamicObject("setcurrency"),"name");
        if(StringUtils.isNotEmpty(name)){
            nameList.add(String.format(ResManager.loadKDString("结算币别【%1$s】","RebateAccountHelper_19","occ-occba-business"),name));
        }
        return String.format(ResManager.loadKDString("%1$s对应的资金池账户不存在或已被删除。","RebateAccountHelper_20","occ-occba-business"),
                StringUtils.join(nameList,'，'));
    }

    /**
     * description: 根据资金账户参数，返回资金账户运营信息<br>
     * @param: paramList 结算返利账户信息
     * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject> 返回资金账户信息
     */
    public static List<DynamicObject> queryRebateAccountList(List<AccountRecord> paramList) {
        // Empty input returns an empty list without querying. settlementPayment then treats all
        // records as new accounts, while the occupy and adjust paths throw.
        if (CollectionUtils.isEmpty(paramList)) {
            return new ArrayList<>(0);
        }
        // Seeds the OR chain with an always-false condition so each record's six-field conjunction
        // can be OR-ed onto it. The combined filter matches any account equal to at least one
        // record on all six key fields.
        QFilter filters = new QFilter("1","!=",1);
        int index = 0;
        Set<Long> billIds = new HashSet<>(0);

        for(AccountRecord account : paramList){
            QFilter filter = new QFilter("org", "=", account.getOrgId());
            filter.and("channel", "=", account.getChannelId());
            filter.and("customer", "=", account.getCustomerId());
            filter.and("setcurrency", "=", account.getCurrencyId());
            filter.and("accounttype", "=", account.getAccountType());
            filter.and("receivechannel","=",account.getReceiveChannelId());
            filters.or(filter);
            index++;
            //每300个账户条件分批查询
            if(index == 300){
                // Each batch of 300 conditions is queried and the filter is reset. For 650
                // records, queries run after records 300 and 600, and the final call below handles
                // the last 50. When the count is an exact multiple of 300, the final call has only
                // the false seed and adds nothing.
                queryRebateAccountIds(filters,billIds);
                index = 0;
                // 创建新的QFilter对象并初始化为恒为假的条件
                filters = new QFilter("1", "!=", 1);
            }
        }
        queryRebateAccountIds(filters,billIds);
        // Ids from all batches are merged into a set, so an account matched by several records is
        // loaded once. The full load then fetches, in one call, the fields that the balance logic
        // and getAccountKey need.
        QFilter qFilter = new QFilter("id", "in", billIds);
        DynamicObject[] result = BusinessDataServiceHelper.load(
                "ocdbd_rebateaccount",
                "id,org,customer,number,channel,accounttype,currency,setcurrency,occupyamount,balance,updatedatetime,availablebalance,receivechannel,type",
                qFilter.toArray());
        return DynamicObjectUtils.convertDynamicObjList(result);
    }

    /**
     * Collects only ids into the shared set, where duplicates across batches collapse.
     */
    private static void queryRebateAccountIds(QFilter qFilter, Set<Long> billIds){
        DynamicObjectCollection rebateAccountColl = QueryServiceHelper.query("ocdbd_rebateaccount",
                "id", qFilter.toArray());
        if(CollectionUtils.isNotEmpty(rebateAccountColl)){
            rebateAccountColl.forEach(x->billIds.add(x.getLong("id")));
        }
    }

    /**
     * description: 根据单据信息、账户ID、变化金额和变化类型，返回结算台账对象<br>
     * @param account 结算台账变化信息
     * @param recordUpdateType 结算台账变化类型[结算、核销]
     * @return: kd.bos.dataentity.entity.DynamicObject 结算台账对象
     */
    public static DynamicObject buildAccountRecord(
            AccountRecord account,RecordUpdateTypeEnum recordUpdateType) {
        // Fills a new, unsaved flow record from the AccountRecord. afteramount is set to the
        // amount only as a starting value; callers in this class overwrite beforeamount and
        // afteramount.
        DynamicObject rebateRecord = BusinessDataServiceHelper.newDynamicObject("occba_flowrecord");
        // An explicit bill entity takes priority. Otherwise the short bill type code is mapped,
        // and an unknown code yields an empty entity.
        String billEntity =   StringUtils.isEmpty(account.getBillEntity()) ?
                getBillEntityByBillType(account.getBillType())
                : account.getBillEntity();
        rebateRecord.set("billentity",billEntity);
        rebateRecord.set("billtype",account.getBillType());
        rebateRecord.set("sourcebillno",account.getSourceBillNo());
        rebateRecord.set("sourcebillid",account.getSourceBillId());
        rebateRecord.set("afteramount",account.getAmount());
        // Only DDGB flips the sign of changeamount, so an amount of 30 is logged as -30. Release
        // types were already negated in balanceOccupyOrRelease before reaching here.
        if(RecordUpdateTypeEnum.DDGB == recordUpdateType){
            rebateRecord.set("changeamount",account.getAmount().negate());
        } else {
            rebateRecord.set("changeamount",account.getAmount());
        }

        rebateRecord.set("createtime",TimeServiceHelper.now());
        rebateRecord.set("transaction",recordUpdateType.getValue());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"org",account.getOrgId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"office",account.getOfficeId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"channel",account.getChannelId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"country",account.getCountryId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"accout",account.getAccountType());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"customer",account.getCustomerId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"areadept",account.getAreaDeptId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"stmcurrency",account.getCurrencyId());
        // The creator is the user of the current request context.
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"creator",RequestContext.get().getCurrUserId());
        DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord,"receivechannel",account.getReceiveChannelId());
        return rebateRecord;
    }

    /**
     * description: 生成资金账户唯一索引KEY<br>
     * @param account
     * @return: java.lang.String
     */
    private static String getAccountKey(DynamicObject account) {
        // The key is six ids joined by underscores in a fixed order. Org 1, channel 2, customer 3,
        // currency 4, type 5 and receiving channel 6 give 1_2_3_4_5_6. The %d format needs each
        // value to be an integer type.
        return String.format("%d_%d_%d_%d_%d_%d",
                DynamicObjectUtils.getPkValue(account,"org"),
                DynamicObjectUtils.getPkValue(account,"channel"),
                DynamicObjectUtils.getPkValue(account,"customer"),
                DynamicObjectUtils.getPkValue(account,"setcurrency"),
                DynamicObjectUtils.getPkValue(account,"accounttype"),
                DynamicObjectUtils.getPkValue(account,"receivechannel")
                );
    }

    /**
     * description: 通过单据类型码获取单据实体信息<br>
     *  短编码与编码关系：
     *  A:occpic_rebatestatement
     *   B:ocbsoc_saleorder
     *   C:occba_balanceadjust
     *   D:ocbsoc_xsaleorder
     *   E:occba_moneyincome
     *   F:ocmem_mc_reimburse
     * @param billType
     * @return: java.lang.String
     */
    private static String getBillEntityByBillType(String billType) {
        // Unmapped codes fall through to default and keep the empty string. billType must be
        // non-null here, because switching on a null String throws NullPointerException.
        String billEntity = "";
        switch(billType){
            case "A":
                billEntity = "occpic_rebatestatement";
                break;
            case "B":
                billEntity = "ocbsoc_saleorder";
                break;
            case "C":
                billEntity = "occba_balanceadjust";
                break;
            case "D":
                billEntity = "ocbsoc_xsaleorder";
                break;
            case "E":
                billEntity = "occba_moneyincome";
                break;
            case "F":
                billEntity = "ocmem_mc_reimburse";
                break;
            default:
                break;
        }
        return billEntity;
    }

    /**
     * description: 创建资金账户运营信息<br>
     * @param paramList
     * @return: java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private static List<DynamicObject> buildRebateAccountList(
            List<AccountRecord> paramList) {
        // Records are first merged per key, so one account is built per distinct key with the
        // summed amount. Ids and numbers are then drawn in bulk, one per merged account, and
        // matched to groupList by index.
        List<AccountRecord> groupList = getSaveRebateAccountList(paramList);
        int size = groupList.size();
        List<DynamicObject> saveList = new ArrayList<>(size);

        long[] longIdList = getLongIdList(size);

        String[] numberArray = CodeRuleUtil.batchCreateNumber("ocdbd_rebateaccount",size);
        for(int i=0; i< groupList.size(); i++){
            AccountRecord accountRecord = groupList.get(i);
            DynamicObject rebateAccount = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
            rebateAccount.set("number",numberArray[i]);
            rebateAccount.set("id",longIdList[i]);
            // Writes the new id only onto the merged clone, not onto the caller's records.
            // createRebateAccountAndRecord later sets the caller records' ids from the built
            // accounts.
            accountRecord.setId(longIdList[i]);
            // A new account starts with balance and available balance both equal to the summed
            // settled amount. Occupied amount is not set here.
            rebateAccount.set("balance",accountRecord.getAmount());
            rebateAccount.set("availablebalance",accountRecord.getAmount());
            rebateAccount.set("updatedatetime",TimeServiceHelper.now());
            // An empty pool type defaults to BRANDS.
            String poolType = StringUtils.isEmpty(accountRecord.getPoolType()) ?
                    AccountPoolTypeEnum.BRANDS.getValue() : accountRecord.getPoolType();
            rebateAccount.set("type",poolType);
            DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount,"org",accountRecord.getOrgId());
            DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount,"customer",accountRecord.getCustomerId());
            DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount,"channel",accountRecord.getChannelId());
            DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount,"accounttype",accountRecord.getAccountType());
            DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount,"setcurrency",accountRecord.getCurrencyId());
            DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount,"receivechannel",accountRecord.getReceiveChannelId());
            saveList.add(rebateAccount);
        }
        return saveList;
    }

    /**
     * description: 合并相同账户信息单据金额, 获取真正需要创建得资金账户信息[可能多条参数对应一个资金账户]<br>
     * @param paramList 结算返利账户参数信息
     * @return: java.util.List<kd.occ.ocbase.common.entity.AccountRecord> 真正需要创建得资金账户信息
     */
    private static List<AccountRecord> getSaveRebateAccountList(
            List<AccountRecord> paramList) {
        if (CollectionUtils.isEmpty(paramList)){
            return new ArrayList<>(0);
        }

        // groupingBy builds a HashMap, so the order of created accounts, and of the numbers
        // assigned to them, follows the map's iteration order rather than the input order.
        List<AccountRecord> groupList = new ArrayList<>(paramList.size());
        // 按账户key分组
        Map<String, List<AccountRecord>> groupBy = paramList.stream()
                .collect(Collectors.groupingBy(
                        AccountRecord::getKey));

        for (Map.Entry<String, List<AccountRecord>> entry : groupBy.entrySet()) {
            // Sums all amounts of one key, so 100 and 50 become 150. Every amount in the group
            // must be non-null for BigDecimal.add.
            BigDecimal totalAmount = entry.getValue().stream()
                    .map(AccountRecord::getAmount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Cloning the first record of each group means setAmount with the total never changes
            // the caller's records. Each caller's record keeps its own amount, and
            // calculateRebateRecordAmount later relies on that.
            AccountRecord addAccount = (AccountRecord) SerializationUtils.clone(entry.getValue().get(0));
            addAccount.setAmount(totalAmount);
            groupList.add(addAccount);
        }
        return groupList;
    }

    /**
     * description: 批量获取LongId编码<br>
     * @param size 需要创建的资金账户个数
     * @return: long[]
     */
    private static long[] getLongIdList(int size) {
        // Ids come from the sequence for t_ocdbd_rebateaccount. Any count other than exactly size
        // is rejected, because buildRebateAccountList reads ids by position.
        long[] longIdList = DBServiceHelper.genLongIds(String.join("_","t","ocdbd_rebateaccount"), size);
        if (longIdList == null || longIdList.length == 0 || longIdList.length != size) {
            throw new KDBizException(ResManager.loadKDString("批量生成ID失败。", "RebateAccountHelper_9", "occ-occba-business"));
        }
        return longIdList;
    }

    /**
     * description: 查询资金账户，并返回key_value方式的对象Map。 以方便后续的算金额<br>
     * @param paramList
     * @return: java.util.Map<java.lang.String,kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<String,DynamicObject> getQueryRebateAccountInfoMap(List<AccountRecord> paramList) {
        //查询资金账户信息
        List<DynamicObject> queryAccountList = queryRebateAccountList(paramList);
        // Returns the same lookup map used inside this class: accounts by key, first kept on
        // duplicate keys, and an empty map for empty input.
        return queryAccountList.stream().collect(
                Collectors.toMap(a->getAccountKey(a), a -> a, (k1,k2)->k1));
    }
}
