/*
 * Keeps a pool of replenishment quantities, one row per combination of org, channel, item,
 * material, auxiliary property, unit and rebate account, and logs every change as a separate
 * record row. Callers pass ItemSuppParam lists: the insert methods create new pool rows,
 * updateItemSupplementList and reimbursement adjust rows they find, and the query methods read
 * rows back. Matching between parameters and loaded rows goes through getGroupKey on the row side
 * and ItemSuppParam.getKey on the parameter side, so the two keys must agree. Writing methods
 * build the pool rows and their log rows in memory first and save them only after every check has
 * passed.
 */
package kd.occ.occba.business.itemsupplement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.itemsup.ItemSuppParam;
import kd.occ.ocbase.common.entity.itemsup.ItemSupplement;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.enums.ItemSupUpdateTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ItemSupplementProvider
{
	
	/**
	 * 查询存管在的货补池数据
	
	 */
	public static DynamicObject[] queryItemSupplementInfoList(List<ItemSuppParam> itemSuppParamList)
	{
		// An empty or null list returns null rather than an empty array, so callers must check for
		// null.
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return null;
		}
		// The filter ORs one full seven-field match per parameter, so the result holds only rows
		// that match some parameter exactly, rebate account included.
		QFilter filters = buildQueryItemSupplementFilter(itemSuppParamList);
		DynamicObject[] supInfoArr = BusinessDataServiceHelper.load("occba_supplement",
						"id,number,channel,org,item,material,auxpty,unitid,supqty,occupyqty,availableqty,lastupdatetime,rebateaccount", filters.toArray());
		return supInfoArr;
	}
	
	/**
	 * 根据货补池ID查询存管在的货补池数据

	 */
	public static DynamicObject[] queryItemSupplementInfoList(Set<Object> itemSuppIds)
	{
		// An empty or null id set returns null, the same contract as the list overload.
		if(CollectionUtils.isEmpty(itemSuppIds)) {
			return null;
		}
		QFilter filters = new QFilter("id", QCP.in, itemSuppIds);
		DynamicObject[] supInfoArr = BusinessDataServiceHelper.load("occba_supplement",
						"id,number,channel,org,item,material,auxpty,unitid,supqty,occupyqty,availableqty,lastupdatetime,rebateaccount", filters.toArray());
		return supInfoArr;
	}
	
	/**
	 * Throws KDBizException when any adjustment bill other than pkValue has an entry row with the
	 * same customer, item, material, auxiliary property and unit under the same org, so one key
	 * combination cannot sit in two such bills at once. It returns normally when no such bill
	 * exists.
	 */
	public static void checkAdjustAccountExist(long pkValue, long orgId, long channelId, long itemId, long materialId, long auxptyId, long unitId) {
		QFilter filter = new QFilter(String.join(".", "entryentity", "customer"), QCP.equals, channelId);
		filter.and(new QFilter("org", QCP.equals, orgId));
		filter.and(new QFilter(String.join(".", "entryentity", "item"), QCP.equals, itemId));
		filter.and(new QFilter(String.join(".", "entryentity", "material"), QCP.equals, materialId));
		filter.and(new QFilter(String.join(".", "entryentity", "auxpty"), QCP.equals, auxptyId));
		filter.and(new QFilter(String.join(".", "entryentity", "unit"), QCP.equals, unitId));
		// Excluding the bill's own id lets a bill that is being re-saved pass the check against
		// itself.
		filter.and(new QFilter("id", QCP.not_equals, pkValue));
		
		DynamicObject adjustBill = ORM.create().queryOne("occba_suppadjust", filter.toArray());
		if(adjustBill != null) {
			DynamicObjectCollection adjustAccounts = adjustBill.getDynamicObjectCollection("entryentity");
			// The names in the message come from the found bill's org and from its first entry
			// row.
			DynamicObject adjustInfo =  adjustAccounts.get(0);
			List<String> nameList = new ArrayList<>(6);
			String name = DynamicObjectUtils.getString(adjustBill.getDynamicObject("org"), "name");
			if(StringUtils.isNotEmpty(name)) {
				// Each part is added only when its name is non-empty, so missing references drop
				// out of the message instead of showing blanks.
				nameList.add(String.format( ResManager.loadKDString("组织【%1$s】", "ItemSupplementProvider_23", "occ-occba-business"), name));
			}
			name = DynamicObjectUtils.getString(adjustInfo.getDynamicObject("customer"), "name");
			if(StringUtils.isNotEmpty(name)) {
				nameList.add( String.format(ResManager.loadKDString("渠道【%1$s】", "ItemSupplementProvider_24", "occ-occba-business"), name));
			}
			name = DynamicObjectUtils.getString(adjustInfo.getDynamicObject("item"), "name");
			if(StringUtils.isNotEmpty(name)) {
				nameList.add( String.format(ResManager.loadKDString("商品【%1$s】", "ItemSupplementProvider_25", "occ-occba-business"), name));
			}
			name = DynamicObjectUtils.getString(adjustInfo.getDynamicObject("material"), "name");
			if(StringUtils.isNotEmpty(name)) {
				nameList.add(String.format( ResManager.loadKDString("物料【%1$s】", "ItemSupplementProvider_26", "occ-occba-business"), name));
			}
			name = DynamicObjectUtils.getString(adjustInfo.getDynamicObject("auxpty"), "name");
			if(StringUtils.isNotEmpty(name)) {
				nameList.add( String.format(ResManager.loadKDString("辅助属性【%1$s】", "ItemSupplementProvider_27", "occ-occba-business"), name));
			}
			name = DynamicObjectUtils.getString(adjustInfo.getDynamicObject("unit"), "name");
			if(StringUtils.isNotEmpty(name)) {
				nameList.add(String.format( ResManager.loadKDString("计量单位【%1$s】", "ItemSupplementProvider_28", "occ-occba-business"), name));
			}
			
			// The parts are joined with a full-width comma to match the Chinese message text.
			String errorMsg = String.format( ResManager.loadKDString("[%1$s]的货补信息已存在于提交状态的调整单中，不允许重复调整。", "ItemSupplementProvider_29", "occ-occba-business"), StringUtils.join(nameList, '，'));
			throw new KDBizException(errorMsg);
		}
	}
	
	/**
	 * 查询在使用的货补池数据
	
	 */
	public static List<ItemSupplement> getItemSupplementInfoList(List<ItemSuppParam> itemSuppParamList)
	{
		// A null result from the query becomes an empty list inside buildItemSupplementInfoList,
		// so this method never returns null.
		DynamicObject[] supList = queryItemSupplementInfoList(itemSuppParamList);
		return buildItemSupplementInfoList(supList);
	}
	
	
	
	
	
	/**
	 * 货补金额退款释放
	
	 */
	public static void reimbursement(List<ItemSuppParam> itemSuppParamList, ItemSupUpdateTypeEnum itemSupUpdateType)
	{
		// Adds released quantities back into the pool, creating pool rows where none exist yet,
		// and writes one log row per parameter.
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return;
		}
		int size = itemSuppParamList.size();
		// Parameters are grouped by key, so several parameters for the same pool row are summed
		// into a single update to that row.
		Map<String, List<ItemSuppParam>> paramMap = itemSuppParamList.stream().collect(Collectors.groupingBy(ItemSuppParam::getKey));
		Map<String, DynamicObject> existSupplementMap = getExistSupplementInfoMap(itemSuppParamList);
		
		
		List<DynamicObject> updateSuppList = new ArrayList<>(size);
		List<DynamicObject> addSuppList = new ArrayList<>(size);
		List<DynamicObject> itemSupRecordList = new ArrayList<>(size);
		for (Map.Entry<String, List<ItemSuppParam>> inParam : paramMap.entrySet()) {
			ItemSuppParam updateParam =  inParam.getValue().get(0);
			// Example: an existing row with supqty 10 and occupyqty 4 that receives two parameters
			// of 3 and 2 gets totalQty 5. Its supqty becomes 15 and its availableqty 11.
			BigDecimal totalQty = inParam.getValue().stream().map(ItemSuppParam::getUpdateQty).reduce(BigDecimal.ZERO, BigDecimal::add);
			DynamicObject suppInfo = existSupplementMap.get(inParam.getKey());
			BigDecimal beforeSupQty = BigDecimal.ZERO;
			if(suppInfo == null) {
				// A missing row is created with supqty and availableqty equal to the summed
				// quantity, so it starts with nothing occupied.
				suppInfo = buildNewItemSupplement(updateParam, totalQty);
				addSuppList.add(suppInfo);
			}
			else {
				beforeSupQty = suppInfo.getBigDecimal("supqty");
				BigDecimal beforeOccupyQty = suppInfo.getBigDecimal("occupyqty");
				suppInfo.set("supqty", beforeSupQty.add(totalQty));
				// availableqty is rebuilt from the new supqty minus the unchanged occupyqty
				// instead of being adjusted by the delta.
				suppInfo.set("availableqty", suppInfo.getBigDecimal("supqty").subtract(beforeOccupyQty));
				suppInfo.set("lastupdatetime", TimeServiceHelper.now());
				updateSuppList.add(suppInfo);
			}
			// New rows already carry a generated id at this point, so log rows can point to them
			// before anything is saved.
			long itemSupId = DynamicObjectUtils.getPkValue(suppInfo);
		
			for (ItemSuppParam itemSuppParam : inParam.getValue()) {
				DynamicObject itemSupRecord = buildItemSupRecord(itemSuppParam, itemSupUpdateType);
				itemSupRecord.set("supplement", itemSupId);
				itemSupRecord.set("beforeqty", beforeSupQty);
				itemSupRecord.set("updateqty", itemSuppParam.getUpdateQty());
				// beforeSupQty is carried forward across the group, so the log rows form a chain.
				// With the example above, the first row logs 10 to 13 and the second logs 13 to
				// 15.
				beforeSupQty = beforeSupQty.add(itemSuppParam.getUpdateQty());
				itemSupRecord.set("afterqty", beforeSupQty);
				itemSupRecordList.add(itemSupRecord);
			}
		}
		
		// New pool rows are saved, existing ones updated, and log rows saved last, after every row
		// id is fixed.
		SaveServiceHelper.save(addSuppList.toArray(new DynamicObject[0]));
		SaveServiceHelper.update(updateSuppList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(itemSupRecordList.toArray(new DynamicObject[0]));
	}
	
	public static Map<String, DynamicObject> getExistSupplementInfoMap(List<ItemSuppParam> itemSuppParamList){
		DynamicObject[] querySuppList = queryItemSupplementInfoList(itemSuppParamList);
		if(querySuppList == null || querySuppList.length == 0) {
			return new HashMap<>(0);
		}
		List<DynamicObject> suppInfoList = DynamicObjectUtils.convertDynamicObjList(querySuppList);
		// Rows are keyed by getGroupKey. If two loaded rows share a key, the merge function keeps
		// the first one.
		return suppInfoList.stream().collect(Collectors.toMap(a -> getGroupKey(a), a -> a, (k1, k2) -> k1));
	}
	
	/**
	 * Same mapping as the list overload, but the rows are found by id.
	 */
	public static Map<String, DynamicObject> getExistSupplementInfoMap(Set<Object> itemSuppIds){
		DynamicObject[] querySuppList = queryItemSupplementInfoList(itemSuppIds);
		if(querySuppList == null || querySuppList.length == 0) {
			return new HashMap<>(0);
		}
		List<DynamicObject> suppInfoList = DynamicObjectUtils.convertDynamicObjList(querySuppList);
		return suppInfoList.stream().collect(Collectors.toMap(a -> getGroupKey(a), a -> a, (k1, k2) -> k1));
	}
	
	/**
	 * 保存货补池 
	 */
	public static void insertItemSupplementList(List<ItemSuppParam> itemSuppParamList, ItemSupUpdateTypeEnum itemSupUpdateTypeEnum)
	{
		// Creates one new pool row per parameter without looking for existing rows; see
		// saveItemSupplementInfoList.
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return;
		}
		
		saveItemSupplementInfoList(itemSuppParamList, itemSupUpdateTypeEnum);
	}
	
	/**
	 * 保存货补池
	 */
	public static void insertItemSupplementList(List<ItemSuppParam> itemSuppParamList, ItemSupUpdateTypeEnum itemSupUpdateTypeEnum, Set<Object> newItemSuppIds,
			Set<Object> newItemSupRecordIds, boolean isGenItemSupRecord)
	{
		// Same as the two-argument form, but it also reports the new ids through the caller's sets
		// and can skip the log rows.
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return;
		}
		
		saveItemSupplementInfoList(itemSuppParamList, itemSupUpdateTypeEnum, newItemSuppIds,
				newItemSupRecordIds, isGenItemSupRecord);
	}
	
	/**
	 * 货补池变更  
	 */
	public static void updateItemSupplementList(List<ItemSuppParam> itemSuppParamList, ItemSupUpdateTypeEnum itemSupUpdateTypeEnum)
	{
		// Applies each parameter to its existing pool row according to the update type. The whole
		// batch fails if any row is missing or any availableqty would drop below zero.
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return;
		}
		
		// If none of the parameters matches a row, the call fails at once with a general message
		// instead of listing each one.
		DynamicObject[] supList = queryItemSupplementInfoList(itemSuppParamList);
		if(supList == null || supList.length == 0) {
			throw new KDBizException(ResManager.loadKDString("接口调用失败，原因是：货补池数据均不存在。", "ItemSupplementProvider_7", "occ-occba-business"));
		}
		
		List<DynamicObject> supInfoList = Arrays.asList(supList);
		// Rows are indexed by getGroupKey, so a parameter is found only when its getKey returns
		// the same string. Example: org 1, channel 2, item 3, material 4, auxpty 5, unit 6, rebate
		// 7 gives "1_2_3_4_5_6_7".
		Map<String, DynamicObject> supMap = supInfoList.stream().collect(Collectors.toMap(a -> getGroupKey(a), a -> a, (k1, k2) -> k1));
		List<ItemSuppParam> notExistList = new ArrayList<>(3);
		List<DynamicObject> supRecordList = new ArrayList<>(itemSuppParamList.size());
		// 遍历货补调整数据
		for (ItemSuppParam param : itemSuppParamList) {
			// Several parameters with the same key reach the same row object, so their changes
			// build up on it in list order.
			DynamicObject itemSup = supMap.get(param.getKey());
			if(itemSup == null) {
				notExistList.add(param);
				// A missing row is collected instead of thrown right away, so the final message
				// can list every missing combination.
				continue;
			}
			DynamicObject itemSupRecord = buildItemSupRecord(param, itemSupUpdateTypeEnum);
			itemSupRecord.set("supplement", DynamicObjectUtils.getPkValue(itemSup));
			// beforeqty must be read before updateSupplementItemQty changes supqty.
			itemSupRecord.set("beforeqty", itemSup.getBigDecimal("supqty"));
			updateSupplementItemQty(itemSup, param, itemSupUpdateTypeEnum);
			if(itemSup.getBigDecimal("availableqty").compareTo(BigDecimal.ZERO) < 0) {
				// Throwing here, before any save call, means nothing from the batch is persisted.
				throw new KDBizException(buildItemSupErrorMsg(itemSup));
			}
			// Set after the quantity update because an orderrelease update negates the parameter's
			// quantity in place, so the log stores the negated value.
			itemSupRecord.set("updateqty", param.getUpdateQty());
			itemSup.set("lastupdatetime", TimeServiceHelper.now());
			itemSupRecord.set("afterqty", itemSup.getBigDecimal("supqty"));
			supRecordList.add(itemSupRecord);
			supMap.put(param.getKey(), itemSup);
		}
		
		if(CollectionUtils.isNotEmpty(notExistList)) {
			throw new KDBizException(getCheckErrorMessageList(notExistList));
		}
		
		if (supMap !=null&&supMap.size() > 0)
		{
			// Every loaded row is written back, including rows no parameter touched.
			List<DynamicObject> updateSupList = new ArrayList<DynamicObject>(supMap.values());
			SaveServiceHelper.update(updateSupList.toArray(new DynamicObject[updateSupList.size()]));
		}
		SaveServiceHelper.save(supRecordList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * Changes supqty and/or occupyqty on the row according to the update type, then always
	 * recomputes availableqty as supqty minus occupyqty. Any type not listed changes only
	 * availableqty.
	 */
	public static void updateSupplementItemQty(DynamicObject itemSup, ItemSuppParam param, ItemSupUpdateTypeEnum itemSupUpdateTypeEnum) {
		if(ItemSupUpdateTypeEnum.balanceadjust == itemSupUpdateTypeEnum || ItemSupUpdateTypeEnum.closebill == itemSupUpdateTypeEnum || 
				ItemSupUpdateTypeEnum.orderreducerelease == itemSupUpdateTypeEnum || ItemSupUpdateTypeEnum.reimbursement == itemSupUpdateTypeEnum)
		{
			// These four types add the signed quantity to supqty, so a positive value grows the
			// pool and a negative one shrinks it.
			itemSup.set("supqty", itemSup.getBigDecimal("supqty").add(param.getUpdateQty()));
		}
		else if(ItemSupUpdateTypeEnum.orderoccupy == itemSupUpdateTypeEnum) {
			itemSup.set("occupyqty", itemSup.getBigDecimal("occupyqty").add(param.getUpdateQty()));
		}
		else if(ItemSupUpdateTypeEnum.orderrelease == itemSupUpdateTypeEnum) {
			// orderrelease flips the sign of the caller's parameter object itself. The caller sees
			// the negated quantity afterwards.
			param.setUpdateQty(param.getUpdateQty().negate());
			itemSup.set("occupyqty", itemSup.getBigDecimal("occupyqty").add(param.getUpdateQty()));
		}
		else if(ItemSupUpdateTypeEnum.orderreduce == itemSupUpdateTypeEnum) {
			// orderreduce removes the quantity from both occupied and total. Example: supqty 10,
			// occupyqty 4 and quantity 3 give occupyqty 1, supqty 7 and availableqty 6.
			itemSup.set("occupyqty", itemSup.getBigDecimal("occupyqty").subtract(param.getUpdateQty()));
			itemSup.set("supqty", itemSup.getBigDecimal("supqty").subtract(param.getUpdateQty()));
		}
		else if(ItemSupUpdateTypeEnum.unclosebill == itemSupUpdateTypeEnum) {
			// unclosebill subtracts from supqty, the opposite of the closebill branch.
			itemSup.set("supqty", itemSup.getBigDecimal("supqty").subtract(param.getUpdateQty()));
		}
		itemSup.set("availableqty", itemSup.getBigDecimal("supqty").subtract(itemSup.getBigDecimal("occupyqty")));
	}
	
	public static String buildItemSupErrorMsg(DynamicObject itemSup) {
		// The message starts with the row's name parts and ends with the text saying the available
		// quantity may not go below zero.
		StringBuilder errorMessage = buildErrorMsg(itemSup);
		errorMessage.append(ResManager.loadKDString("对应的货补池数据更新后可用数量不允许小于0。", "ItemSupplementProvider_8", "occ-occba-business"));
		return errorMessage.toString();
	}
	
	/**
	 * Builds a numbered message from parameters whose rows could not be found. Each line reads
	 * like "1：<names>", and a closing sentence follows the last line.
	 */
	public static String getCheckErrorMessageList(List<ItemSuppParam> itemSuppParamList){
		List<DynamicObject> dataEntitys = new ArrayList<>(itemSuppParamList.size());
		StringBuilder error = new StringBuilder();
		int index = 1;
		for (ItemSuppParam param : itemSuppParamList) {
			// Temporary pool objects are built only to hold the reference ids, so loadRefence can
			// fill in the names for buildErrorMsg.
			DynamicObject itemSupplement = buildItemSupplement(param);
			dataEntitys.add(itemSupplement);
		}
		BusinessDataServiceHelper.loadRefence(dataEntitys.toArray(),
		BusinessDataServiceHelper.newDynamicObject("occba_supplement").getDataEntityType());
		for (DynamicObject data:dataEntitys)
		{
			error.append(index++).append("：").append(buildErrorMsg(data)).append("\n");
		}
		error.append(ResManager.loadKDString("对应的货补池数据不存在，或已被删除。", "ItemSupplementProvider_9", "occ-occba-business"));
		return error.toString();
	}
	
	public static void checkDetailExist(DynamicObjectCollection detailList) {
		// Starting from an always-false condition lets each detail row be ORed in. An empty
		// collection therefore matches nothing.
		QFilter filter = new QFilter("1", QCP.not_equals, 1);
		for (DynamicObject detail : detailList) {
			QFilter cusFilter = new QFilter("channel", QCP.equals, DynamicObjectUtils.getPkValue(detail, "customer"));
			// The org comes from the detail row's parent bill, because the detail row itself
			// carries no org.
			cusFilter.and(new QFilter("org", QCP.equals,  DynamicObjectUtils.getPkValue((DynamicObject) detail.getParent(), "org")));
			cusFilter.and(new QFilter("item", QCP.equals,  DynamicObjectUtils.getPkValue(detail, "item")));
			cusFilter.and(new QFilter("material", QCP.equals,  DynamicObjectUtils.getPkValue(detail, "material")));
			// The detail's unit is matched against the pool's unitid field, and the rebate account
			// is not part of this match.
			cusFilter.and(new QFilter("unitid", QCP.equals,  DynamicObjectUtils.getPkValue(detail, "unit")));
			cusFilter.and(new QFilter("auxpty", QCP.equals,  DynamicObjectUtils.getPkValue(detail, "auxpty")));
			filter.or(cusFilter);
		}
		DynamicObject[] existList = BusinessDataServiceHelper.load("occba_supplement",
						"id,number,channel,org,item,material,auxpty,unitid,supqty,occupyqty,availableqty,lastupdatetime,rebateaccount", filter.toArray());
		// Throws KDBizException listing the name parts of every matching pool row, but only when
		// at least one of those rows produced a non-empty name.
		if(existList != null && existList.length > 0) {
			StringBuilder error = new StringBuilder();
			for (int i = 0;i< existList.length;i++)
				error.append(buildErrorMsg(existList[i]));
			if(StringUtils.isNotEmpty(error.toString()))
			{
				error.append(ResManager.loadKDString("对应的货补池数据不存在，或已被删除。", "ItemSupplementProvider_9", "occ-occba-business"));
				throw new KDBizException(error.toString());
			}
		}
		
	}
	/**
	 * Builds the names of the row's references, each part added only when its name is non-empty
	 * and joined with a full-width comma. The result is empty when no reference has a name.
	 */
	private static StringBuilder buildErrorMsg(DynamicObject itemSupplement) {
		List<String> nameList = new ArrayList<>(6);
		String name = DynamicObjectUtils.getString(itemSupplement.getDynamicObject("org"), "name");
		if(StringUtils.isNotEmpty(name)) {
			nameList.add(String.format( ResManager.loadKDString("销售组织为[%1$s]", "ItemSupplementProvider_30", "occ-occba-business"), name));
		}
		name = DynamicObjectUtils.getString(itemSupplement.getDynamicObject("channel"), "name");
		if(StringUtils.isNotEmpty(name)) {
			nameList.add(String.format( ResManager.loadKDString("渠道为[%1$s]", "ItemSupplementProvider_31", "occ-occba-business"), name));
		}
		name = DynamicObjectUtils.getString(itemSupplement.getDynamicObject("item"), "name");
		if(StringUtils.isNotEmpty(name)) {
			nameList.add( String.format(ResManager.loadKDString("商品为[%1$s]", "ItemSupplementProvider_32", "occ-occba-business"), name));
		}
		name = DynamicObjectUtils.getString(itemSupplement.getDynamicObject("material"), "name");
		if(StringUtils.isNotEmpty(name)) {
			nameList.add( String.format(ResManager.loadKDString("物料为[%1$s]", "ItemSupplementProvider_33", "occ-occba-business"), name));
		}
		name = DynamicObjectUtils.getString(itemSupplement.getDynamicObject("auxpty"), "name");
		if(StringUtils.isNotEmpty(name)) {
			nameList.add( String.format(ResManager.loadKDString("辅助属性为[%1$s]", "ItemSupplementProvider_34", "occ-occba-business"), name));
		}
		name = DynamicObjectUtils.getString(itemSupplement.getDynamicObject("unitid"), "name");
		if(StringUtils.isNotEmpty(name)) {
			nameList.add(String.format( ResManager.loadKDString("计量单位为[%1$s]", "ItemSupplementProvider_35", "occ-occba-business"), name));
		}
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append(StringUtils.join(nameList, '，'));
		return errorMsg;
	}
	
	/**
	 * Sets only the six reference ids and no quantities or rebate account. The object is used only
	 * to resolve names for error messages.
	 */
	private static DynamicObject buildItemSupplement(ItemSuppParam itemSuppParam) {
		DynamicObject itemSupInfo = BusinessDataServiceHelper.newDynamicObject("occba_supplement");
		DynamicObjectUtils.setDynamicObjectLPkValue(itemSupInfo, "org", itemSuppParam.getSettOrgId());
		DynamicObjectUtils.setDynamicObjectLPkValue(itemSupInfo, "channel", itemSuppParam.getChannelId());
		DynamicObjectUtils.setDynamicObjectLPkValue(itemSupInfo, "item", itemSuppParam.getItemId());
		DynamicObjectUtils.setDynamicObjectLPkValue(itemSupInfo, "material", itemSuppParam.getMaterialId());
		DynamicObjectUtils.setDynamicObjectLPkValue(itemSupInfo, "auxpty", itemSuppParam.getAuxptyId());
		DynamicObjectUtils.setDynamicObjectLPkValue(itemSupInfo, "unitid", itemSuppParam.getUnitId());
		return itemSupInfo;
	}
	
	
	/**
	 * Fills the source bill, creator (the current user), creation time, update type and key fields
	 * of a new log row. Callers must still set supplement, beforeqty, updateqty and afterqty.
	 */
	public static DynamicObject buildItemSupRecord(ItemSuppParam itemSuppParam, ItemSupUpdateTypeEnum updateTypeEnum) {
		DynamicObject itemSupRecord = BusinessDataServiceHelper.newDynamicObject("occba_suprecord");
		itemSupRecord.set("sourcebillentity", itemSuppParam.getSourceBillEntity());
		itemSupRecord.set("sourcebillno", itemSuppParam.getSourceBillNo());
		itemSupRecord.set("creater", RequestContext.get().getUserId());
		itemSupRecord.set("createdate", TimeServiceHelper.now());
		itemSupRecord.set("updatetype", updateTypeEnum.getValue());
		itemSupRecord.set("channel", itemSuppParam.getChannelId());
		itemSupRecord.set("org", itemSuppParam.getSettOrgId());
		itemSupRecord.set("item", itemSuppParam.getItemId());
		itemSupRecord.set("material", itemSuppParam.getMaterialId());
		itemSupRecord.set("auxpty", itemSuppParam.getAuxptyId());
		itemSupRecord.set("unit", itemSuppParam.getUnitId());
		return itemSupRecord;
	}
	
	private static String getGroupKey(DynamicObject supInfo) {
		// Formats the seven reference ids in a fixed order separated by underscores.
		// ItemSuppParam.getKey must produce the same layout for any map lookup in this class to
		// succeed.
		return String.format( "%d_%d_%d_%d_%d_%d_%d", DynamicObjectUtils.getPkValue(supInfo, "org"), DynamicObjectUtils.getPkValue(supInfo, "channel"),
				DynamicObjectUtils.getPkValue(supInfo, "item"), DynamicObjectUtils.getPkValue(supInfo, "material"), 
				DynamicObjectUtils.getPkValue(supInfo, "auxpty"), DynamicObjectUtils.getPkValue(supInfo, "unitid"), DynamicObjectUtils.getPkValue(supInfo, "rebateaccount"));
	}
	
	
	/**
	 * Creates a new pool row for every parameter, even if a matching row already exists, plus one
	 * log row going from zero to the parameter's quantity.
	 */
	private static void saveItemSupplementInfoList(List<ItemSuppParam> itemSuppParamList, ItemSupUpdateTypeEnum itemSupUpdateType) {
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return;
		}
		
		List<DynamicObject> itemSupList = new ArrayList<>(itemSuppParamList.size());
		List<DynamicObject> itemSupRecordList = new ArrayList<>(itemSuppParamList.size());
		
		// Ids are reserved up front so each log row can reference its pool row before either is
		// saved. A short or missing id array aborts the call before anything is built.
		long[] longIdList = DBServiceHelper.genLongIds("t_occbo_supplement", itemSuppParamList.size());
		if(longIdList == null || longIdList.length == 0 || longIdList.length != itemSuppParamList.size()) {
			throw new KDBizException( ResManager.loadKDString("批量生成ID失败。", "ItemSupplementProvider_16", "occ-occba-business"));
		}
		// 货补调整数据生成货补池数据和货补池调整记录单数据
		int i = 0; 
		for (ItemSuppParam itemSuppParam : itemSuppParamList) {
			DynamicObject itemSup = buildItemSupplementInfo(itemSuppParam);
			itemSup.set("id", longIdList[i]);
			// supqty and availableqty are both the parameter's quantity, and occupyqty is left at
			// the entity default.
			itemSup.set("supqty", itemSuppParam.getUpdateQty());
			itemSup.set("availableqty", itemSuppParam.getUpdateQty());
			itemSup.set("lastupdatetime", TimeServiceHelper.now());
			itemSup.set("rebateaccount", itemSuppParam.getRebateAccountId());
			itemSupList.add(itemSup);
			
			DynamicObject itemSupRecord = buildItemSupRecord(itemSuppParam, itemSupUpdateType);
			itemSupRecord.set("supplement", longIdList[i]);
			itemSupRecord.set("beforeqty", BigDecimal.ZERO);
			itemSupRecord.set("updateqty", itemSuppParam.getUpdateQty());
			itemSupRecord.set("afterqty", itemSuppParam.getUpdateQty());
			itemSupRecordList.add(itemSupRecord);
			i++;
		}
		
		// Pool rows are saved before the log rows that point to them.
		SaveServiceHelper.save(itemSupList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(itemSupRecordList.toArray(new DynamicObject[0]));
	}
	
	private static void saveItemSupplementInfoList(List<ItemSuppParam> itemSuppParamList, ItemSupUpdateTypeEnum itemSupUpdateType, Set<Object> newItemSuppIds,
			Set<Object> newItemSupRecordIds, boolean isGenItemSupRecord) {
		if(CollectionUtils.isEmpty(itemSuppParamList)) {
			return;
		}
		
		List<DynamicObject> itemSupList = new ArrayList<>(itemSuppParamList.size());
		List<DynamicObject> itemSupRecordList = new ArrayList<>(itemSuppParamList.size());
		// Same id reservation and check as the two-argument version.
		long[] longIdList = DBServiceHelper.genLongIds("t_occbo_supplement", itemSuppParamList.size());
        if(longIdList == null || longIdList.length == 0 || longIdList.length != itemSuppParamList.size()) {
			throw new KDBizException( ResManager.loadKDString("批量生成ID失败。", "ItemSupplementProvider_16", "occ-occba-business"));
		}
		// 货补调整数据生成货补池数据和货补池调整记录单数据
		int i = 0; 
		for (ItemSuppParam itemSuppParam : itemSuppParamList) {
			DynamicObject itemSup = buildItemSupplementInfo(itemSuppParam);
			itemSup.set("id", longIdList[i]);
			itemSup.set("supqty", itemSuppParam.getUpdateQty());
			itemSup.set("availableqty", itemSuppParam.getUpdateQty());
			itemSup.set("lastupdatetime", TimeServiceHelper.now());
			itemSup.set("rebateaccount", itemSuppParam.getRebateAccountId());
			itemSupList.add(itemSup);
			
			DynamicObject itemSupRecord = buildItemSupRecord(itemSuppParam, itemSupUpdateType);
			itemSupRecord.set("supplement", longIdList[i]);
			itemSupRecord.set("beforeqty", BigDecimal.ZERO);
			itemSupRecord.set("updateqty", itemSuppParam.getUpdateQty());
			itemSupRecord.set("afterqty", itemSuppParam.getUpdateQty());
			itemSupRecordList.add(itemSupRecord);
			i++;
		}
	
		Object[] itemSups = SaveServiceHelper.save(itemSupList.toArray(new DynamicObject[0]));
		// The ids of the saved pool rows are added to the caller's set, which must not be null
		// whenever the save returns results.
		getPkValues(itemSups,newItemSuppIds);
		// When the flag is false, the log rows are still built but never saved, and
		// newItemSupRecordIds stays unchanged.
		if (isGenItemSupRecord) {
			Object[] itemSupRecords = SaveServiceHelper.save(itemSupRecordList.toArray(new DynamicObject[0]));
			getPkValues(itemSupRecords,newItemSupRecordIds);
		}
	}
	
	/**
	 * The id is generated right away so that reimbursement can link log rows to this row before
	 * saving it.
	 */
	private static DynamicObject buildNewItemSupplement(ItemSuppParam itemSuppParam, BigDecimal totalQty) {
		DynamicObject itemSup = buildItemSupplementInfo(itemSuppParam);
		itemSup.set("id", DB.genLongId(itemSup.getDataEntityType().getAlias()));
		itemSup.set("supqty", totalQty);
		itemSup.set("availableqty", totalQty);
		return itemSup;
	}
	
	private static DynamicObject buildItemSupplementInfo(ItemSuppParam itemSuppParam) {
		DynamicObject itemSup = BusinessDataServiceHelper.newDynamicObject("occba_supplement");
		// The bill number is taken from the code rule for the pool entity, so every new row needs
		// a matching rule to get a number.
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(itemSup.getDataEntityType().getName(), itemSup, null);
		itemSup.set("number", CodeRuleServiceHelper.getNumber(codeRuleInfo, itemSup));
		itemSup.set("item", itemSuppParam.getItemId());
		itemSup.set("unitid", itemSuppParam.getUnitId());
		itemSup.set("org", itemSuppParam.getSettOrgId());
		itemSup.set("auxpty", itemSuppParam.getAuxptyId());
		itemSup.set("channel", itemSuppParam.getChannelId());
		//貨補池更新數量
		itemSup.set("supqty", itemSuppParam.getUpdateQty());
		itemSup.set("material", itemSuppParam.getMaterialId());
		itemSup.set("rebateaccount", itemSuppParam.getRebateAccountId());
		// 更新时间
		itemSup.set("lastupdatetime", TimeServiceHelper.now());
		return itemSup;
	}
	
	/**
	 * Converts loaded rows to ItemSupplement objects carrying ids, number and availableqty.
	 * supqty, occupyqty and the rebate account are not copied. Null or empty input gives an empty
	 * list.
	 */
	private static List<ItemSupplement> buildItemSupplementInfoList(DynamicObject[] supList) {
		if(supList == null || supList.length == 0) {
			return new ArrayList<>(0);
		}
		
		List<ItemSupplement> itemSupplementList = new ArrayList<>(supList.length);
		for (DynamicObject sup : supList) {
			ItemSupplement itemSupplement = new ItemSupplement();
			itemSupplement.setSupplementId(DynamicObjectUtils.getPkValue(sup));
			itemSupplement.setItemId(DynamicObjectUtils.getPkValue(sup, "item"));
			itemSupplement.setSettOrgId(DynamicObjectUtils.getPkValue(sup, "org"));
			itemSupplement.setUnitId(DynamicObjectUtils.getPkValue(sup, "unitid"));
			itemSupplement.setAuxptyId(DynamicObjectUtils.getPkValue(sup, "auxpty"));
			itemSupplement.setChannelId(DynamicObjectUtils.getPkValue(sup, "channel"));
			itemSupplement.setSupplementNo(DynamicObjectUtils.getString(sup, "number"));
			itemSupplement.setMaterialId(DynamicObjectUtils.getPkValue(sup, "material"));
			itemSupplement.setAvailableQty(DynamicObjectUtils.getBigDecimal(sup, "availableqty"));
			itemSupplementList.add(itemSupplement);
		}
		
		return itemSupplementList;
	}
	
	/**
	 * 构建查询货补池数据的过滤条件
	
	 */
	private static QFilter buildQueryItemSupplementFilter(List<ItemSuppParam> itemSuppParamList) {
		// An always-false seed lets the parameter filters be ORed on, so a list with no parameters
		// would match no rows.
		QFilter filters = new QFilter("1", QCP.not_equals, 1);
		for (ItemSuppParam supplement : itemSuppParamList) {
			filters.or(buildSingleSupplementFilter(supplement));
		}
		return filters;
	}
	
	/**
	 * All seven key fields are required, so rows with a different rebate account are not matched.
	 */
	private static QFilter buildSingleSupplementFilter(ItemSuppParam itemSuppParam) {
		QFilter filter = new QFilter("channel", QCP.equals, itemSuppParam.getChannelId());
		filter.and(new QFilter("org", QCP.equals, itemSuppParam.getSettOrgId()));
		filter.and(new QFilter("item", QCP.equals, itemSuppParam.getItemId()));
		filter.and(new QFilter("material", QCP.equals, itemSuppParam.getMaterialId()));
		filter.and(new QFilter("auxpty", QCP.equals, itemSuppParam.getAuxptyId()));
		filter.and(new QFilter("unitid", QCP.equals, itemSuppParam.getUnitId()));
		filter.and(new QFilter("rebateaccount", QCP.equals, itemSuppParam.getRebateAccountId()));
		return filter;
	}
	
	/**
	 * 根据关键字段查询货补池数据
	
	 */
	public static DynamicObject getItemSupplementInfo(long orgId, long channelId, long itemId, long materialId, long unitId, long auxptyId)
	{
		// Matches on six fields without the rebate account. When several accounts share the other
		// keys, more than one row can match and only one is returned.
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and(new QFilter("channel", QCP.equals, channelId));
		filter.and(new QFilter("item", QCP.equals, itemId));
		filter.and(new QFilter("material", QCP.equals, materialId));
		filter.and(new QFilter("unitid", QCP.equals, unitId));
		filter.and(new QFilter("auxpty", QCP.equals, auxptyId));
		
		DynamicObject supInfo = BusinessDataServiceHelper.loadSingle(
				"occba_supplement", "id,number,channel,org,item,material,auxpty,unitid,supqty,occupyqty,availableqty,lastupdatetime,rebateaccount", filter.toArray());
		return supInfo;
	}
	
	/**
	 * Same lookup as the seven-argument getItemSupplementInfo, including the rebate account.
	 */
	public static DynamicObject queryItemSupplementInfo(long orgId, long channelId, long itemId, long materialId, long unitId, long auxptyId,long accountId)
	{
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and(new QFilter("channel", QCP.equals, channelId));
		filter.and(new QFilter("item", QCP.equals, itemId));
		filter.and(new QFilter("material", QCP.equals, materialId));
		filter.and(new QFilter("unitid", QCP.equals, unitId));
		filter.and(new QFilter("auxpty", QCP.equals, auxptyId));
		filter.and(new QFilter("rebateaccount", QCP.equals, accountId));
		
		DynamicObject supInfo = BusinessDataServiceHelper.loadSingle(
				"occba_supplement", "id,number,channel,org,item,material,auxpty,unitid,supqty,occupyqty,availableqty,lastupdatetime,rebateaccount", filter.toArray());
		return supInfo;
	}
	
	/**
	 * 根据关键字段查询货补池数据
	 
	 */
	public static DynamicObject getItemSupplementInfo(long orgId, long channelId, long itemId, long materialId, long unitId, long auxptyId,long accountId)
	{
		// Identical filter and fields to queryItemSupplementInfo.
		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and(new QFilter("channel", QCP.equals, channelId));
		filter.and(new QFilter("item", QCP.equals, itemId));
		filter.and(new QFilter("material", QCP.equals, materialId));
		filter.and(new QFilter("unitid", QCP.equals, unitId));
		filter.and(new QFilter("auxpty", QCP.equals, auxptyId));
		filter.and(new QFilter("rebateaccount", QCP.equals, accountId));
		
		DynamicObject supInfo = BusinessDataServiceHelper.loadSingle(
				"occba_supplement", "id,number,channel,org,item,material,auxpty,unitid,supqty,occupyqty,availableqty,lastupdatetime,rebateaccount", filter.toArray());
		return supInfo;
	}
	
	/**
	 * 收集保存结果中的主键

	 */
	private static void getPkValues(Object[] data,Set<Object> pkIds)
	{
		// Null or empty results add nothing to the set, and entries that are not DynamicObject are
		// skipped.
		if (data!=null&&data.length>0)
		{
			for(Object singleItemSup:data)
			{
				if (singleItemSup instanceof DynamicObject)
				{
					DynamicObject itemSupDyn=(DynamicObject)singleItemSup;
					pkIds.add(itemSupDyn.getPkValue());
				}
			}
		}
	}
}
