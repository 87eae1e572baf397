/*
 * Updates rebate account balances for a batch of account records, finds the rebate accounts that
 * match a bill, and takes and releases distributed locks per account key. Balance updates are
 * handed to RebateCalculateHelper in a fixed order: load accounts and supplements, filter, update,
 * then build results. The account lookup reads the bill's enabled, audited balance update rule and
 * its dimension entries, then runs queryRebateAccount → getBalUpdateBillData → getConfigCol →
 * getBillData → setDataItem. Those steps fill one shared list of per-row maps keyed by account
 * column, and each map becomes a set of query filters. Locks returned by batchCreateDLockList stay
 * held until the caller passes them to batchReleaseDLockList.
 */
package kd.occ.occba.business.rebateservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 返利接口帮助类
 */
public class RebateServiceHelper {
    /**
     * Lock wait in milliseconds: 1000 * 60 * 2 = 120000, i.e. two minutes per tryLock call.
     */
    private static final long WITH_TIME = 1000 * 60 * 2L;
	private static Log logger = LogFactory.getLog(RebateServiceHelper.class);
	
	public static List<ServiceResult> getCalculateResults(List<AccountRecord> paramList,
			AccountUpdateTypeEnum updateType, boolean isThrowException) {
		return calculateRebateAccount(paramList, isThrowException);
	}
	
	
	public static List<ServiceResult> getCalculateResults(List<AccountRecord> paramList,
			 boolean isThrowException) {
		
		return calculateRebateAccount(paramList, isThrowException);
	}
	
	/**
	 * 更新业务单据返利账户中的金额
	 */
	private static List<ServiceResult> calculateRebateAccount(List<AccountRecord> paramList, boolean isThrowException) {
		// A null or empty input gives size 0, which presizes the result list to zero.
		int size = CollectionUtils.isEmpty(paramList) ? 0 : paramList.size();
		List<ServiceResult> serviceResultList = new ArrayList<>(size);
		// The account and supplement maps are loaded before filtering so that
		// getSatisfiedCalculateRebateList can check each record against them; paramList is then
		// reassigned to the list it returns, so only that list reaches the update and success
		// steps.
		Map<String, DynamicObject> rebateAccountMap = RebateCalculateHelper.getQueryRebateAccountInfoMap(paramList);
		Map<String,DynamicObject> suppMap = RebateCalculateHelper.getSupplementInfoMap(paramList);
		paramList = RebateCalculateHelper.getSatisfiedCalculateRebateList(rebateAccountMap, suppMap,paramList,
				serviceResultList, isThrowException);
		// The update reuses the same two maps loaded above, and success results are appended to
		// the same list the filter step received.
		RebateCalculateHelper.updateAccountAndSuppItem(rebateAccountMap,suppMap,paramList);
		RebateCalculateHelper.buildSuccessServiceResultList(paramList, serviceResultList);
		return serviceResultList;
	}

	/**
	 * 根据单据上的维度数据查询对应的返利账户
	 *
	 * @param bill      源单
	 * @param balRuleId 余额更新规则id
	 * @return 返利账户
	 */
	public static DynamicObject[] queryRebateAccount(DynamicObject bill, long balRuleId) {
		// Two bill variants are mapped to their base entity names, e.g. "ocdma_saleorder_add"
		// becomes "ocbsoc_saleorder", so that the rule lookup on srcbill and the later metadata
		// lookup use the base entity.
		String entityKey = bill.getDataEntityType().getName();
		if (entityKey.equals("ocbsoc_returnmobedit")) {
			entityKey = "ocbsoc_returnorder";
		} else if (entityKey.equals("ocdma_saleorder_add")) {
			entityKey = "ocbsoc_saleorder";
		}
		QFilter qFilter = new QFilter("balobj", "=", "ocdbd_rebateaccount");
		qFilter.and("status", "=", EnumBillStatus.C);
		qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
		qFilter.and("srcbill", "=", entityKey);
		// With a positive balRuleId only that rule can match; otherwise queryOne picks one of the
		// matching rules for the entity.
		if (balRuleId > 0) {
			qFilter.and("id", "=", balRuleId);
		}
		DynamicObject balUpdateRule = QueryServiceHelper.queryOne("ocdbd_balupdaterule", "id", qFilter.toArray());
		long balUpdateRuleId = DynamicObjectUtils.getLong(balUpdateRule, "id");
		// A second query on the chosen rule id returns one row per dimension entry, with the entry
		// columns aliased to plain names.
		qFilter = new QFilter("id", "=", balUpdateRuleId);
		//维度信息
		String selectFields = "id,dimdataentity.dimbalcol as dimbalcol,dimdataentity.dimbillcol as dimbillcol,"
				+ "dimdataentity.dimvaltype as dimvaltype,dimdataentity.dimfixedvalue as dimfixedvalue";
		DynamicObjectCollection dimDataColl = QueryServiceHelper.query("ocdbd_balupdaterule",
				selectFields, qFilter.toArray());

		return queryRebateAccount(dimDataColl, bill, entityKey);
	}

	/**
	 * 根据单据上的维度数据查询对应的返利账户
	 *
	 * @param dimDataColl 余额更新规则维度分录
	 * @param bill        源单
	 * @return 返利账户
	 */
	private static DynamicObject[] queryRebateAccount(DynamicObjectCollection dimDataColl,
													  DynamicObject bill, String entityKey) {
		// Filled by getBalUpdateBillData with one map per sub-entry row, entry row or the head,
		// depending on the finest level the bill has.
		List<Map<String, Object>> resultList = new ArrayList<>(0);
		getBalUpdateBillData(resultList, bill, dimDataColl, entityKey);
		Set<Long> rebateAccountIds = new HashSet<>(0);
		for (Map<String, Object> dataRow : resultList) {
			List<QFilter> qFilters = new ArrayList<>(0);
			String rebateAccountType = "";
			// The account type is only taken when some dimension targets the "type" column and
			// this row carries a value for it.
			if (dimDataColl.stream().anyMatch(x -> DynamicObjectUtils.getString(x, "dimbalcol").equals("type"))
					&& dataRow.containsKey("type")) {
				rebateAccountType = CommonUtils.convertObjectToString(dataRow.get("type"));
			}
			for (DynamicObject dimData : dimDataColl) {
				String dimBalCol = DynamicObjectUtils.getString(dimData, "dimbalcol");
				String dimValType = DynamicObjectUtils.getString(dimData, "dimvaltype");
				// For value type "4" the stored JSON formula is parsed, and its expression text is
				// used as a literal equality value.
				if (dimValType.equals("4")) {
					String fixedValue = DynamicObjectUtils.getString(dimData,
							"dimfixedvalue");
					CRFormula formula = SerializationUtils.fromJsonString(fixedValue,
							CRFormula.class);
					String expression = formula.getExpression();
					QFilter qFilter = new QFilter(dimBalCol, "=", expression);
					qFilters.add(qFilter);
				} else if (dimValType.equals("1")) {
					// For account type "A" the receivechannel dimension is left out, and for "B"
					// the org and customer dimensions are left out, so those columns do not narrow
					// the query.
					if ((rebateAccountType.equals("A") && dimBalCol.equals("receivechannel"))
							|| (rebateAccountType.equals("B") && (dimBalCol.equals("org")
							|| dimBalCol.equals("customer")))) {
						continue;
					}
					QFilter qFilter;
					// A present value filters by equality; an empty or "0" value also matches
					// null. For example, customer 0 gives customer = 0 or customer is null.
					if (dataRow.containsKey(dimBalCol)) {
						qFilter = new QFilter(dimBalCol, "=",
								dataRow.get(dimBalCol));
						// 维度值为空或0时同时匹配空值
						String dimValue = CommonUtils.convertObjectToString(dataRow.get(dimBalCol));
						if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
							qFilter.or(dimBalCol, "is null", null);
						}
					} else {
						// A dimension with no value on this row matches only 0 or null.
						qFilter = new QFilter(dimBalCol, "=", 0L);
						qFilter.or(dimBalCol, "is null", null);
					}
					qFilters.add(qFilter);
				}
			}
			// Rows with no filters are skipped. Each row's query returns at most 1000 keys, and
			// the ids go into a set so that accounts matched by several rows are loaded once.
			if (qFilters.size() > 0) {
				String filterKey = qFilters.toString();
				logger.info(String.format("按维度查询资金池过滤条件：%s", filterKey));
				List<Object> rebateAccountList = QueryServiceHelper.queryPrimaryKeys(
						"ocdbd_rebateaccount",
						qFilters.toArray(new QFilter[0]), null, 1000);
				if (rebateAccountList.size() == 0) {
					continue;
				}
				for (Object rebateAccountId : rebateAccountList) {
					rebateAccountIds.add(CommonUtils.stringToLong(rebateAccountId));
				}
			}
		}
		// An empty id set loads an empty array.
		DynamicObjectType rebateAccountType = EntityMetadataCache.getDataEntityType("ocdbd_rebateaccount");
		return BusinessDataServiceHelper.load(rebateAccountIds.toArray(), rebateAccountType);
	}

	/**
	 * 获取业务单据数据
	 *
	 * @param resultList 业务单据数据集合
	 * @param cfgColl    余额更新规则维度分录
	 * @param mapHead    表头
	 * @param mapEntry   表体
	 * @param mapSubEntry 二次表体
	 */
	private static void getBillData(List<Map<String, Object>> resultList,
                                    DynamicObjectCollection cfgColl,
                                    Map<String, Object> mapHead,
                                    List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry,
                                    String entityKey) {
		//二次表体不为空
		if (!mapSubEntry.isEmpty()) {
			// Each sub-entry row is joined to its entry row by entryid; sub-rows whose entry row
			// is not found add nothing.
			for (Map<String, Object> mapSubItem : mapSubEntry) {
				if (!mapEntry.isEmpty()) {
					Object billId = mapSubItem.get("id");
					Object entryId = mapSubItem.get("entryid");
					Object detailId = mapSubItem.get("detailid");
					// An existing map with the same detailid is reused, so repeated rows merge
					// into it and are only added to the list once.
					Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("detailid").equals(detailId)).findFirst().orElse(null);
					if (dataItem == null) {
						dataItem = new HashMap<>(0);
					}
					// 获取行数据
					Map<String, Object> mapEntryItem = mapEntry.stream().filter(x -> x.get("entryid").equals(entryId)).findFirst().orElse(null);
					// 存在表体行数据
					if (mapEntryItem != null) {
						setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, entityKey);
						if (resultList.stream().noneMatch(x -> x.get("detailid").equals(detailId))) {
							dataItem.put("id", billId);
							dataItem.put("entryid", entryId);
							dataItem.put("detailid", detailId);
							resultList.add(dataItem);
						}
					}
				}
			}
		} else if (!mapEntry.isEmpty()) {
			//一次表体不为空
			for (Map<String, Object> mapEntryItem : mapEntry) {
				// At entry level there is no sub-entry data, so an empty map stands in and the
				// result is keyed by entryid.
				Map<String, Object> mapSubItem = new HashMap<>(0);
				Object billId = mapEntryItem.get("id");
				Object entryId = mapEntryItem.get("entryid");
				Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("entryid").equals(entryId)).findFirst().orElse(null);
				if (dataItem == null) {
					dataItem = new HashMap<>(0);
				}
				setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, entityKey);
				if (resultList.stream().noneMatch(x -> x.get("entryid").equals(entryId))) {
					dataItem.put("id", billId);
					dataItem.put("entryid", entryId);
					resultList.add(dataItem);
				}
			}
		} else if (!mapHead.isEmpty()) {
			//表头不为空
			Map<String, Object> mapEntryItem = new HashMap<>(0);
			Map<String, Object> mapSubItem = new HashMap<>(0);
			Object id = mapHead.get("id");
			Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("id").equals(id)).findFirst().orElse(null);
			if (dataItem == null) {
				dataItem = new HashMap<>(0);
			}
			setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, entityKey);
			if (resultList.stream().noneMatch(x -> x.get("id").equals(id))) {
				dataItem.put("id", id);
				resultList.add(dataItem);
			}
		}
	}

	/**
	 * 设置集合中的数据
	 *
	 * @param cfgColl  余额更新规则维度分录
	 * @param dataItem 数据项
	 * @param billHead 表头
	 * @param billEntry 表体
	 * @param billSubEntry 二次表体
	 */
	private static void setDataItem(DynamicObjectCollection cfgColl, Map<String, Object> dataItem,
                                    Map<String, Object> billHead,
                                    Map<String, Object> billEntry, Map<String, Object> billSubEntry,
                                    String entityKey) {
		// The type name of the dimension collection decides whether value type "2" entries are
		// used below.
		String entryName = cfgColl.getDynamicObjectType().getName();
		for (DynamicObject cfg : cfgColl) {
			String valType = DynamicObjectUtils.getString(cfg, "dimvaltype");
			String colName = DynamicObjectUtils.getString(cfg, "dimbalcol");
			String billCol = DynamicObjectUtils.getString(cfg, "dimbillcol");
			// Head, entry and sub-entry are read in that order, so a value found at a lower level
			// overwrites the one from a higher level for the same column.
			if (StringUtils.equals(valType, "1")) {
				// 从所有单据数据中读取数据
				setDataItem(billHead, dataItem, colName, billCol, entityKey);
				setDataItem(billEntry, dataItem, colName, billCol, entityKey);
				setDataItem(billSubEntry, dataItem, colName, billCol, entityKey);
			} else if (StringUtils.equals(valType, "4") && StringUtils.isNotEmpty(DynamicObjectUtils.getString(cfg, "dimfixedvalue"))
					|| StringUtils.equals(valType, "2") && StringUtils.isNotEmpty(DynamicObjectUtils.getString(cfg, "dimfixedvalue"))
					&& StringUtils.equals(entryName, "flowdataentity")) {
				String fixedValue = DynamicObjectUtils.getString(cfg, "dimfixedvalue");
				CRFormula formula = SerializationUtils.fromJsonString(fixedValue, CRFormula.class);
				String expression = formula.getExpression();
				dataItem.put(colName, expression);
			}
		}
	}

	/**
	 * 设置集合中的数据
	 *
	 * @param mapData 表单数据
	 * @param dataItem 数据项
	 * @param colName   余额更新规则字段
	 * @param billCol   单据字段
	 */
	private static void setDataItem(Map<String, Object> mapData, Map<String, Object> dataItem,
									String colName, String billCol, String entityKey) {
		// An empty map is a no-op, and a column is copied only when its key is present, so an
		// absent key keeps the value an earlier level wrote.
		if (!mapData.isEmpty()) {
			// For the "ocdma_saleorder_add" variant the accounttypeid column is read from the
			// accounttype key.
			if (entityKey.equals("ocdma_saleorder_add") && billCol.equals("accounttypeid")) {
				billCol = "accounttype";
			}
			if (mapData.containsKey(billCol)) {
				dataItem.put(colName, mapData.get(billCol));
			}
		}
	}

	/**
	 * 获取余额更新规则维度单据单据数据
	 *
	 * @param resultList 业务单据数据
	 * @param bill       源单
	 * @param dataColl   余额更新规则维度分录
	 * @param entityKey  源单标识
	 */
	private static void getBalUpdateBillData(List<Map<String, Object>> resultList,
                                             DynamicObject bill, DynamicObjectCollection dataColl, String entityKey) {
		// Column sets per level, and the entity names of the entry and sub-entry, collected by
		// getConfigCol.
		Set<String> headCol = new HashSet<>(0);
		Set<String> entryCol = new HashSet<>(0);
		Set<String> subEntryCol = new HashSet<>(0);
		Map<String, Object> mapHead = new HashMap<>(0);
		Map<String, String> entryKeyMap = new HashMap<>(0);
		List<Map<String, Object>> mapEntry = new ArrayList<>(0);
		List<Map<String, Object>> mapSubEntry = new ArrayList<>(0);
		MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// A null or empty dimension collection leaves resultList empty, so the caller loads no
		// accounts.
		if (dataColl != null && dataColl.size() > 0) {
			getConfigCol(srcEntityType, dataColl, headCol, entryCol, subEntryCol, entryKeyMap);
			// The entry keys stay null when no configured column lives at that level.
			String entryKey = null;
			if (entryKeyMap.containsKey("entry")) {
				entryKey = entryKeyMap.get("entry");
			}
			String subEntryKey = null;
			if (entryKeyMap.containsKey("subentry")) {
				subEntryKey = entryKeyMap.get("subentry");
			}
			// The head, entry and sub-entry maps passed here are the ones getBillData reads next.
			RebateAccountServiceHelper.getBalUpdateBillData(srcEntityType, bill, mapHead, mapEntry, mapSubEntry, headCol, entryCol, subEntryCol, entryKey, subEntryKey);
			// This passes the bill's own entity name, not the mapped entityKey. The check in setDataItem
			// needs the original "ocdma_saleorder_add" name to remap accounttypeid, and would
			// never match the mapped key.
			getBillData(resultList, dataColl, mapHead, mapEntry, mapSubEntry, bill.getDataEntityType().getName());
		}
	}

	/**
	 * 根据余额更新规则获取单据配置字段
	 *
	 * @param srcEntityType   源单
	 * @param dataColl        余额更新规则维度分录
	 * @param headCol         表头
	 * @param entryCol        表体
	 * @param subEntryCol     二次表体
	 * @param entryKeyMap     分录集合
	 */
	private static void getConfigCol(MainEntityType srcEntityType, DynamicObjectCollection dataColl,
									 Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol, Map<String, String> entryKeyMap) {
		String proName;
		// 获取单据配置字段
		for (DynamicObject data : dataColl) {
			String billCol = DynamicObjectUtils.getString(data, "dimbillcol");
			String valType = DynamicObjectUtils.getString(data, "dimvaltype");
			// Only value type "1" entries with a bill column name a bill field. Only the segment
			// before the first dot is resolved, e.g. "customer.number" looks up "customer".
			if (StringUtils.equals(valType, "1") && StringUtils.isNotEmpty(billCol)) {
				String[] proCols = billCol.split("\\.");
				IDataEntityProperty pro = srcEntityType.findProperty(proCols[0]);
				if (pro == null) {
					continue;
				}
				IDataEntityType proParent = pro.getParent();
				if (proParent == null) {
					continue;
				}
				proName = proParent.getName();
				// An entry property itself counts as an entry column, and its own name becomes the
				// entry key. Other properties are classed by their parent type, with sub-entry
				// parents tested before plain entry parents. Later entries overwrite the stored
				// entry key.
				if (pro instanceof EntryProp) {
					entryCol.add(billCol);
					entryKeyMap.put("entry", pro.getName());
				} else if (proParent instanceof MainEntityType) {
					headCol.add(billCol);
				} else if (proParent instanceof SubEntryType) {
					subEntryCol.add(billCol);
					entryKeyMap.put("subentry", proName);
				} else if (proParent instanceof EntryType) {
					entryCol.add(billCol);
					entryKeyMap.put("entry", proName);
				}
			}
		}
	}


	/**
	 * 批量获取分布式锁信息
	 *
	 * @param paramList 参数集合
	 * @return 分布式锁集合
	 */
	public static List<DLock> batchCreateDLockList(List<AccountRecord> paramList) {
		if (CollectionUtils.isEmpty(paramList)) {
			return new ArrayList<>(0);
		}
		// 对参数List按key去重，key相同则取第一个
		Map<String, AccountRecord> paramMap = paramList.stream().collect(Collectors.toMap(a -> a.getKey(),
				a -> a, (k1, k2) -> k1));
		List<DLock> lockList = new ArrayList<>(paramMap.size());
		logger.info("---------------批量获取资金锁信息开始----------------------------");
		// 按组织、渠道、客户、币别、账户类型、收款渠道升序排列，依次获取分布式锁
		List<AccountRecord> needDlockList = paramMap.values().stream().sorted(
				Comparator.comparingLong(AccountRecord::getOrgId)
						.thenComparing(AccountRecord::getChannelId)
						.thenComparing(AccountRecord::getCustomerId)
						.thenComparing(AccountRecord::getCurrencyId)
						.thenComparing(AccountRecord::getAccountType)
						.thenComparing(AccountRecord::getReceiveChannelId)).collect(Collectors.toList());
		for (AccountRecord paramInfo : needDlockList) {
			DLock dLock = DLock.create(paramInfo.getKey());
			// A timeout throws inside the try, so timeouts and lock errors both reach the catch.
			// There every lock taken so far is released before a KDBizException carrying the
			// cause's message is thrown; the caller gets either all locks or none.
			try {
				if (dLock.tryLock(WITH_TIME)) {
					lockList.add(dLock);
				} else {
					throw new KDBizException(ResManager.loadKDString("未在规定时间内获取到资金锁。",
							"RebateServiceHelper_0", "occ-occba-business"));
				}
			} catch (Exception e) {
				logger.error(String.format("批量获取分布式锁失败，失败的原因是：%s",
						e.getMessage()));
				String errorMessage = String.format(ResManager.loadKDString("批量获取分布式锁失败，失败的原因是：%1$s",
						"RebateServiceHelper_2", "occ-occba-business"), e.getMessage());
				batchReleaseDLockList(lockList);
				throw new KDBizException(errorMessage);
			}
		}
		logger.info("---------------批量获取资金锁信息结束----------------------------");
		return lockList;
	}


	/**
	 * 批量释放分布式锁
	 *
	 * @param dLockList 分布式锁集合
	 */
	public static void batchReleaseDLockList(List<DLock> dLockList) {
		// A null or empty list is a no-op, and null entries are skipped.
		if (CollectionUtils.isEmpty(dLockList)) {
			return;
		}
		logger.info("---------------批量释放资金锁开始----------------------------");
		for (DLock lock : dLockList) {
			if (lock != null) {
				lock.unlock();
			}
		}
		logger.info("---------------批量释放资金锁结束----------------------------");
	}
}
