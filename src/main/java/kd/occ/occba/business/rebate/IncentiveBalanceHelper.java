/*
 * Keeps rebate fund accounts (ocdbd_rebateaccount) and writes one flow record (occba_flowrecord)
 * for each change to them. Each public entry point first finds the account, either requiring it to
 * exist or creating it. It then picks a transaction type from the record's bill type or bill
 * entity, applies the signed amount to balance, occupied amount and available balance, and updates
 * the account. Finally it saves a flow record holding the balance before and after. Every check
 * that would leave a balance negative, or over-occupied, throws KDBizException before the account
 * object is changed, so nothing is written in that case.
 */
package kd.occ.occba.business.rebate;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.enums.CalculationTypeEnum;
import kd.occ.occba.common.enums.RecordUpdateTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 *@Description 资金余额计算基础类
 */
public class IncentiveBalanceHelper {

	/*
	 * 调整流水记录和账户信息
	 */
	public static DynamicObject calculateBalanceAndOccupyAmount(AccountRecord accountRecord,
			RecordUpdateTypeEnum recordUpdateType, CalculationTypeEnum calculationType) {

		// getRebateAccountInfo throws when no matching account exists; unlike the adjust methods,
		// this path never creates one.
		DynamicObject accountInfo = getRebateAccountInfo(accountRecord); // 返利账户

		// The caller's calculationType alone decides the arithmetic, and the returned object is
		// the same account that was changed and updated.
		updateAccountAndRebateFlowRecord(accountRecord, accountInfo, recordUpdateType, calculationType);

		return accountInfo;
	}
	
	/**
	 * 查询或新增资金账户信息
	 * @param accountRecord
	 * @return
	 */
	private static DynamicObject queryOrAddAccountInfo(AccountRecord accountRecord) {
		// Matches on org, channel, customer, settlement currency, account type and receive
		// channel.
		DynamicObject rebateAccount = IncentiveBalanceHelper.queryRebateAccount(accountRecord); // 返利账户
		if (rebateAccount == null) {
			// A new account gets only its key fields, a coded number and a timestamp; no balance,
			// occupied or available amount is set here.
			rebateAccount = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
			rebateAccount.set("number", CodeRuleUtil.getCodeRule("ocdbd_rebateaccount"));
			DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "org",accountRecord.getOrgId());
			DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "customer", accountRecord.getCustomerId());
			DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "channel", accountRecord.getChannelId());
			DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "accounttype", accountRecord.getAccountType());
			DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "setcurrency", accountRecord.getCurrencyId());
			// An empty pool type on the record defaults the account type to BRANDS.
			String poolType = StringUtils.isEmpty(accountRecord.getPoolType())?AccountPoolTypeEnum.BRANDS.getValue()
					:accountRecord.getPoolType();
			rebateAccount.set("type", poolType);
			DynamicObjectUtils.setDynamicObjectLPkValue(rebateAccount, "receivechannel",
					accountRecord.getReceiveChannelId());
			rebateAccount.set("updatedatetime", TimeServiceHelper.now());
			// The saved account is reloaded by primary key so callers work with the stored copy;
			// if save returns nothing, the unsaved new object is returned instead.
			DynamicObject[] saveRebateAccount = SaveServiceHelper.save(new DynamicObject[] { rebateAccount });
			if (saveRebateAccount != null && saveRebateAccount.length > 0) {
				rebateAccount = BusinessDataServiceHelper.loadSingle(saveRebateAccount[0].getPkValue(),
						"ocdbd_rebateaccount");
			}
		}
		return rebateAccount;
	}
	
	/**
	 * 余额调整流水以及账户信息更新
	 * @param accountRecord
	 * @return accountInfo
	 */
	public static DynamicObject adjustRebateAccountAmountAndRecord(AccountRecord accountRecord) {

		DynamicObject accountInfo = queryOrAddAccountInfo(accountRecord);

		// 资金调整流水更新类型
		RecordUpdateTypeEnum recordUpdateType;
		// Bill types A and E, or bill entity "name" or occpic_rebatestatement, are logged as JSZF;
		// every other record is logged as a YETZ balance adjustment.
		if ("A".equalsIgnoreCase(accountRecord.getBillType()) || "E".equalsIgnoreCase(accountRecord.getBillType())
				|| "name".equalsIgnoreCase(accountRecord.getBillEntity())
				|| "occpic_rebatestatement".equalsIgnoreCase(accountRecord.getBillEntity())) {
			recordUpdateType = RecordUpdateTypeEnum.JSZF;
		}else {
			// 调整余额
			recordUpdateType = RecordUpdateTypeEnum.YETZ;
		}
		// ONLYUPDATEACCOUNT reaches the final else branch of reCalculateForAccountInfo, which adds
		// the signed amount to the balance and leaves the occupied amount alone. For example,
		// balance 100, occupied 30 and amount -20 give balance 80 and available 50.
		updateAccountAndRebateFlowRecord(accountRecord, accountInfo, recordUpdateType,
				CalculationTypeEnum.ONLYUPDATEACCOUNT);

		return accountInfo;
	}
	/**
	 * 在途订单调整流水以及账户信息更新
	 * @param accountRecord
	 * @return accountInfo
	 */
	public static DynamicObject adjustRebateAccountApplyAndRecord(AccountRecord accountRecord) {
		DynamicObject accountInfo = queryOrAddAccountInfo(accountRecord);
		RecordUpdateTypeEnum recordUpdateType = RecordUpdateTypeEnum.APPLY;
		// Bill entity ocbsoc_xsaleorder or bill type D is logged as DDBG; anything else stays
		// APPLY.
		if ("ocbsoc_xsaleorder".equalsIgnoreCase(accountRecord.getBillEntity())
				|| "D".equalsIgnoreCase(accountRecord.getBillType())) {
			// 调整在途订单
			recordUpdateType = RecordUpdateTypeEnum.DDBG;
		}
		// The calculation type is passed along but not read by
		// updateAccountApplyAndRebateFlowRecord.
		updateAccountApplyAndRebateFlowRecord(accountRecord, accountInfo, recordUpdateType,
				CalculationTypeEnum.ONLYUPDATEACCOUNT);
		return accountInfo;
	}

	/*
	 * 占用账户余额
	 */
	public static DynamicObject adjustOccupyAmountAndRecord(AccountRecord accountRecord) {

		// The account must already exist; occupying never creates one.
		DynamicObject accountInfo = getRebateAccountInfo(accountRecord); // 返利账户

		// 调整占用金额
		RecordUpdateTypeEnum recordUpdateType = RecordUpdateTypeEnum.YEDJ;

		// OCCUPYAMOUNT raises the occupied amount by the record amount without changing the
		// balance.
		updateAccountAndRebateFlowRecord(accountRecord, accountInfo, recordUpdateType,
				CalculationTypeEnum.OCCUPYAMOUNT);

		return accountInfo;
	}

	/*
	 * 使用、反使用、余额调整流水更新类型
	 */
	private static void updateAccountAndRebateFlowRecord(AccountRecord accountRecord, DynamicObject rebateAccount,
			RecordUpdateTypeEnum recordUpdateType, CalculationTypeEnum calculationType) {

		// The record starts with changeamount set to the raw record amount.
		DynamicObject rebateRecord = buildRebateRecord(accountRecord, recordUpdateType);

		// The balance is captured before reCalculateForAccountInfo changes the account in memory.
		rebateRecord.set("beforeamount", rebateAccount.getBigDecimal("balance"));

		reCalculateForAccountInfo(accountRecord, rebateAccount, calculationType);

		// The account is persisted before the flow record is saved. If recalculation throws,
		// neither is written.
		SaveServiceHelper.update(rebateAccount);

		rebateRecord.set("afteramount", rebateAccount.getBigDecimal("balance"));
		// Only for USEAMOUNT is changeamount replaced by the real difference. For example, balance
		// 100 and amount 30 give 70, so changeamount is -30. Other types keep the raw amount.
		if (calculationType == CalculationTypeEnum.USEAMOUNT) {
			// 变更金额 = 调整后金额-调整前金额
			BigDecimal changeAmount = rebateRecord.getBigDecimal("afteramount")
					.subtract(rebateRecord.getBigDecimal("beforeamount"));
			rebateRecord.set("changeamount", changeAmount);
		}

		SaveServiceHelper.save(new DynamicObject[] { rebateRecord });
	}
	/*
	 * 更新账户以及在途订单流水
	 */
	private static void updateAccountApplyAndRebateFlowRecord(AccountRecord accountRecord, DynamicObject rebateAccount,
			RecordUpdateTypeEnum recordUpdateType, CalculationTypeEnum calculationType) {
		DynamicObject rebateRecord = buildRebateRecord(accountRecord, recordUpdateType);
		//当前可用余额(余额-在途) 
		BigDecimal availablebalance  = rebateAccount.getBigDecimal("availablebalance");
		// The check uses available balance, not balance. For example, available 50 and amount 60
		// give -10, which throws before anything changes.
		BigDecimal amount = availablebalance.subtract(accountRecord.getAmount());
		if (amount.compareTo(BigDecimal.ZERO) < 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("更新资金账户余额不足。",
					"IncentiveBalanceHelper_3", "occ-occba-business")));
		}
		
		//账户可用余额跟着变
		BigDecimal balance = rebateAccount.getBigDecimal("balance");
		// The same amount comes off the balance, so the gap between balance and available (the
		// occupied part) stays the same. For example, balance 100 and available 80 with amount 30
		// become 70 and 50.
		BigDecimal balanceUpdate = balance.subtract(accountRecord.getAmount());
		rebateAccount.set("balance", balanceUpdate);
		rebateAccount.set("availablebalance",amount);
		rebateAccount.set("updatedatetime", TimeServiceHelper.now());
		SaveServiceHelper.update(rebateAccount);
		
		// The flow record logs the balance, not the available balance, before and after the
		// change.
		rebateRecord.set("beforeamount", balance);
		rebateRecord.set("afteramount", balanceUpdate);
		
		SaveServiceHelper.save(new DynamicObject[] { rebateRecord });
	}

	/**
	 * 根据参数，将余额和占用额度的计算结果更新给数据库实体。抛出异常提示错误
	 * 
	 * @param accountRecord
	 * @param accountInfo
	 * @param calculationType
	 */
	public static void reCalculateForAccountInfo(AccountRecord accountRecord, DynamicObject accountInfo,
			CalculationTypeEnum calculationType) {

		// All figures are read first, and accountInfo is written only at the end, after every
		// check passes. The method does not persist anything, so the caller must update the
		// account.
		BigDecimal beforeAccountAmount = accountInfo.getBigDecimal("balance");
		BigDecimal afterAccountAmount = beforeAccountAmount;

		BigDecimal soAmount = accountRecord.getAmount();

		BigDecimal occupyAmount = accountInfo.getBigDecimal("occupyamount");

		// USEAMOUNT deducts the amount and fails if the balance would go below zero.
		if (calculationType == CalculationTypeEnum.USEAMOUNT) {
			afterAccountAmount = beforeAccountAmount.subtract(soAmount);
			if (afterAccountAmount.compareTo(BigDecimal.ZERO) < 0) {
				throw new KDBizException(
						ResManager.loadKDString("资金账户余额不足。", "IncentiveBalanceHelper_0", "occ-occba-business"));
			}

			// A positive deduction with isUpdateOccupy also releases that much occupation. For
			// example, balance 100, occupied 40 and amount 30 give balance 70, occupied 10 and
			// available 60.
			if (soAmount.compareTo(BigDecimal.ZERO) > 0 && accountRecord.isUpdateOccupy()) {
				occupyAmount = occupyAmount.subtract(soAmount);
				if (occupyAmount.compareTo(BigDecimal.ZERO) < 0) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("原账户占用金额为%1$s，本次释放占用金额为%2$s，占用总金额不允许小于0。",
									"IncentiveBalanceHelper_4", "occ-occba-business"),
							accountInfo.getBigDecimal("occupyamount").toPlainString(), soAmount.toPlainString()));
				}
			}
		} else if (calculationType == CalculationTypeEnum.USEAMOUNTRELEASE) {
			// USEAMOUNTRELEASE adds the amount back, so the check below trips only when a negative
			// amount is larger than the balance.
			afterAccountAmount = beforeAccountAmount.add(soAmount);

			if (afterAccountAmount.compareTo(BigDecimal.ZERO) < 0) {
				throw new KDBizException(
						ResManager.loadKDString("资金账户余额不足。", "IncentiveBalanceHelper_0", "occ-occba-business"));
			}
		} else if (calculationType == CalculationTypeEnum.OCCUPYAMOUNT) {
			// Occupation may not exceed the balance. For example, balance 100, occupied 70 and
			// amount 40 give 110, which throws.
			occupyAmount = occupyAmount.add(accountRecord.getAmount());

			if (occupyAmount.compareTo(beforeAccountAmount) > 0) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("原账户占用金额为%1$s，本次占用金额为%2$s，占用总金额不允许大于账户金额。",
								"IncentiveBalanceHelper_5", "occ-occba-business"),
						accountInfo.getBigDecimal("occupyamount").toPlainString(), soAmount.toPlainString()));
			}
		} else {
			// Any other type, ONLYUPDATEACCOUNT included, adds the signed amount to the balance.
			afterAccountAmount = beforeAccountAmount.add(accountRecord.getAmount());
		}

		// This final guard covers every branch: the new balance minus the new occupied amount must
		// not be negative.
		BigDecimal availablebalance = afterAccountAmount.subtract(occupyAmount);

		if (availablebalance.compareTo(BigDecimal.ZERO) < 0) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("原账户可用余额为%1$s，本次抵扣金额为%2$s，可用余额不允许小于0。",
							"IncentiveBalanceHelper_6", "occ-occba-business"),
					accountInfo.getBigDecimal("availablebalance").toPlainString(), soAmount.toPlainString()));
		}

		// All four fields are set together so available stays equal to balance minus occupied.
		accountInfo.set("occupyamount", occupyAmount);
		accountInfo.set("availablebalance", availablebalance);
		accountInfo.set("balance", afterAccountAmount);
		accountInfo.set("updatedatetime", TimeServiceHelper.now());
	}

	private static DynamicObject buildRebateRecord(AccountRecord accountRecord,
			RecordUpdateTypeEnum recordUpdateType) {

		// The flow record is only built here; the callers save it after the account update.
		DynamicObject rebateRecord = BusinessDataServiceHelper.newDynamicObject("occba_flowrecord");
		// When the record carries no bill entity, one is derived from the bill type.
		String billEntity = StringUtils.isEmpty(accountRecord.getBillEntity()) ? getBillEntityByBillType(accountRecord.getBillType())
				: accountRecord.getBillEntity();
		rebateRecord.set("billentity", billEntity);
		rebateRecord.set("billtype", accountRecord.getBillType());
		rebateRecord.set("sourcebillno", accountRecord.getSourceBillNo());
		rebateRecord.set("sourcebillid", accountRecord.getSourceBillId());

		rebateRecord.set("createtime", TimeServiceHelper.now());
		rebateRecord.set("transaction", recordUpdateType.getValue());
		rebateRecord.set("changeamount", accountRecord.getAmount());

		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "org", accountRecord.getOrgId());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "office", accountRecord.getOfficeId());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "country", accountRecord.getCountryId());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "channel", accountRecord.getChannelId());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "accout", accountRecord.getAccountType());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "areadept", accountRecord.getAreaDeptId());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "customer", accountRecord.getCustomerId());
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "stmcurrency", accountRecord.getCurrencyId());
		// The creator is the user of the current request context.
		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "creator", RequestContext.get().getCurrUserId());

		DynamicObjectUtils.setDynamicObjectLPkValue(rebateRecord, "receivechannel",
				accountRecord.getReceiveChannelId());

		return rebateRecord;
	}

	private static String getBillEntityByBillType(String billType) {
		String billEntity = "";
		// billType must not be null, because a switch on a null String throws
		// NullPointerException. Codes other than A–F return the empty string.
		switch (billType) {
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
		}
		
		return billEntity;
	}

	/**
	 * Turns a missing account into a KDBizException so callers can rely on a non-null result.
	 */
	private static DynamicObject getRebateAccountInfo(AccountRecord accountRecord) {
		DynamicObject accountInfo = queryRebateAccount(accountRecord);
		if (accountInfo == null) {
			throw new KDBizException(
					ResManager.loadKDString("找不到对应的资金账户。", "IncentiveBalanceHelper_2", "occ-occba-business"));
		}

		return accountInfo;
	}

	/*
	 * 返利账户使用组织、客户、渠道、账户类型、结算币别唯一确定
	 */
	@Deprecated
	public static DynamicObject queryRebateAccountInfo(long orgId, long customerId, long channelId, long accountTypeId,
			long currencyId) {
		// Matches on five keys with no receive channel, and queries through ORM rather than the
		// service helper.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("customer", "=", customerId));
		filter.and(new QFilter("channel", "=", channelId));
		filter.and(new QFilter("accounttype", "=", accountTypeId));
		filter.and(new QFilter("setcurrency", "=", currencyId));

		return ORM.create().queryOne("ocdbd_rebateaccount", filter.toArray());
	}
	
	/**
	 * 获取资金账户
	 * @param accountRecord
	 * @return
	 */
	private static DynamicObject queryRebateAccount(AccountRecord accountRecord) {
		// Receive channel is part of the key, so the same org, customer and channel with a
		// different receive channel is a separate account.
		QFilter filter = new QFilter("org", "=", accountRecord.getOrgId());
		filter.and(new QFilter("channel", "=", accountRecord.getChannelId()));
		filter.and(new QFilter("customer", "=", accountRecord.getCustomerId()));
		filter.and(new QFilter("setcurrency", "=", accountRecord.getCurrencyId()));
		filter.and(new QFilter("accounttype", "=", accountRecord.getAccountType()));
		filter.and(new QFilter("receivechannel", "=", accountRecord.getReceiveChannelId()));

		return BusinessDataServiceHelper.loadSingle("ocdbd_rebateaccount",
				"id,org,customer,number,channel,accounttype,currency,setcurrency,occupyamount,"
						+ "balance,updatedatetime,availablebalance,receivechannel,type",
				filter.toArray());
	}
	/**
	 * 获取资金账户：有收货渠道时按收货渠道查询，否则按组织和客户查询
	 */
	public static DynamicObject queryRebateAccount(long orgId, long customerId, long channelId,
			long receiveChannelId, long accountTypeId, long currencyId) {
		// When receiveChannelId is positive, org and customer are left out of the filter.
		// Otherwise org and customer are filtered and receive channel is not filtered at all.
		QFilter filter = new QFilter("accounttype", "=", accountTypeId);
		filter.and("setcurrency", "=", currencyId);
		filter.and("channel", "=", channelId);
		if (receiveChannelId > 0) {
			filter.and("receivechannel", "=", receiveChannelId);
		} else {
			filter.and("org", "=", orgId);
			filter.and("customer", "=", customerId);
		}


		return BusinessDataServiceHelper.loadSingle("ocdbd_rebateaccount", "id,org,customer,number,channel,accounttype,currency,setcurrency,occupyamount,"
				 + "balance,updatedatetime,availablebalance,receivechannel,type", filter.toArray());
	}
}
