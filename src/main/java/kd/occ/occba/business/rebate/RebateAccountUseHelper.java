/*
 * Builds rebate account usage records from business bills, and turns a selected usage record back
 * into a draft bill. Both directions first load the enabled occba_balusescheme configuration for
 * the bill's form, with ocbsoc_xsaleorder sharing the ocbsoc_saleorder scheme.
 * createUseRecordByBill matches ocdbd_rebateaccount rows through queryAccountBalance, groups them,
 * and createUseRecordByMap fills the record's header, entries and subentries.
 * createUseEntityByUseRecord uses the scheme's wbackentity mapping to copy selected record rows
 * into a new bill. Dotted field paths are read by getBillFieldValue and written by
 * setUseRecordDynObj or setUseEntityDynObj, where a seq number picks a row and 0 means every row.
 */
package kd.occ.occba.business.rebate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleParam;
import kd.occ.ocbase.common.entity.OcdbdMoneyRuleResult;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FilterConditionUtil;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * @desc 资金账户的工具类
 */
public class RebateAccountUseHelper {
    /**
     * All members are static, so the class is never instantiated.
     */
    private RebateAccountUseHelper() {
    }

    /**
     * 使用资金记录单构建单据，如销售订单、核销单
     *
     * @param useRecordDynObj 资金使用记录
     * @param billFormId      单据FormId
     * @return 使用实体对象
     */
    public static DynamicObject createUseEntityByUseRecord(DynamicObject useRecordDynObj, String billFormId) {
        // Returning null here and at every later exit means there was nothing to build; callers
        // must handle null rather than an empty bill.
        if ((useRecordDynObj == null) || StringUtils.isEmpty(billFormId)) {
            return null;
        }

        // 销售单和销售订单使用一个配置，统一都使用销售订单的配置
        String useEntityId = billFormId;
        // Sales bills and sales orders share one scheme, so the lookup key is remapped, while the
        // new bill is still created with the caller's own billFormId.
        if ("ocbsoc_xsaleorder".equals(billFormId)) {
            useEntityId = "ocbsoc_saleorder";
        }
        QFilter qFilter = new QFilter("useentity", "=", useEntityId);
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        DynamicObject ruleSchemeDynObj = BusinessDataServiceHelper.loadSingle("occba_balusescheme", qFilter.toArray());
        if (ruleSchemeDynObj == null) {
            return null;
        }

        // wbackentity maps usage record fields (wuserecordfullcol) to bill fields (wusefullcol);
        // only rows with a source path are used, and only record entries marked isselect are
        // copied.
        DynamicObjectCollection entryEntityColl = ruleSchemeDynObj.getDynamicObjectCollection("wbackentity");
        DynamicObjectCollection useRecordEntryColl = useRecordDynObj.getDynamicObjectCollection("entryentity");
        if (CommonUtils.isNull(entryEntityColl) || CommonUtils.isNull(useRecordEntryColl)) {
            return null;
        }

        // 已选择的资金使用分录
        List<DynamicObject> useRecordEntryLst = useRecordEntryColl.stream()
                .filter(x -> x.getBoolean("isselect")).collect(Collectors.toList());

        // 找出有资金使用配置的资金分录
        List<DynamicObject> billFieldList = entryEntityColl.stream()
                .filter(o -> StringUtils.isNotEmpty(o.getString("wuserecordfullcol"))).collect(Collectors.toList());

        // The new bill is filled in place across every selected entry and sub row, and it is
        // returned only if at least one cash pool id was seen.
        DynamicObject billDynObj = BusinessDataServiceHelper.newDynamicObject(billFormId);
        Set<Long> cashPoolIdSet = new HashSet<>(16);

        for (DynamicObject useRecordEntryDynObj : useRecordEntryLst) {
            DynamicObjectCollection subEntityColl = useRecordEntryDynObj.getDynamicObjectCollection("subentryentity");
            // 券码
            for (DynamicObject subEntityDynObj : subEntityColl) {
                // 记录券码
                long cashPoolId = subEntityDynObj.getLong("cashpoolid");
                // Only positive ids count, so sub rows with no cash pool (0) never make the bill
                // returnable.
                if (cashPoolId > 0) {
                    cashPoolIdSet.add(cashPoolId);
                }
                // The cash pool id has already been recorded, so a record whose only sub rows have
                // a zero used amount still returns a bill, but one with no entry rows and no
                // copied fields.
                BigDecimal subUsedAmount = subEntityDynObj.getBigDecimal("subusedamount");
                if (subUsedAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                // 业务单据的使用分录
                DynamicObject addEntryDynObj = createBillEntryDynObj(billDynObj, billFieldList);

                // 设置资金使用到单据
                for (DynamicObject mapEntryDynObj : billFieldList) {
                    String destProperty = mapEntryDynObj.getString("wusefullcol");
                    String srcProperty = mapEntryDynObj.getString("wuserecordfullcol");
                    String[] fieldKeys = destProperty.split("\\.");
                    // A one-segment target is a header field; reading with row seq 0 collects the
                    // source value across all rows and keeps the first. It is rewritten on every
                    // sub row with the same value.
                    if (fieldKeys.length == 1) {
                        List<Object> valueList = getBillFieldValue(useRecordDynObj, srcProperty, 0, 0);
                        if (!CommonUtils.isNull(valueList)) {
                            setUseEntityDynObj(billDynObj, destProperty, valueList.get(0));
                        }
                    }

                    // The entry-level copy reads the source at this exact entry and sub row. For
                    // example, "entryentity.subentryentity.subusedamount" with seqs 2 and 3
                    // descends into entry row 2, then its sub row 3. A one-segment target set on
                    // the entry row only takes effect if the entry type has that property.
                    if (addEntryDynObj != null) {
                        List<Object> entryValueList = getBillFieldValue(useRecordDynObj, srcProperty,
                                useRecordEntryDynObj.getInt("seq"), subEntityDynObj.getInt("seq"));
                        if (!CommonUtils.isNull(entryValueList)) {
                            setUseEntityDynObj(addEntryDynObj, destProperty, entryValueList.get(0));
                        }
                    }
                }

            }

        }

        // 有券码才返回，无券码不返回
        if (cashPoolIdSet.isEmpty()) {
            return null;
        }

        // Base data fields were set through their "_id" keys, so references are loaded to populate
        // the full objects before the bill is returned.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{billDynObj}, billDynObj.getDynamicObjectType());

        return billDynObj;
    }

    /**
     * 创建单据分录
     */
    private static DynamicObject createBillEntryDynObj(DynamicObject billDynObj, List<DynamicObject> billFieldList) {
        // Stays null when no mapping targets a two-segment entry path; the caller then fills only
        // header fields.
        DynamicObject addEntryDynObj = null;
        for (DynamicObject mapEntryDynObj : billFieldList) {
            String propertyName = mapEntryDynObj.getString("wusefullcol");
            String[] fieldKeys = propertyName.split("\\.");
            // Only "entry.field" targets can name the entry collection; one- and three-segment
            // targets are skipped.
            if (fieldKeys.length != 2) {
                continue;
            }

            // The first mapping whose leading segment is an entry property decides the collection.
            // One row is added per call, so the caller gets one new row for each non-zero sub row.
            DynamicProperty property = (DynamicProperty) billDynObj.getDynamicObjectType().getProperty(fieldKeys[0]);
            if (property instanceof EntryProp) {
                DynamicObjectCollection entryDynColl = billDynObj.getDynamicObjectCollection(fieldKeys[0]);
                addEntryDynObj = entryDynColl.addNew();
                break;
            }
        }
        return addEntryDynObj;
    }

    /**
     * 设置使用实体对象
     *
     * @param useEntityDynObj 使用实体对象
     * @param destProperty    设置的字段值
     * @param value           值
     */
    private static void setUseEntityDynObj(DynamicObject useEntityDynObj, String destProperty, Object value) {
        // For "billentry.taxrate" the first segment is dropped and "taxrate" is set on the given
        // object; a three-segment path drops segments twice, so only the last segment is written.
        String[] fieldKeys = destProperty.split("\\.");
        if (fieldKeys.length == 1) {
            // If the object's type has no property with this name, the value is silently dropped.
            DynamicProperty property = (DynamicProperty) useEntityDynObj.getDynamicObjectType().getProperty(destProperty);
            if (property != null) {
                if (property instanceof BasedataProp) {
                    // Base data is set through its id key and the referenced object is filled
                    // later by loadRefence.
                    useEntityDynObj.set(destProperty + "_id", value);
                } else if (property instanceof MulBasedataProp) {
                    // Multi-select base data gets one new row per call with the value as
                    // fbasedataid_id; rows are appended, not replaced.
                    List<Object> list = Collections.singletonList(value);
                    DynamicObjectCollection dynColl = useEntityDynObj.getDynamicObjectCollection(destProperty);
                    for (Object pkValue : list) {
                        DynamicObject dataDynObj = dynColl.addNew();
                        dataDynObj.set("fbasedataid_id", pkValue);
                    }
                } else {
                    useEntityDynObj.set(destProperty, value);
                }
            }
        } else if (fieldKeys.length == 2) {
            // 去掉第一段后按剩余字段设置
            setUseEntityDynObj(useEntityDynObj, fieldKeys[1], value);
        } else if (fieldKeys.length == 3) {
            setUseEntityDynObj(useEntityDynObj, String.join(".", fieldKeys[1], fieldKeys[2]), value);
        }
    }

    /**
     * 根据业务单的id创建资金使用记录
     *
     * @param billId     业务单据id
     * @param billFormId 业务单据FormId
     * @return 资金使用记录
     */
    public static DynamicObject createUseRecordByBill(long billId, String billFormId) {
        // An id of 0 means there is no saved bill to query.
        if ((billId == 0) || StringUtils.isEmpty(billFormId)) {
            return null;
        }

        // 查询返利账户 根据销售单查询对应的配置，销售单和销售订单是使用同一个配置
        String useEntityId = billFormId;
        if ("ocbsoc_xsaleorder".equals(billFormId)) {
            useEntityId = "ocbsoc_saleorder";
        }

        QFilter qFilter = new QFilter("useentity", "=", useEntityId);
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));

        DynamicObject ruleSchemeDynObj = BusinessDataServiceHelper.loadSingle("occba_balusescheme", qFilter.toArray());
        if (ruleSchemeDynObj == null) {
            return null;
        }

        // entryentity holds the rules that match accounts to the bill, and valentity maps usage
        // record paths (recordfullcol) to source paths (sourcefullcol); both must be non-empty.
        DynamicObjectCollection entryEntityColl = ruleSchemeDynObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection valEntityColl = ruleSchemeDynObj.getDynamicObjectCollection("valentity");
        if (CommonUtils.isNull(entryEntityColl) || CommonUtils.isNull(valEntityColl)) {
            return null;
        }

        // This filtered list is used only for the emptiness check and the grouping keys; later
        // helpers filter valEntityColl again by their own rules.
        List<DynamicObject> valEntityList = valEntityColl.stream()
                .filter(o -> StringUtils.isNotEmpty(o.getString("sourcefullcol"))).collect(Collectors.toList());
        if (CommonUtils.isNull(valEntityList)) {
            return null;
        }

        // 检查是否符合资金使用配置
        QFilter schemeFilter = FilterConditionUtil.translateInfoSqlFilter(billFormId, ruleSchemeDynObj.getString("filterscheme"));
        QFilter billFilter = new QFilter("id", "=", billId);
        if (schemeFilter != null) {
            billFilter.and(schemeFilter);
        }

        DynamicObject billDynObj = BusinessDataServiceHelper.loadSingle(billFormId, billFilter.toArray());
        if (billDynObj == null) {
            return null;
        }

        // 根据账户匹配规则，查询业务单据对应的返利账户信息
        DynamicObjectCollection balanceDynObjColl = queryAccountBalance(billDynObj, entryEntityColl, valEntityColl);
        if (CommonUtils.isNull(balanceDynObjColl)) {
            return null;
        }

        // 根据指定字段分组
        Set<String> groupByFieldSet = valEntityList.stream()
                .filter(o -> "B".equals(o.getString("calculatefield"))
                        && o.getString("recordfullcol").contains(String.join(".", "entryentity"))
                        && !o.getString("recordfullcol").contains(String.join(".", "subentryentity")))
                .map(o -> o.getString("recordfullcol")).collect(Collectors.toSet());
        // Accounts whose group fields all match go into one list; each group later becomes one
        // usage record entry.
        Map<String, List<DynamicObject>> balanceDynObjMap = new LinkedHashMap<>(16);
        for (DynamicObject balanceDynObj : balanceDynObjColl) {
            // 构造分组key值
            StringBuilder strBuilder = new StringBuilder();
            // The key joins each group field's value with "_": values 1001 and 7 give "1001_7_".
            // With no group fields every row gets the key "", so all accounts form one group.
            for (String fieldKey : groupByFieldSet) {
                strBuilder.append(balanceDynObj.get(fieldKey)).append("_");
            }
            String keyStr = strBuilder.toString();
            List<DynamicObject> balanceDynObjList = balanceDynObjMap.get(keyStr);
            // A key seen for the first time gets a new list; putting the list back on every pass
            // just keeps the same mapping.
            if (CommonUtils.isNull(balanceDynObjList)) {
                balanceDynObjList = new ArrayList<>(16);
            }
            balanceDynObjList.add(balanceDynObj);
            balanceDynObjMap.put(keyStr, balanceDynObjList);
        }

        return createUseRecordByMap(balanceDynObjMap, valEntityColl, billDynObj);
    }

    /**
     * 查询账户记录
     *
     * @param billDynObj      单据对象
     * @param entryEntityColl 分录字段配置
     * @param valEntityColl  规则字段配置
     * @return 账户余额明细
     */
    private static DynamicObjectCollection queryAccountBalance(DynamicObject billDynObj,
                                                               DynamicObjectCollection entryEntityColl, DynamicObjectCollection valEntityColl) {
        // Only accounts of type A or B that do not support items are candidates; each matching
        // rule then narrows the filter with AND.
        QFilter qFilter = new QFilter(String.join(".", "accounttype", "accounttype"), "in", new String[]{"A", "B"});
        qFilter.and(new QFilter(String.join(".", "accounttype", "issupportitem"), "=", Boolean.FALSE));

        // A rule applies when it names a bill field (usefullcol) or carries a custom value list
        // (fieldformula).
        List<DynamicObject> mapList = entryEntityColl.stream().filter(o -> (StringUtils.isNotEmpty(o.getString("usefullcol")))
                || (StringUtils.isNotEmpty(o.getString("fieldformula")))).collect(Collectors.toList());
        if (!CommonUtils.isNull(mapList)) {
            // 构造返利账户查询条件
            for (DynamicObject mapDynObj : mapList) {
                // A matchmode of "!=" turns the condition into "not in"; any other mode uses "in".
                String queryParamType = mapDynObj.getString("matchmode");
                String valueType = mapDynObj.getString("valuetype");

                // 0取业务单据字段值，3自定义值
                if ("0".equals(valueType)) {
                    // Row seq 0 collects the bill field's values from every entry row, with
                    // duplicates removed, so the account field is matched against all of them.
                    List<Object> valueList = getBillFieldValue(billDynObj, mapDynObj.getString("usefullcol"), 0, 0);
                    String cp = "in";
                    if ("!=".equals(queryParamType)) {
                        cp = "not in";
                    }
                    qFilter.and(new QFilter(mapDynObj.getString("usetargetfullcol"), cp, valueList));
                } else if ("3".equals(valueType)) {
                    String cp = "in";
                    if ("!=".equals(queryParamType)) {
                        cp = "not in";
                    }
                    String useTargetFullCol = mapDynObj.getString("usetargetfullcol");
                    // A blank account object is created only to read the target field's metadata,
                    // so the text values can be converted to that field's type.
                    DynamicObject accountDynObj = BusinessDataServiceHelper
                            .newDynamicObject("ocdbd_rebateaccount");
                    DynamicProperty property = (DynamicProperty) accountDynObj.getDynamicObjectType()
                            .getProperty(useTargetFullCol);
                    String fieldValue = mapDynObj.getString("fieldformula");
                    // An empty fieldformula adds no condition for this rule.
                    if (StringUtils.isNotEmpty(fieldValue)) {
                        // Values are comma separated; "1,2" on a long-id base data field becomes
                        // [1L, 2L].
                        String[] fieldValueStrs = fieldValue.split(",");
                        List<Object> objValueList = new ArrayList<>(fieldValueStrs.length);
                        for (String str : fieldValueStrs) {
                            Object objValue = str;
                            DataType fieldDataType = DataSetDataType.getDataType(property.getPropertyType());
                            // Base data with a non-varchar id is matched on long ids; the other
                            // types are converted by data type, and anything unmatched, such as
                            // text, stays a string.
                            if ((property instanceof BasedataProp)
                                    && !(((BasedataProp) property).getRefIdProp() instanceof VarcharProp)) {
                                objValue = Convert.toLong(str);
                            } else if (DataType.BooleanType.equals(fieldDataType)) {
                                objValue = Boolean.valueOf(str);
                            } else if (DataType.IntegerType.equals(fieldDataType)) {
                                objValue = Integer.valueOf(str);
                            } else if (DataType.LongType.equals(fieldDataType)) {
                                objValue = Convert.toLong(str);
                            } else if (DataType.DoubleType.equals(fieldDataType)
                                    || DataType.BigDecimalType.equals(fieldDataType)) {
                                objValue = Convert.toBigDecimal(str);
                            } else if (DataType.DateType.equals(fieldDataType)
                                    || DataType.TimestampType.equals(fieldDataType)) {
                                objValue = Convert.toDate(str);
                            }
                            objValueList.add(objValue);
                        }
                        qFilter.and(new QFilter(useTargetFullCol, cp, objValueList));
                    }
                }
            }
        }

        // Each balance field is selected as "sourcefullcol recordfullcol", aliasing the column by
        // its record path. When two mappings share a record path, the first one wins.
        Map<String, String> srcColMap = getBalanceFieldList(valEntityColl).stream().collect(Collectors
                .toMap(obj -> obj.getString("recordfullcol"), obj -> obj.getString("sourcefullcol"), (r1, r2) -> r1));
        Set<String> selectFieldSet = new HashSet<>(30);
        for (Map.Entry<String, String> mapEntry : srcColMap.entrySet()) {
            selectFieldSet.add(mapEntry.getValue() + " " + mapEntry.getKey());
        }
        // availablebalance is always selected because createUseRecordByMap sorts groups and
        // accounts by it.
        selectFieldSet.add("availablebalance");

        String selectors = String.join(",", selectFieldSet);
        return QueryServiceHelper.query("ocdbd_rebateaccount", selectors, qFilter.toArray());
    }

    /**
     * 获取带有余额使用字段
     *
     * @param valEntityColl 返利账户字段配置
     * @return 获取带有余额使用字段
     */
    private static List<DynamicObject> getBalanceFieldList(DynamicObjectCollection valEntityColl) {
        // Per-account fields: not summed (calculatefield other than A), valmode A, and a record
        // path inside an entry; the substring "entryentity" also matches "subentryentity".
        return valEntityColl.stream().filter(o -> (!"A".equals(o.getString("calculatefield"))) && ("A".equals(o.getString("valmode"))) && (
                (o.getString("recordfullcol").contains(String.join(".", "entryentity"))
                        || o.getString("recordfullcol").contains(String.join(".", "subentryentity"))))
                && StringUtils.isNotEmpty(o.getString("sourcefullcol"))).collect(Collectors.toList());
    }

    /**
     * 获取单据头字段
     *
     * @param valEntityColl 返利账户字段配置
     * @return 单据头字段配置
     */
    private static List<DynamicObject> getBillFieldList(DynamicObjectCollection valEntityColl) {
        // The header counterpart of getBalanceFieldList: the same conditions, except that the
        // record path is outside every entry.
        return valEntityColl.stream().filter(o -> (!"A".equals(o.getString("calculatefield"))) && ("A".equals(o.getString("valmode"))) && (
                !o.getString("recordfullcol").contains(String.join(".", "entryentity")))
                && ((!o.getString("recordfullcol").contains(String.join(".", "subentryentity"))))
                && StringUtils.isNotEmpty(o.getString("sourcefullcol"))).collect(Collectors.toList());
    }

    /**
     * 获取资金记录信息合计字段
     *
     * @param valEntityColl 返利账户字段配置
     * @return 合计字段配置
     */
    private static List<DynamicObject> getAccountUseFieldList(DynamicObjectCollection valEntityColl) {
        // Fields with calculatefield A are totals, filled by summing after all rows are built.
        return valEntityColl.stream()
                .filter(o -> ("A".equals(o.getString("calculatefield"))) && StringUtils.isNotEmpty(o.getString("sourcefullcol")))
                .collect(Collectors.toList());
    }

    /**
     * 根据账户余额数据构造使用记录
     *
     * @param balanceDynObjMap 账户余额Map
     * @param valEntityColl    账户配置字段
     * @param billDynObj       业务单据
     * @return 使用记录
     */
    private static DynamicObject createUseRecordByMap(Map<String, List<DynamicObject>> balanceDynObjMap,
                                                      DynamicObjectCollection valEntityColl, DynamicObject billDynObj) {
        // Null here ends createUseRecordByBill with no record.
        if (CommonUtils.isNull(balanceDynObjMap)) {
            return null;
        }

        DynamicObject useRecordDynObj = BusinessDataServiceHelper.newDynamicObject("occba_rebateaccountuse");

        // 设置平台字段，单据头。recordfullcol为账户使用记录字段，销售单字段为sourcefullcol
        List<DynamicObject> billFieldList = getBillFieldList(valEntityColl);
        // Header values are read from the bill by sourcefullcol and written to the record path
        // recordfullcol.
        for (DynamicObject mapEntryDynObj : billFieldList) {
            String propertyName = mapEntryDynObj.getString("recordfullcol");
            setUseRecordDynObj(useRecordDynObj, billDynObj, propertyName, mapEntryDynObj.getString("sourcefullcol"));
        }

        // 添加使用记录分录
        List<DynamicObject> balanceFieldList = getBalanceFieldList(valEntityColl);

        DynamicObjectCollection entityColl = useRecordDynObj.getDynamicObjectCollection("entryentity");

        // 顺序进行填充
        int seq = 1;

        // 按可用余额合计从小到大排序
        List<Map.Entry<String, List<DynamicObject>>> balanceList = new LinkedList<>(balanceDynObjMap.entrySet());
        // Groups are ordered by their summed available balance, smallest first. Totals of 50+30=80
        // and 100 put the 80 group at entry seq 1.
        balanceList.sort((o1, o2) -> o1.getValue().stream().map(dynObj -> dynObj.getBigDecimal("availablebalance"))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .compareTo(o2.getValue().stream().map(dynObj -> dynObj.getBigDecimal("availablebalance"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add)));
        for (Map.Entry<String, List<DynamicObject>> mapEntry : balanceList) {
            List<DynamicObject> list = mapEntry.getValue();
            // Within a group the accounts are also sorted ascending, so list.get(0) is the account
            // with the smallest balance.
            list.sort(Comparator.comparing(o -> o.getBigDecimal("availablebalance")));

            DynamicObject useEntryDynObj = entityColl.addNew();
            // Entry fields are copied from the smallest-balance account, using recordfullcol for
            // both sides because it is the query alias. The same values go to the header too, so a
            // scalar header field ends up holding the last group's value.
            for (DynamicObject mapEntryDynObj : balanceFieldList) {
                String propertyName = mapEntryDynObj.getString("recordfullcol");
                DynamicObject srcDataDynObj = list.get(0);
                setUseRecordDynObj(useRecordDynObj, srcDataDynObj, propertyName, propertyName);
                setUseRecordDynObj(useEntryDynObj, srcDataDynObj, propertyName, propertyName);
            }
            // Seq follows the sorted order and is what getBillFieldValue later uses to find this
            // entry again.
            useEntryDynObj.set("seq", seq++);

            DynamicObjectCollection subEntityColl = useEntryDynObj.getDynamicObjectCollection("subentryentity");
            int subSeq = 1;
            // One sub row per account in the group, numbered from 1 in ascending balance order.
            for (DynamicObject detailDynObj : list) {
                DynamicObject subEntryDynObj = subEntityColl.addNew();
                for (DynamicObject mapEntryDynObj : balanceFieldList) {
                    String propertyName = mapEntryDynObj.getString("recordfullcol");
                    setUseRecordDynObj(subEntryDynObj, detailDynObj, propertyName, propertyName);
                }
                subEntryDynObj.set("seq", subSeq++);
            }
        }

        // 设置使用金额分录头
        List<DynamicObject> accountUseFieldList = getAccountUseFieldList(valEntityColl);
        // Runs after every entry and sub row exists, because the totals are read back from the
        // record just built.
        for (DynamicObject useEntryDynObj : entityColl) {
            for (DynamicObject mapEntryDynObj : accountUseFieldList) {
                String propertyName = mapEntryDynObj.getString("recordfullcol");
                // 将账户信息字段的合计放到资金使用记录表
                if (propertyName.contains(String.join(".", "entryentity"))) {
                    // The entry's own seq limits the read to this entry, and sub seq 0 takes all
                    // of its sub rows. For example, "entryentity.subentryentity.availablebalance"
                    // over sub rows 40 and 60 gives 100, set on the target path's second segment.
                    List<Object> valueList = getBillFieldValue(useRecordDynObj, mapEntryDynObj.getString("sourcefullcol"),
                            useEntryDynObj.getInt("seq"), 0);
                    BigDecimal sumValue = valueList.stream().map(o -> BigDecimalUtil.toBigDecimal(o))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    String[] fieldKeys = propertyName.split("\\.");
                    useEntryDynObj.set(fieldKeys[1], sumValue);
                }
            }
        }

        // 填充数据后加载基础资料信息
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{useRecordDynObj}, useRecordDynObj.getDynamicObjectType());

        // The bill's type name is its form id, which decides whether the sales order percentage
        // rules apply.
        String formId = billDynObj.getDynamicObjectType().getName();
        if ("ocbsoc_saleorder".equals(formId) || "ocbsoc_xsaleorder".equals(formId) || "ocbsoc_debitorder".equals(formId)) {
            setUsePercentBySaleOrder(billDynObj, useRecordDynObj);
        }

        return useRecordDynObj;
    }

    /**
     * 将销售订单账户使用的字段比例带出
     * 根据使用账户设置政策内使用比例和可使用政策内额度金额
     */
    private static void setUsePercentBySaleOrder(DynamicObject billDynObj, DynamicObject useRecordDynObj) {
        // Money rules come from the bill and the new record; the parameter combines the settlement
        // org, order channel and order date of the bill with the record's order amount.
        Map<String, OcdbdMoneyRuleResult> resultMap = SaleOrderBusinessHelper.getMoneyRuleResultMapBySaleOrder(new DynamicObject[]{
                billDynObj}, useRecordDynObj, false);
        BigDecimal orderAmount = DynamicObjectUtils.getBigDecimal(useRecordDynObj, "orderamount");
        OcdbdMoneyRuleParam ruleParam = new OcdbdMoneyRuleParam(
                DynamicObjectUtils.getPkValue(billDynObj, "settleorgid"), DynamicObjectUtils.getPkValue(billDynObj,
                "orderchannelid"), billDynObj.getDate("orderdate"), 0L, orderAmount);
        OcdbdMoneyRuleResult ruleResult = SaleOrderBusinessHelper.getMoneyRuleResultByParam(resultMap, ruleParam);
        BigDecimal usePercent = ruleResult.getAmountRate();
        // If the order amount is below the rule's amount, no in-policy percentage applies.
        if (useRecordDynObj.getBigDecimal("orderamount").compareTo(ruleResult.getAmount()) < 0) {
            usePercent = BigDecimal.ZERO;
        }
        useRecordDynObj.set("usepercent", usePercent);
        // Amounts are rounded to 2 places unless the record's currency gives its own precision.
        int amountPrecision = 2;
        if (useRecordDynObj.getDynamicObject("currency") != null) {
            amountPrecision = DynamicObjectUtils.getInt(useRecordDynObj.getDynamicObject("currency"), "amtprecision");
        }
        // The available amount is orderamount × usePercent / 100, rounded half up: 1000 at 15%
        // with precision 2 gives 150.00. Dividing by 100 always terminates, so divide needs no
        // scale.
        BigDecimal availableAmount = useRecordDynObj.getBigDecimal("orderamount").multiply(
                usePercent.divide(BigDecimalConstants.ONEHUNDRED)).setScale(amountPrecision, RoundingMode.HALF_UP);
        // 设置政策内可使用额度金额
        useRecordDynObj.set("availableamount", availableAmount);
    }

    /**
     * 设置使用记录对象
     *
     * @param useRecordDynObj 使用记录对象
     * @param balanceDynObj  账户余额
     * @param propertyName   使用记录的字段
     * @param rowFieldName   行字段名称，包含业务单据字段或使用信息字段
     */
    private static void setUseRecordDynObj(DynamicObject useRecordDynObj, DynamicObject balanceDynObj, String propertyName,
                                           String rowFieldName) {
        // The value is read from the source by rowFieldName, while propertyName only picks the
        // target; leading segments are dropped the same way as in setUseEntityDynObj.
        String[] fieldKeys = propertyName.split("\\.");
        if (fieldKeys.length == 1) {
            DynamicProperty property = (DynamicProperty) useRecordDynObj.getDynamicObjectType().getProperty(propertyName);
            if (property != null) {
                if (property instanceof BasedataProp) {
                    useRecordDynObj.set(propertyName + "_id", balanceDynObj.get(rowFieldName));
                } else if (property instanceof MulBasedataProp) {
                    // A bill field gives its rows' ids, an account query row its single value.
                    Object value = balanceDynObj.get(rowFieldName);
                    // A single id becomes a one-element list, so both shapes add one row per id.
                    List<Object> list = value instanceof DynamicObjectCollection
                            ? DynamicObjectUtils.getBaseDataIds((DynamicObjectCollection) value) : Collections.singletonList(value);
                    DynamicObjectCollection dynColl = useRecordDynObj.getDynamicObjectCollection(propertyName);
                    for (Object pkValue : list) {
                        DynamicObject dataDynObj = dynColl.addNew();
                        dataDynObj.set("fbasedataid_id", pkValue);
                    }
                } else {
                    useRecordDynObj.set(propertyName, balanceDynObj.get(rowFieldName));
                }
            }
        } else if (fieldKeys.length == 2) {
            // 去掉第一段后按剩余字段设置
            setUseRecordDynObj(useRecordDynObj, balanceDynObj, fieldKeys[1], rowFieldName);
        } else if (fieldKeys.length == 3) {
            setUseRecordDynObj(useRecordDynObj, balanceDynObj, String.join(".", fieldKeys[1], fieldKeys[2]), rowFieldName);
        }
    }

    /**
     * 根据fieldKey获取单据对应的值
     * 如果是基础资料字段，返回基础资料的id。
     * 如果是分录字段，返回多个值的列表
     * 如单据是基础资料字段时，取值base.name
     * 如果是分录字段时，取值需要通过分录序号取值，取值entryentity.taxrate等
     *
     * @param billDynObj 单据信息
     * @param fieldKey   字段名称
     * @param rowSeq     分录字段的行序号
     * @param subRowSeq  子分录字段的行序号
     * @return 取值为字段对应的值列表
     */
    private static List<Object> getBillFieldValue(DynamicObject billDynObj, String fieldKey, int rowSeq, int subRowSeq) {
        // Row seq 0 means every row; a positive seq keeps only the row with that seq. Paths of up
        // to four segments are handled, and a longer path returns an empty list.
        List<Object> valueList = new ArrayList<>(10);
        String[] fieldKeys = fieldKey.split("\\.");
        if (fieldKeys.length == 1) {
            DynamicProperty property = (DynamicProperty) billDynObj.getDynamicObjectType().getProperty(fieldKey);
            if (property != null) {
                if (property instanceof BasedataProp) {
                    // The primary key is read as a string or a number to match the type of the
                    // base data's id property.
                    if (((BasedataProp) property).getRefIdProp() instanceof VarcharProp) {
                        addListValue(valueList, DynamicObjectUtils.getStrPkValue(billDynObj, fieldKey));
                    } else {
                        addListValue(valueList, DynamicObjectUtils.getPkValue(billDynObj, fieldKey));
                    }
                } else if (property instanceof MulBasedataProp) {
                    addListCollValue(valueList, DynamicObjectUtils.getBaseDataIds(billDynObj.getDynamicObjectCollection(fieldKey)));
                } else {
                    // 按字符串取值
                    if (DataType.StringType.equals(DataSetDataType.getDataType(property.getPropertyType()))) {
                        addListValue(valueList, DynamicObjectUtils.getString(billDynObj, fieldKey));
                    } else {
                        addListValue(valueList, billDynObj.get(fieldKey));
                    }
                }
            }
        } else if (billDynObj != null) {
            DataEntityPropertyCollection properties = billDynObj.getDynamicObjectType().getProperties();
            // 如果配置的是单据分录字段或单据基础资料字段，需要通过行序号获取
            // 分录字段或子分录字段，需要在行序号一致的时候获取
            if (fieldKeys.length == 2) {
                for (IDataEntityProperty property : properties) {
                    if (!property.getName().equals(fieldKeys[0])) {
                        continue;
                    }
                    // For "customer.x" the referenced object and the second segment are handed to
                    // getPkValue.
                    if (property instanceof BasedataProp) {
                        addListValue(valueList, DynamicObjectUtils.getPkValue(billDynObj.getDynamicObject(fieldKeys[0]), fieldKeys[1]));
                    } else if (property instanceof EntryProp) {
                        // Each matching entry row is read with the remaining segment; subRowSeq
                        // then becomes the row filter for that entry row's own entries.
                        DynamicObjectCollection entryDynColl = DynamicObjectUtils.getDynamicObjectCollection(billDynObj, fieldKeys[0]);
                        for (DynamicObject entryDynObj : entryDynColl) {
                            if ((rowSeq == 0) || ((rowSeq > 0) && (entryDynObj.getInt("seq") == rowSeq))) {
                                addListCollValue(valueList, getBillFieldValue(entryDynObj, fieldKeys[1], subRowSeq, 0));
                            }
                        }
                    } else {
                        // 按字符串取值
                        if (DataType.StringType.equals(DataSetDataType.getDataType(property.getPropertyType()))) {
                            // A plain string property with a two-segment path is read through
                            // getString with the whole dotted key.
                            addListValue(valueList, DynamicObjectUtils.getString(billDynObj, fieldKey));
                        }
                    }
                }
            } else if (fieldKeys.length == 3) {
                for (IDataEntityProperty property : properties) {
                    if (!property.getName().equals(fieldKeys[0])) {
                        continue;
                    }
                    // A base data head descends into the referenced object with the remaining two
                    // segments, keeping both row filters.
                    if (property instanceof BasedataProp) {
                        addListCollValue(valueList, getBillFieldValue(billDynObj.getDynamicObject(fieldKeys[0]),
                                String.join(".", fieldKeys[1], fieldKeys[2]), rowSeq, subRowSeq));
                    } else if (property instanceof EntryProp) {
                        // For "entryentity.subentryentity.x" with seqs 2 and 3, entry row 2 is
                        // read with "subentryentity.x" and row filter 3.
                        DynamicObjectCollection entryDynColl = DynamicObjectUtils.getDynamicObjectCollection(billDynObj, fieldKeys[0]);
                        for (DynamicObject entryDynObj : entryDynColl) {
                            if ((rowSeq == 0) || ((rowSeq > 0) && (entryDynObj.getInt("seq") == rowSeq))) {
                                addListCollValue(valueList, getBillFieldValue(entryDynObj,
                                        String.join(".", fieldKeys[1], fieldKeys[2]), subRowSeq, 0));
                            }
                        }
                    }
                }
            } else if (fieldKeys.length == 4) {
                for (IDataEntityProperty property : properties) {
                    if (!property.getName().equals(fieldKeys[0])) {
                        continue;
                    }
                    // Here the recursion passes 0 as the sub row seq, so below the referenced
                    // object every sub row is read.
                    if (property instanceof BasedataProp) {
                        addListCollValue(valueList, getBillFieldValue(billDynObj.getDynamicObject(fieldKeys[0]),
                                String.join(".", fieldKeys[1], fieldKeys[2], fieldKeys[3]), rowSeq, 0));
                    } else if (property instanceof EntryProp) {
                        DynamicObjectCollection entryDynColl = DynamicObjectUtils.getDynamicObjectCollection(billDynObj, fieldKeys[0]);
                        for (DynamicObject entryDynObj : entryDynColl) {
                            if ((rowSeq == 0) || ((rowSeq > 0) && (entryDynObj.getInt("seq") == rowSeq))) {
                                addListCollValue(valueList, getBillFieldValue(entryDynObj,
                                        String.join(".", fieldKeys[1], fieldKeys[2], fieldKeys[3]), subRowSeq, 0));
                            }
                        }
                    }
                }
            }
        }
        return valueList;
    }

    /**
     * 添加单个值到列表
     *
     * @param valueList 值列表
     * @param value     值
     */
    private static void addListValue(List<Object> valueList, Object value) {
        // Null or empty values and duplicates are skipped, so equal values read from one object
        // appear once.
        if (!CommonUtils.isNull(value) && !valueList.contains(value)) {
            valueList.add(value);
        }
    }

    /**
     * 添加多个值到列表
     *
     * @param valueList 值列表
     * @param value     多个值列表
     */
    private static void addListCollValue(List<Object> valueList, List<Object> value) {
        // Lists returned by separate reads are appended without removing duplicates, so equal
        // amounts from two sub rows both count when summed.
        if (!CommonUtils.isNull(value)) {
            valueList.addAll(value);
        }
    }
}
