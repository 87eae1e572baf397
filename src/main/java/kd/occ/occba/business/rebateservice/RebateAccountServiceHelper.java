/*
 * Moves the balances of rebate accounts (ocdbd_rebateaccount) when bills run operations, following
 * balance update rules (ocdbd_balupdaterule). Each rule names a source entity, the operations that
 * update or roll back, and the column mappings for dimensions, amounts and flow records.
 * balanceUpdate hands the bills to update, which cuts them into batches of three. For each batch
 * it loads the matching rules and the open flow records and reads each bill's mapped columns into
 * row maps. Then, per bill and rule, it locks the dimension values and either writes new balances
 * and flow records or reverses earlier ones, each bill inside its own requiresNew transaction. A
 * non-empty params map takes a separate replay path through updateRollbackEx, and results return
 * as maps keyed success, billno, message and messagetype.
 */
package kd.occ.occba.business.rebateservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.codec.DataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * Description: 资金池余额更新接口
 */
public class RebateAccountServiceHelper {

    private static final Log logger = LogFactory.getLog(RebateAccountServiceHelper.class);

    /**
     * 余额变动
     *
     * @param bills             单据
     * @param operationKey      操作
     * @param params            参数：流水传递
     * @return 返回消息
     */
    public static List<Map<String, Object>> balanceUpdate(DynamicObject[] bills, String operationKey,
                                                          Map<String, Object> params) {
        List<Map<String, Object>> results = new ArrayList<>(0);
        Map<String, Object> result = new HashMap<>(0);
        // Null or empty input short-circuits with one map holding only success false and
        // messagetype fail; no billno is set, since there is no bill to name.
        if (bills == null || bills.length == 0) {
            result.put("success", Boolean.FALSE);
            result.put("messagetype", "fail");
            results.add(result);
            return results;
        }
        result.put("success", Boolean.TRUE);
        result.put("messagetype", "success");
        result.put("billno", bills[0].getString("billno"));
        results.add(result);
        List<Long> billIds = new ArrayList<>(0);
        for (DynamicObject entity : bills) {
            billIds.add(entity.getLong("id"));
        }
        // The ids are logged once for the whole call; update then does the batching, locking and
        // per-bill transactions, and its list of result maps is what the caller receives.
        logger.info("资金池余额更新接口:单据Id:" + StringUtils.join(billIds.toArray(), ","));
        //开始更新加锁
        results = update(bills, operationKey, params);
        return results;
    }

    /**
     * 发生并发锁时，需要向结果集里加入提示信息，并在上游判定结果集，发生并发锁需要向上游提示
     */
    private static Map<String, Object> tryLock(String entityKey, String operateKey, DynamicObject balUpdateRule,
                                               List<Map<String, Object>> dataList, Lock lock, List<Map<String, Object>> resultList) {

        // Runs once per bill and rule, over the row maps getDataList produced for that pair. Each
        // row's lock key joins its dimension columns, so rows that hit the same account dimensions
        // share one key. It returns null when every key was locked, with all rows copied into
        // resultList, or a failure map at the first key the lock refuses; rows already copied stay
        // in resultList, which is why the caller clears it.
        Map<String, Object> checkResult = null;
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        DynamicObjectCollection dimColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
        DynamicObjectCollection updateColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        List<String> localKeys = new ArrayList<>(0);
        // Both strings below are rebuilt per row; only the dimension string becomes the lock key,
        // while the update string goes only into the log.
        for (Map<String, Object> dataRow : dataList) {
            String billNo = CommonUtils.convertObjectToString(dataRow.get("billno"));
            StringBuilder dimensionValue = new StringBuilder();
            for (DynamicObject dimension : dimColl) {
                String dimBillCol = DynamicObjectUtils.getString(dimension, "dimbillcol");
                String dimValType = DynamicObjectUtils.getString(dimension, "dimvaltype");
                // Dimension entries with value type 0, and columns missing from the row, add
                // nothing to the key. Because the loop follows the rule's entry order, the same
                // rule yields the same key for the same values.
                if (StringUtils.equals(dimValType, "0")) {
                    continue;
                }
                if (!dataRow.containsKey(dimBillCol)) {
                    continue;
                }
                // Example: dimension columns customer and org with a row holding customer 101 and
                // org 7 give the key customer:101;org:7;. A row lacking both columns gives an
                // empty key, which is still passed to the lock.
                dimensionValue.append(dimBillCol).append(":").append(dataRow.get(dimBillCol)).append(";");
            }
            StringBuilder updateValue = new StringBuilder();
            for (DynamicObject updateItem : updateColl) {
                String updateBalCol = DynamicObjectUtils.getString(updateItem, "updatebalcol");
                String updateValType = DynamicObjectUtils.getString(updateItem, "updatevaltype");
                if (StringUtils.equals(updateValType, "0")) {
                    continue;
                }
                if (!dataRow.containsKey(updateBalCol)) {
                    continue;
                }
                updateValue.append(updateBalCol).append(":").append(dataRow.get(updateBalCol)).append(";");
            }
            // Keys are compared as plain strings, so two rows differing only in a non-dimension
            // column map to one key and one lock attempt.
            String lockKey = dimensionValue.toString();
            // localKeys remembers keys already taken in this call, so a bill with several entry
            // rows on the same account locks once; the keys are not released here but when the
            // outer update closes the shared lock.
            if (!localKeys.contains(lockKey)) {
                // A refused key stops the method at once and reports this bill, leaving its later
                // rows unprocessed.
                if (!lock.tryLock(lockKey)) {
                    checkResult = new HashMap<>(0);
                    checkResult.put("success", false);
                    checkResult.put("billno", billNo);
                    String messageTemplate = ResManager
                            .loadKDString("单据对应的资金池余额存在并发锁（%1$s），请稍后再试。", "RebateAccountServiceHelper_0", "occ-occba-business", new Object[0]);
                    // The message template carries the refused key, e.g. customer:101;org:7;, so
                    // the user sees which dimension combination is busy.
                    checkResult.put("message", String.format(messageTemplate, lockKey));
                    logger.info("资金池余额更新接口:BalanceService.tryLock获取锁失败: {}", messageTemplate);
                    logger.info("资金池余额更新接口:BalanceService.tryLock存在并发锁，排除此单更新资金池操作--单据类型：{} , 单据编号 ：{} ", entityKey, billNo);
                    return checkResult;
                } else {
                    logger.info("资金池余额更新接口:BalanceService.tryLock不存在并发锁，单据信息如下：");
                    logger.info("资金池余额更新接口:单据类型：{} ，单据编号：{} ，操作：{} ，更新方向：{} ，本次资金池更新数据：{} ", entityKey, billNo, operateKey, updateType,
                            updateValue.toString());
                    logger.info("资金池余额更新接口:BalanceService.tryLock构造lockkey用于判断是否存在并发锁，lockkey(billno:dimensionvalue) ： {}:{}", billNo, lockKey);
                }
                localKeys.add(lockKey);
            }
            // Every row reaches resultList, including rows whose key was already taken earlier in
            // the loop.
            resultList.add(dataRow);
        }
        return checkResult;
    }

    /**
     * 更新操作
     *
     * @param bills             单据
     * @param operateKey        操作标识
     * @param params            参数
     * @return 返回操作结果
     */
    private static List<Map<String, Object>> update(DynamicObject[] bills, String operateKey, Map<String, Object> params) {
        // Drives one whole call: it either replays a rollback from params or cuts the bills into
        // batches of three and hands each batch to the per-batch update. All batches share one
        // Lock, so keys taken for an earlier batch stay held until the finally block closes it,
        // and results gathers the maps of every batch in order.
        long beginUpdateTime = System.currentTimeMillis();
        List<Map<String, Object>> results = new ArrayList<>(0);
        logger.info("资金池余额更新接口:update begin:" + beginUpdateTime);
        // Empty input returns an empty list without touching the lock.
        if (bills == null || bills.length == 0) {
            return results;
        }
        // The entity name of the first bill stands for every bill: the rules, flow records and
        // source-bill queries below all use this one key.
        String entityKey = bills[0].getDataEntityType().getName();
        // One Lock instance serves all batches of this call; its close in the finally block runs
        // even when a batch throws.
        Lock lock = new Lock();

        try {

            //处理反写更新--流水记录带的回滚明细
            if (params != null && !params.isEmpty()) {
                updateRollbackEx(params);
                return results;
            }

            // billIds and billDatas are filled and cleared together, one batch at a time.
            Set<Long> billIds = new HashSet<>(0);
            Set<DynamicObject> billDatas = new HashSet<>(0);
            //按批次更新单据数据
            for (DynamicObject bill : bills) {
                billDatas.add(bill);
                billIds.add(DynamicObjectUtils.getPkValue(bill));
                // A batch is flushed when it reaches three ids. Example: seven bills give batches
                // of three, three and then one, the last sent by the check after the loop.
                if (billIds.size() == 3) {
                    logger.info("资金池余额更新接口: update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                    update(entityKey, operateKey, billIds, billDatas, lock, results);
                    billIds.clear();
                    billDatas.clear();
                }
            }
            // Flushes the remainder; when the count is an exact multiple of three the sets are
            // already empty and nothing more runs.
            if ((billIds.size() > 0) && (billDatas.size() > 0)) {
                logger.info("资金池余额更新接口: update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                update(entityKey, operateKey, billIds, billDatas, lock, results);
            }
        } finally {
            // Closing the lock here, after all batches, is what ends every key taken by tryLock
            // during the call.
            lock.close();
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口: update-- end 耗时 ： {} ms。", closeUpdateTime - beginUpdateTime);
        }
        return results;
    }

    /**
     * Handles one batch of at most three bills. It loads the rules for the entity and operation,
     * the open flow records of the batch and the mapped source rows; then, per bill, it opens a
     * new transaction and walks the rules in priority order, locking and then updating or rolling
     * back. A failing rule stops that bill, while other bills keep going. An exception thrown
     * outside the per-bill handling fails every bill still without a result.
     */
    private static void update(String entityKey, String operateKey, Set<Long> billIds, Set<DynamicObject> billDatas, Lock lock,
                               List<Map<String, Object>> results) {

        try {

            long currentUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口:获取资金池余额更新规则 begin：{}", currentUpdateTime);
            // Only rules in status BillStatus.C that are enabled and whose update or rollback
            // operation list contains this operation come back, sorted by priority, so a lower
            // priority value runs first for each bill.
            List<DynamicObject> balUpdateRuleColl = getBalUpdateRule(entityKey, operateKey);
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口:获取资金池余额更新规则 end：{} 耗时：{} ms", closeUpdateTime, closeUpdateTime - currentUpdateTime);

            currentUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口:获取更新资金池流水 begin：{}", currentUpdateTime);
            //获取资金池流水记录
            DynamicObjectCollection flowRecordColl = getFlowRecordData(billIds, "", entityKey, 0);
            closeUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口:获取更新资金池流水 end：{} 耗时：{} ms", closeUpdateTime, closeUpdateTime - currentUpdateTime);

            // 规则的字段映射配置 <rule id,<hasdimfield,<bal,bill>>>
            Map<Long, Map<String, Map<String, String>>> hasFieldMap = new HashMap<>(0);

            currentUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口:按照余额更新规则获取源单数据 begin：{}", currentUpdateTime);
            //按照余额更新规则，获取源单数据
            List<Map<String, Object>> resultList = getDataList(billIds, billDatas.toArray(new DynamicObject[0]),
                    entityKey, balUpdateRuleColl, flowRecordColl, operateKey, hasFieldMap, results);
            closeUpdateTime = System.currentTimeMillis();
            logger.info("资金池余额更新接口:按照余额更新规则获取源单数据 end：{} 耗时：{} ms", closeUpdateTime, closeUpdateTime - currentUpdateTime);

            // No mapped rows means no rule applies to these bills, so nothing is locked and no
            // transaction opens; errors already recorded by getDataList stay in results.
            if (resultList.size() == 0) {
                return;
            }

            //查找操作数据
            String operateName = getOperationItem(entityKey, operateKey);

            // Bills run in their own transactions, so one bill's failure does not undo another's
            // committed changes.
            for (DynamicObject bill : billDatas) {

                long billId = DynamicObjectUtils.getPkValue(bill);
                String billNo = DynamicObjectUtils.getString(bill, "billno");
                logger.info(String.format("资金池余额更新接口:单据编码：%s,单据ID:%d", billNo, billId));

                //requres_new:隔离事务，避免相互影响
                try (TXHandle handle = TX.requiresNew()) {

                    // Rules come in priority order, so within one bill a higher-priority rule's
                    // balance writes happen before the next rule reads the accounts.
                    for (DynamicObject balUpdateRule : balUpdateRuleColl) {

                        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                        String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                        // The operation lists are comma separated; split drops trailing empty
                        // parts, and a leading comma leaves an empty first element, which never
                        // equals a real operation key.
                        List<String> updateOps = Arrays.asList(updateOpVal.split(","));
                        String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                        List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));

                        // Selects this bill's rows for this rule; both ids are converted to long
                        // so row values of either type compare.
                        List<Map<String, Object>> dataList = resultList.stream()
                                .filter(x -> CommonUtils.stringToLong(x.get("id")) == billId
                                        && CommonUtils.stringToLong(x.get("balupdateruleid")) == balUpdateRuleId)
                                .collect(Collectors.toList());
                        if (dataList.size() == 0) {
                            continue;
                        }

                        // Fresh per rule so the rows cleared on a lock failure never reach the
                        // next rule.
                        List<Map<String, Object>> dataResultList = new ArrayList<>(0);
                        currentUpdateTime = System.currentTimeMillis();
                        logger.info(String.format("资金池余额更新接口:%s update---tryLock begin : %s(%s)", billNo,
                                currentUpdateTime, new Date(currentUpdateTime)));
                        // tryLock fills dataResultList with the rows to update; only its return
                        // value tells whether any key was refused.
                        Map<String, Object> checkResult = tryLock(entityKey, operateKey, balUpdateRule, dataList, lock,
                                dataResultList);
                        logger.info(String.format("资金池余额更新接口:%s update---tryLock end : %s", billNo, System.currentTimeMillis()));
                        // A refused lock is reported through its own failure map, which carries
                        // the bill number so the outer catch will not add a second entry.
                        if (checkResult != null) {
                            results.add(checkResult);
                            dataResultList.clear();
                            // The bill failed: what its earlier rules wrote is undone with it.
                            handle.markRollback();
                            break;
                        }

                        if (dataResultList.size() == 0) {
                            continue;
                        }

                        //如果单据是删除操作，则寻找存在的流水进行回滚
                        if (StringUtils.equals(operateKey, "delete") && rollbackOps.contains("delete")) {
                            // On delete with a rule whose rollback list contains delete, the
                            // bill's status-A records under this rule are reversed instead of
                            // writing new balances; dataResultList is not used on this path beyond
                            // the lock.
                            logger.info("资金池余额更新接口:进入删除回滚操作");
                            boolean isSuccess = deleteRollback(handle,
                                    entityKey, operateKey, operateName, billId, billNo, balUpdateRule, results);
                            logger.info("资金池余额更新接口:删除回滚操作完成");
                            if (!isSuccess) {
                                // A failed rule ends this bill: deleteRollback marked its
                                // transaction for rollback, and the next bill is processed.
                                break;
                            }
                            continue;
                        }

                        // An operation can appear in both lists; updateRebateAccount then reverses
                        // the earlier records first and writes new balances after.
                        boolean isUpdateOp = updateOps.contains(operateKey);
                        boolean isRollbackOp = rollbackOps.contains(operateKey);
                        if (isUpdateOp || isRollbackOp) {
                            // Only records this bill wrote under this rule through an update
                            // operation are candidates for reversal; records of other rules or of
                            // rollback operations are left alone.
                            List<DynamicObject> flowRecords = flowRecordColl.stream()
                                    .filter(x -> DynamicObjectUtils.getLong(x, "sourcebillid") == billId
                                            && updateOps.contains(DynamicObjectUtils.getString(x, "operation"))
                                            && DynamicObjectUtils.getString(x, "billentity").equals(entityKey)
                                            && DynamicObjectUtils.getLong(x, "balupdaterule") == balUpdateRuleId)
                                    .collect(Collectors.toList());
                            boolean isSuccess = updateRebateAccount(handle, entityKey, billId, billNo, dataResultList, flowRecords, hasFieldMap,
                                    operateKey, operateName, balUpdateRule, isUpdateOp, isRollbackOp, results);
                            if (!isSuccess) {
                                // Same as the delete path: a failure ends this bill, whose
                                // transaction was already marked for rollback.
                                break;
                            }
                        }
                    }
                    // Every failing path marks rollback before it breaks, so this commits only a
                    // bill whose rules all succeeded.
                    handle.commit();
                }
            }
        } catch (Exception ex) {
            // Each bill of the batch that has no result yet gets a failure entry.
            logger.info("资金池余额更新接口:更新异常,异常消息：{}", ex.getMessage());
            for (DynamicObject bill : billDatas) {
                String billNo = DynamicObjectUtils.getString(bill, "billno");
                // A bill counts as answered when any map carries its number, so a bill whose
                // earlier rule succeeded gets no failure entry here even if the exception came
                // later.
                if (results.stream().noneMatch(x -> billNo.equals(x.get("billno")))) {
                    Map<String, Object> result = new HashMap<>(0);
                    result.put("success", false);
                    result.put("billno", billNo);
                    result.put("message", ex.getMessage());
                    result.put("messagetype", "fail");
                    results.add(result);
                }
            }
        }
    }

    /**
     * Applies one rule to one bill inside the caller's transaction: it first reverses earlier flow
     * records when the operation is a rollback, or an update on a rule with automatic re-operation
     * rollback, and then, for update operations, writes the new balances and flow records. It
     * returns false on failure and true otherwise; every map produced along the way is appended to
     * results.
     */
    private static boolean updateRebateAccount(TXHandle handle, String entityKey, Long billId, String billNo, List<Map<String, Object>> dataResultList, List<DynamicObject> flowRecords, Map<Long, Map<String, Map<String, String>>> hasFieldMap, String operateKey, String operateName, DynamicObject balUpdateRule, boolean isUpdateOp, boolean isRollbackOp, List<Map<String, Object>> results) {
        try {

            //获取规则字段信息
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            // The column maps come from getDataList; all three of dimension, update and flow must
            // be non-empty, or the rule fails for this bill without adding a result map.
            Map<String, Map<String, String>> hasFields = hasFieldMap.get(balUpdateRuleId);
            if (hasFields == null || hasFields.isEmpty()) {
                logger.info(String.format("资金池余额更新接口:%s 获取字段配置失败", billNo));
                return false;
            }

            Map<String, String> hasDimFieldMap = hasFields.getOrDefault("hasdimfield", new HashMap<>(0));
            if (hasDimFieldMap.size() == 0) {
                logger.info(String.format("资金池余额更新接口:%s hasdimfield" + "获取维度字段配置失败", billNo));
                return false;
            }

            Map<String, String> hasUpdateFieldMap = hasFields.getOrDefault("hasupdatefield", new HashMap<>(0));
            if (hasUpdateFieldMap.size() == 0) {
                logger.info(String.format("资金池余额更新接口:%s hasupdatefield" + "获取更新数据字段配置失败", billNo));
                return false;
            }

            Map<String, String> hasFlowFieldMap = hasFields.getOrDefault("hasflowfield", new HashMap<>(0));
            if (hasFlowFieldMap.size() == 0) {
                logger.info(String.format("资金池余额更新接口:%s hasflowfield" + "获取流水字段配置失败", billNo));
                return false;
            }

            //先查询回滚数据（如果有）
            boolean autoReOpRollback = DynamicObjectUtils.getBoolean(balUpdateRule, "autoreoprollback");
            // Reversal needs matching flow records and either a rollback operation or an update on
            // a rule with autoreoprollback set. Example: a bill saved twice under an auto-rollback
            // rule first reverses the amounts recorded at the first save, then records the new
            // ones.
            if ((flowRecords != null) && (flowRecords.size() > 0)
                    && (isRollbackOp || (isUpdateOp && autoReOpRollback))) {
                //有流水数据且为回滚操作（或更新时自动回滚）时，先回滚账户金额并新增回滚流水
                Object[] flowRecordIds = flowRecords.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct()
                        .toArray();
                // Type 1 marks a reversal made by a repeated update and type 2 a plain rollback;
                // only type 2 makes saveRollbackRebateAccount skip update columns whose isrollback
                // flag is off.
                String updateType = (isUpdateOp && autoReOpRollback) ? "1" : "2";
                List<Map<String, Object>> checkResults = rollbackRebateAccount(entityKey, billId, billNo, balUpdateRule,
                        flowRecordIds, isUpdateOp, updateType, operateKey, operateName);
                results.addAll(checkResults);
                //更新失败异常，需回滚
                if (checkResults.size() == 0 || checkResults.stream().anyMatch(x -> !(Boolean) x.get("success"))) {
                    // An empty result list counts as failure, as does any map with success false.
                    handle.markRollback();
                    return false;
                }
            }

            //执行的是更新操作的时候才需要更新，回滚操作不处理
            if (!isUpdateOp) {
                // A pure rollback operation stops after the reversal; new balances are only
                // written for update operations.
                return true;
            }

            //保存数据/更新账户/新增流水/反写返利结算单：保存账户/账户金额监控/新增流水A/反写返利计算单
            List<Map<String, Object>> checkResults = saveRebateAccount(billId, entityKey, balUpdateRule, dataResultList,
                    hasDimFieldMap, hasUpdateFieldMap, hasFlowFieldMap, operateKey, operateName);
            // saveRebateAccount returns one success map per flow record saved, plus a failure map
            // from the negative-balance check when it fires.
            results.addAll(checkResults);
            //更新失败异常，需回滚
            if (checkResults.size() == 0 || checkResults.stream().anyMatch(x -> !(Boolean) x.get("success"))) {
                handle.markRollback();
                return false;
            }

        } catch (Exception ex) {
            // Any exception becomes one failure map for this bill and marks its transaction for
            // rollback.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.error(String.format("资金池余额更新接口:%s update---updateRebateAccount catch error :%s", billNo, ex.getMessage()));
            /* 手动设置当前事务标记为回滚*/
            handle.markRollback();
            return false;
        }
        return true;
    }

    /**
     * 需要反写更新两边账户--账户、流水--->恢复数据B
     *
     * @param params          params.get("i_flowrecordids") 来源流水
     *                        params.get("i_rollbackflowrecordids") 新增的回滚流水
     */
    private static void updateRollbackEx(Map<String, Object> params) {

        // Replays a rollback handed in by the caller: the ids under i_flowrecordids are the source
        // records and those under i_rollbackflowrecordids the rollback records. In a new
        // transaction it reverses the amounts of all loaded records, deletes the source records
        // and saves the rollback records with status A; a failed reversal marks the transaction
        // for rollback and stops.
        Set<Long> flowRecordIdSet = new HashSet<>(0);
        Set<Long> rollbackFlowRecordIdSet = new HashSet<>(0);
        if (params.containsKey("i_flowrecordids")) {
            // The values must be sets of Long; another collection type fails this cast with a
            // ClassCastException.
            Set<Long> flowRecordIds = (Set<Long>) params.get("i_flowrecordids");
            flowRecordIdSet.addAll(flowRecordIds);
        }

        if (params.containsKey("i_rollbackflowrecordids")) {
            Set<Long> rollbackFlowRecordIds = (Set<Long>) params.get("i_rollbackflowrecordids");
            rollbackFlowRecordIdSet.addAll(rollbackFlowRecordIds);
        }

        // The union is loaded in one call, so an id present in both sets is loaded once.
        Set<Long> allFlowRecordId = new HashSet<>(0);
        allFlowRecordId.addAll(flowRecordIdSet);
        allFlowRecordId.addAll(rollbackFlowRecordIdSet);
        if (allFlowRecordId.size() > 0) {

            //requres_new:隔离事务，避免相互影响
            try (TXHandle handle = TX.requiresNew()) {

                MainEntityType flowRecordType = EntityMetadataCache.getDataEntityType("occba_flowrecord");
                DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(allFlowRecordId.toArray(),
                        flowRecordType);
                // When none of the ids still exist the method ends without writing anything.
                if (flowRecordData == null || flowRecordData.length == 0) {
                    return;
                }

                //反写更新账户金额
                boolean isSuccess = saveRollbackRebateAccountEx(flowRecordData);
                // saveRollbackRebateAccountEx undoes each record's amountvalue on its account;
                // false from it means nothing done in this transaction is kept.
                if (!isSuccess) {
                    handle.markRollback();
                    return;
                }

                //删除流水----更新失败的流水
                QFilter qFilter = new QFilter("id", "in", flowRecordIdSet.toArray());
                // Only the source records are deleted; the rollback records survive and are saved
                // again below.
                DeleteServiceHelper.delete("occba_flowrecord", qFilter.toArray());

                //处理回滚流水---保存
                DynamicObject[] rollbackFlowRecords = Arrays.stream(flowRecordData)
                        .filter(x -> rollbackFlowRecordIdSet.contains(DynamicObjectUtils.getPkValue(x)))
                        .distinct()
                        .toArray(DynamicObject[]::new);
                // The rollback records are the loaded ones whose ids were in the rollback set, now
                // given status A and saved.
                saveFlowRecord(rollbackFlowRecords, "A");
                //提交事务
                handle.commit();
            }
        }
    }

    /**
     * Reverses, for a delete operation, every status-A record this bill wrote under this rule,
     * inside the caller's transaction. No such records counts as success. On a failed reversal the
     * failure maps go into results and the transaction is marked for rollback; on success nothing
     * is added, so a deleted bill with a clean reversal gets no map of its own.
     */
    private static boolean deleteRollback(TXHandle handle, String entityKey, String operateKey, String rollbackOpName,
                                          long billId, String billNo, DynamicObject balUpdateRule, List<Map<String, Object>> results) {
        try {
            //判定是否存在流水数据，如果存在则直接回滚账户金额
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            // Filtered by rule id here, unlike the batch-wide query in update, so each rule
            // reverses only its own records.
            DynamicObjectCollection flowRecordColl = getFlowRecordData(Collections.singleton(billId), null, entityKey,
                    balUpdateRuleId);
            if (flowRecordColl == null || flowRecordColl.size() <= 0) {
                return true;
            }

            logger.info("资金池余额更新接口:rollbackRebateAccount进入回滚处理");
            List<Map<String, Object>> checkResults = rollbackRebateAccount(entityKey, billId, billNo, balUpdateRule, flowRecordColl, operateKey, rollbackOpName);
            // An empty result list counts as success here, unlike in updateRebateAccount, where it
            // counts as failure.
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> !(Boolean) x.get("success"))) {
                results.addAll(checkResults);
                //更新失败异常，需回滚
                handle.markRollback();
                return false;
            }
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.error(String.format("资金池余额更新接口:%s update---deleteRollback catch error : %s", billNo, ex.getMessage()));
            //更新失败异常，需回滚
            handle.markRollback();
            return false;
        }
        return true;
    }

    /**
     * 获取符合更新余额条件的资金池数据
     *
     * @param balUpdateRuleColl 余额更新规则
     * @param bills             单据数据
     * @param hasFieldMap       字段配置<bal,bill>
     * @return 返回符合条件的资金池数据
     */
    private static List<Map<String, Object>> getDataList(Set<Long> billIds, DynamicObject[] bills, String entityKey,
                                                         List<DynamicObject> balUpdateRuleColl, DynamicObjectCollection flowRecordColl, String operateKey,
                                                         Map<Long, Map<String, Map<String, String>>> hasFieldMap, List<Map<String, Object>> results) {

        // For each rule, decides whether this operation updates, rolls back or deletes, and
        // gathers the mapped source rows. Delete rows come from the in-memory bills; update and
        // rollback rows come from a query on the source entity. Each rule's column maps are stored
        // in hasFieldMap under the rule id, and an error in one rule adds a failure map naming all
        // batch ids and moves on to the next rule.
        List<Map<String, Object>> resultList = new ArrayList<>(0);
        // Used as the billno of failure maps, so such a map names every bill of the batch, e.g.
        // 1001,1002,1003, and equals none of their numbers.
        String strBillId = StringUtils.join(billIds.toArray(), ",");
        for (DynamicObject balUpdateRule : balUpdateRuleColl) {
            try {
                long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                List<String> updateOps = Arrays.asList(updateOpVal.split(","));
                String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));

                // Delete reads from the bills passed in rather than from a database query, and
                // getBillData keeps only bills that have at least one flow record.
                if (StringUtils.equals(operateKey, "delete") && rollbackOps.contains("delete")) {
                    List<Map<String, Object>> dataList = getBillData(balUpdateRule, bills, entityKey);
                    if (dataList.size() > 0) {
                        resultList.addAll(dataList);
                    }
                    continue;
                }

                boolean isUpdateOp = updateOps.contains(operateKey);
                // The operation key rollback counts as a rollback for every rule, listed or not;
                // an operation in the update list always wins over the rollback list, as
                // isRollback below shows.
                boolean isRollbackOp = rollbackOps.contains(operateKey)
                        || StringUtils.equals("rollback", operateKey);
                if (!(isUpdateOp || isRollbackOp)) {
                    continue;
                }

                //true:回滚，false:更新
                boolean isRollback = !isUpdateOp;

                // These maps are filled by getBillData as it reads the rule's configuration; they
                // stay partly or wholly empty when it returns early.
                Map<String, String> hasDimFieldMap = new HashMap<>(0);
                Map<String, String> hasUpdateFieldMap = new HashMap<>(0);
                Map<String, String> hasUpdateFieldNameMap = new HashMap<>(0);
                Map<String, String> hasFlowFieldMap = new HashMap<>(0);
                Map<String, String> hasFlowFieldNameMap = new HashMap<>(0);

                // 判定回滚的单据中是否存在对应的更新流水，如果不存在则跳过该单据的更新
                Set<Long> removeBillIds = new HashSet<>(0);
                // A bill being rolled back is dropped for this rule when it has no record written
                // by one of the rule's update operations, so nothing is reversed that was never
                // applied.
                if (isRollback) {
                    for (Long billId : billIds) {

                        boolean isUpdate = flowRecordColl.stream().anyMatch(x -> DynamicObjectUtils.getLong(x,
                                "sourcebillid") == billId
                                && updateOps.contains(DynamicObjectUtils.getString(x, "operation")));
                        if (!isUpdate) {
                            removeBillIds.add(billId);
                        }
                    }
                }
                // A copy of the batch's ids, so a bill dropped for this rule stays in later rules.
                Set<Long> ruleBillIds = new HashSet<>(billIds);
                ruleBillIds.removeAll(removeBillIds);

                // For updates the rule's data filter also applies; for rollbacks only the ids do,
                // so a bill no longer matching the filter can still be reversed.
                DataSet billData = getBillData(balUpdateRule, operateKey, ruleBillIds, hasDimFieldMap, hasUpdateFieldMap,
                        hasUpdateFieldNameMap, hasFlowFieldMap, hasFlowFieldNameMap, isRollback);

                Map<String, Map<String, String>> hasFields = new HashMap<>(0);
                hasFields.put("hasdimfield", hasDimFieldMap);
                hasFields.put("hasupdatefield", hasUpdateFieldMap);
                hasFields.put("hasupdatefieldname", hasUpdateFieldNameMap);
                hasFields.put("hasflowfield", hasFlowFieldMap);
                hasFields.put("hasflowfieldname", hasFlowFieldNameMap);
                // Stored before the empty check, so even a rule with no rows leaves its maps for
                // updateRebateAccount.
                hasFieldMap.put(balUpdateRuleId, hasFields);
                if (billData == null || billData.isEmpty()) {
                    continue;
                }

                // Each row gets the rule id added, which update uses to pair rows with rules.
                List<Map<String, Object>> dataList = getDataList(billData, balUpdateRuleId);
                resultList.addAll(dataList);
            } catch (Exception ex) {
                // A failure here does not stop later rules, and the batch goes on with the rows
                // gathered so far.
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", false);
                result.put("billno", strBillId);
                result.put("message", ex.getMessage());
                result.put("messagetype", "fail");
                results.add(result);
                logger.error(String.format("资金池余额更新接口:%s update---getDataList catch error : %s", strBillId, ex.getMessage()));
            }

        }
        return resultList;
    }

    /**
     * 回滚资金池余额
     *
     * @param entityKey    单据
     * @param billNo       单据编号
     * @param balUpdateRule 规则
     * @param flowRecordIds 流水记录
     * @param isUpdate     是否更新
     * @param updateType   更新类型
     * @param operateKey    操作
     * @param operateName    操作
     * @return 返回处理结果
     */
    public static List<Map<String, Object>> rollbackRebateAccount(String entityKey, long billId, String billNo,
                                                                  DynamicObject balUpdateRule, Object[] flowRecordIds, boolean isUpdate, String updateType, String operateKey,
                                                                  String operateName) {

        // Reverses the given flow records for one bill and rule without opening a transaction of
        // its own; updateRebateAccount calls it inside the bill's transaction. When isUpdate is
        // set the operation name gets a rollback suffix through a localized template. After any
        // successful reversal the loaded records are set to status B, and an exception becomes one
        // failure map in the returned list.
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        if (isUpdate) {
            operateName = String.format(ResManager.loadKDString("%1$s回滚", "RebateAccountServiceHelper_1",
                    "occ-occba-business", new Object[0]), operateName);
        }
        try {
            // Loaded in chunks of up to 5000 ids by loadFlowRecord.
            DynamicObject[] flowRecordData = loadFlowRecord(flowRecordIds);
            checkResults = saveRollbackRebateAccount(entityKey, billId, balUpdateRule, flowRecordData, operateKey,
                    operateName, updateType);
            //回滚后如果存在成功数据，则需要将流水状态设置为B
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> (Boolean) x.get("success"))) {
                // A single success is enough: every loaded record gets status B, not only the ones
                // that produced a rollback record.
                saveFlowRecord(flowRecordData, "B");
            }
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            logger.error("资金池余额更新接口: update---rollbackRebateAccount catch error : " + ex.getMessage());
            checkResults.add(result);
        }
        return checkResults;

    }

    /**
     * Loads records in chunks of 5000 ids; e.g. 12000 ids take three loads of 5000, 5000 and 2000.
     * Null or no ids give an empty array, and duplicates within a chunk collapse in the set.
     */
    private static DynamicObject[] loadFlowRecord(Object[] flowRecordIds) {
        List<DynamicObject> flowRecords = new ArrayList<>(0);
        if (flowRecordIds == null || flowRecordIds.length == 0) {
            return flowRecords.toArray(new DynamicObject[0]);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("occba_flowrecord");
        Set<Object> flowRecordIdSet = new HashSet<>(0);
        for (Object flowRecordId : flowRecordIds) {
            flowRecordIdSet.add(flowRecordId);
            if (flowRecordIdSet.size() == 5000) {
                DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), entityType);
                flowRecords.addAll(Arrays.asList(flowRecordData));
                flowRecordIdSet.clear();
            }
        }
        if (flowRecordIdSet.size() > 0) {
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), entityType);
            flowRecords.addAll(Arrays.asList(flowRecordData));
        }
        return flowRecords.toArray(new DynamicObject[0]);
    }

    //查找关联的流水类型
    private static DynamicObjectCollection queryBalFlowType(Set<Long> balFlowTypeIds) {
        // Returns null when no ids are given; both getFlowRecord variants check flowTypes for null
        // before use.
        DynamicObjectCollection flowTypes = null;
        if (balFlowTypeIds.size() > 0) {
            String selectFields = "id,updatetrans,rollbackflowtype,rollbacktrans";
            QFilter qFilter = new QFilter("id", "in", balFlowTypeIds);
            flowTypes = QueryServiceHelper.query("ocdbd_balflowtype", selectFields, qFilter.toArray());
        }
        return flowTypes;
    }

    /**
     * 处理资金池余额回滚
     * @param entityKey           单据标识
     * @param billNo              单据编码
     * @param balUpdateRule       资金池更新规则
     * @param flowRecordColl      回滚使用流水
     * @param operateKey           操作
     * @param operateName          操作
     * @return                    返回处理结果
     */
    private static List<Map<String, Object>> rollbackRebateAccount(String entityKey, long billId, String billNo,
                                                                   DynamicObject balUpdateRule, DynamicObjectCollection flowRecordColl, String operateKey,
                                                                   String operateName) {

        // Delete-path counterpart of the public rollbackRebateAccount: it takes the queried record
        // rows, loads them in one call, reverses them with update type 3, which applies every
        // column without the isrollback check, and sets status B on all loaded records after any
        // success.
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        try {
            //加载流水记录
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("occba_flowrecord");
            // distinct drops repeated ids, so a record listed twice is reversed once.
            Object[] flowRecordIds = flowRecordColl.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct()
                    .toArray();
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIds, entityType);
            //回滚使用
            logger.info("资金池余额更新接口:saveRollbackRebateAccount进入回滚处理");
            checkResults = saveRollbackRebateAccount(entityKey, billId, balUpdateRule, flowRecordData, operateKey,
                    operateName, "3");
            logger.info("资金池余额更新接口:saveRollbackRebateAccount回滚处 理完成" + CommonUtils.convertObjectToString(checkResults));
            //成功才保存流水
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> (Boolean) x.get("success"))) {
                logger.info("资金池余额更新接口:saveFlowRecord进入保存流水处理");
                //回滚后如果存在成功数据，则需要将流水状态设置为B
                saveFlowRecord(flowRecordData, "B");
            }
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            logger.error("资金池余额更新接口: update---rollbackRebateAccount catch error : " + ex.getMessage());
            checkResults.add(result);
        }
        return checkResults;

    }

    /**
     * 获取单据数据---先获取最大范围的配置参与查询
     *
     * @param balUpdateRule 资金池余额更新规则
     * @param operateKey    本次更新操作
     * @param billIds       符合规则条件的单据ID
     * @param hasDimFieldMap 更新规则维度字段配置
     * @param hasUpdateFieldMap 更新规则更新数据字段配置
     * @param hasUpdateFieldNameMap 更新规则更新数据字段配置
     * @param hasFlowFieldMap hasFlowFieldMap
     * @param hasFlowFieldNameMap hasFlowFieldNameMap
     * @param isRollback   标记是否为回滚处理
     * @return 返回单据数据
     */
    private static DataSet getBillData(DynamicObject balUpdateRule, String operateKey, Set<Long> billIds,
                                       Map<String, String> hasDimFieldMap,
                                       Map<String, String> hasUpdateFieldMap,
                                       Map<String, String> hasUpdateFieldNameMap,
                                       Map<String, String> hasFlowFieldMap,
                                       Map<String, String> hasFlowFieldNameMap,
                                       boolean isRollback) {

        // Builds and runs the query that reads, for the given bills, every source column a rule
        // maps: id and billno, the dimension columns, the update columns and the flow columns,
        // each under an alias. It fills the five column maps as it goes and returns null when the
        // rule lacks a source bill, a balance object or any of the three configuration entries;
        // the caller stores whatever maps were filled either way.
        long beginUpdateLockTime = System.currentTimeMillis();
        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
        String strBillIds = StringUtils.join(billIds.toArray(), ",");
        logger.info(String.format("资金池余额更新接口:%s update lock begin time: %s", strBillIds, new Date(beginUpdateLockTime)));
        logger.info(String.format("资金池余额更新接口:%s update loop rule id : %s -----本次更新操作 :%s", strBillIds, balUpdateRuleId,
                operateKey));

        // srcbill names the entity to query; its id serves as the entity key, matching the srcbill
        // filter used by getBalUpdateRule.
        DynamicObject srcBill = DynamicObjectUtils.getDynamicObject(balUpdateRule, "srcbill");
        if (srcBill == null) {
            logger.info(String.format("资金池余额更新接口:%s srcbill is null", strBillIds));
            return null;
        }
        String srcBillKey = srcBill.getString("id");
        logger.info(String.format("资金池余额更新接口:%s 获取源单标识 : %s", strBillIds, srcBillKey));

        // The balance object is only checked for presence and logged; the accounts written below
        // are ocdbd_rebateaccount records regardless.
        DynamicObject balObj = DynamicObjectUtils.getDynamicObject(balUpdateRule, "balobj");
        if (balObj == null) {
            logger.info("资金池余额更新接口: balobj is null");
            return null;
        }
        String balObjKey = balObj.getString("id");
        logger.info(String.format("资金池余额更新接口: 获取余额表标识 : %s", balObjKey));

        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        logger.info(String.format("资金池余额更新接口: 余额更新规则更新方向 : %s", updateType));

        QFilter[] qFilters;
        // Updates add the rule's data filter, which becomes 1=1 when the rule has none; rollbacks
        // query by id only.
        if (!isRollback) {
            String dataFilterFormula = DynamicObjectUtils.getString(balUpdateRule, "datafilterformula");
            QFilter dataFilter = filterStringToQFilter(srcBillKey, dataFilterFormula);
            QFilter billIdQFilter = new QFilter("id", "in", billIds);
            qFilters = new QFilter[]{billIdQFilter, dataFilter};
        } else {
            QFilter billIdQFilter = new QFilter("id", "in", billIds);
            qFilters = new QFilter[]{billIdQFilter};
        }

        logger.info(String.format("资金池余额更新接口: 数据过滤条件：%s", Arrays.toString(qFilters)));

        //维度配置字段:<bal,bill>
        DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
                "dimdataentity");
        // A rule without dimension entries returns before any map is filled, so hasFieldMap then
        // holds only empty maps for it.
        if (dimDataColl == null || dimDataColl.size() == 0) {
            logger.info(String.format("资金池余额更新接口:%s 维度映射配置为空", strBillIds));
            return null;
        }

        MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(srcBillKey);
        StringBuilder dimFullColKeys = new StringBuilder();
        dimFullColKeys.append("id,billno");
        // The dimension part follows id,billno, e.g. id,billno,customer as customer when customer
        // is a header field.
        dimFullColKeys.append(",").append(getDimensionConfig(srcEntity, dimDataColl, hasDimFieldMap));
        logger.info(String.format("资金池余额更新接口:%s 维度配置 dimFullColKeys：%s", strBillIds, dimFullColKeys));

        //更新数据配置字段
        DynamicObjectCollection updateDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
                "updatedataentity");
        if (updateDataColl == null || updateDataColl.size() == 0) {
            logger.info(String.format("资金池余额更新接口:%s 更新数据配置为空", strBillIds));
            return null;
        }
        // Update columns are aliased by their bill column name, e.g. entryentity.amount as amount
        // for a field on an entry named entryentity.
        String updateFullColKeys = getUpdateFieldConfig(srcEntity, updateDataColl, hasUpdateFieldMap,
                hasUpdateFieldNameMap);
        logger.info(String.format("资金池余额更新接口:%s 更新数据配置 updateFullColKeys：%s", strBillIds, updateFullColKeys));

        //流水数据配置字段
        DynamicObjectCollection flowDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
                "flowdataentity");
        if (flowDataColl == null || flowDataColl.size() == 0) {
            logger.info(String.format("资金池余额更新接口:%s 流水数据配置为空", strBillIds));
            return null;
        }
        // Flow columns get a _flow or _fixed suffix, so their aliases differ from dimension or
        // update aliases built from the same bill column.
        String flowFullColKeys = getFlowFieldConfig(srcEntity, flowDataColl, hasFlowFieldMap, hasFlowFieldNameMap);
        logger.info(String.format("资金池余额更新接口:%s 流水数据配置 updateFullColKeys：%s", strBillIds, updateFullColKeys));


        // Empty parts are skipped, so no empty item is appended between commas.
        if (StringUtils.isNotEmpty(updateFullColKeys)) {
            dimFullColKeys.append(",").append(updateFullColKeys);
        }

        if (StringUtils.isNotEmpty(flowFullColKeys)) {
            dimFullColKeys.append(",").append(flowFullColKeys);
        }
        String fullColKeyStr = dimFullColKeys.toString();
        logger.info(String.format("资金池余额更新接口:%s 查询字段 fullColKey：%s", fullColKeyStr, strBillIds));

        // The dataset is named algo_ plus the entity key; each row's field names are the aliases
        // built above, which getDataList(DataSet) turns into map keys.
        return QueryServiceHelper.queryDataSet("algo_" + srcBillKey, srcBillKey, fullColKeyStr, qFilters, "");

    }

    //获取维度配置
    private static StringBuilder getDimensionConfig(MainEntityType srcEntity, DynamicObjectCollection dimDataColl, Map<String, String> hasDimFieldMap) {
        // Builds the dimension part of the select list and records, per balance column, the row
        // key holding its value. Value type 1 reads a bill column under its own name as alias;
        // value type 4 selects a quoted constant aliased by the balance column. Example: org from
        // bill column org and type fixed to A give org as org,'A' as type, with hasDimFieldMap org
        // to org and type to type.
        StringBuilder dimFullColKeys = new StringBuilder();
        //过滤字段用于去重
        List<String> dimBillCols = new ArrayList<>(0);
        for (DynamicObject dimData : dimDataColl) {
            String dimValType = DynamicObjectUtils.getString(dimData, "dimvaltype");
            String dimBalCol = DynamicObjectUtils.getString(dimData, "dimbalcol");
            // Entries of any other value type are ignored here.
            if (StringUtils.equals(dimValType, "1")) {
                String dimBillCol = DynamicObjectUtils.getString(dimData, "dimbillcol");
                if (StringUtils.isEmpty(dimBalCol)) {
                    continue;
                }

                // A bill column not found on the source entity yields an empty key and the entry
                // is skipped before it gets a map entry.
                String colFullColKey = getColFullColKey(srcEntity, dimBillCol);
                if (StringUtils.isEmpty(colFullColKey)) {
                    continue;
                }
                //维度字段比较特殊，可能存在多个不同的余额表字段同时配置使用相同的单据字段
                hasDimFieldMap.put(dimBalCol, dimBillCol);
                //判断数据集中是否存在
                if (dimBillCols.contains(dimBillCol)) {
                    // Several balance columns may share one bill column; the map keeps every pair
                    // while the select list names the column once.
                    continue;
                }
                //单据id/编码已在查询字段中，不需要重复查询
                if (dimBillCol.equals("id") || dimBillCol.equals("billno")) {
                    // id and billno are already in the select list, so only the mapping is kept.
                    dimBillCols.add(dimBillCol);
                    continue;
                }
                // The first item is written without a leading comma; later ones add one.
                if (StringUtils.isEmpty(dimFullColKeys)) {
                    dimFullColKeys.append(colFullColKey).append(" as ").append(dimBillCol);
                } else {
                    dimFullColKeys.append(",").append(colFullColKey).append(" as ").append(dimBillCol);
                }
                dimBillCols.add(dimBillCol);
            }else if (StringUtils.equals(dimValType, "4")) {
                //如果是固定值，则需要赋常量值
                String dimFixedValue = DynamicObjectUtils.getString(dimData, "dimfixedvalue");
                if (StringUtils.isEmpty(dimFixedValue)) {
                    continue;
                }
                // The fixed value is stored as CRFormula JSON; only its expression text is used,
                // wrapped in single quotes as a string constant.
                CRFormula formula = SerializationUtils.fromJsonString(dimFixedValue, CRFormula.class);
                String expression = formula.getExpression();
                // The balance column maps to itself because the constant is aliased by that name.
                hasDimFieldMap.put(dimBalCol, dimBalCol);
                //判断数据集中是否存在
                if (dimBillCols.contains(dimBalCol)) {
                    continue;
                }
                if (StringUtils.isEmpty(dimFullColKeys)) {
                    dimFullColKeys.append("'").append(expression).append("' as ").append(dimBalCol);
                } else {
                    dimFullColKeys.append(",'").append(expression).append("' as ").append(dimBalCol);
                }
                dimBillCols.add(dimBalCol);
            }
        }
        return dimFullColKeys;
    }

    //获取更新数据配置
    private static String getUpdateFieldConfig(MainEntityType srcEntity, DynamicObjectCollection updateDataColl, Map<String, String> hasUpdateFieldMap, Map<String, String> hasUpdateFieldNameMap) {
        // Builds the update part of the select list from entries of value type 1 and records
        // balance column to bill column and balance column to display name. Example: two balance
        // columns both fed by header bill column amount give two map entries and one select item,
        // amount as amount.
        StringBuilder updateFullColKeys = new StringBuilder();
        //过滤字段用于去重
        List<String> updateBillCols = new ArrayList<>(0);
        for (DynamicObject updateData : updateDataColl) {
            String updateValType = DynamicObjectUtils.getString(updateData, "updatevaltype");
            if (!StringUtils.equals(updateValType, "1")) {
                continue;
            }
            String updateBalCol = DynamicObjectUtils.getString(updateData, "updatebalcol");
            String updateBalColName = DynamicObjectUtils.getString(updateData, "updatebalcolname");
            String updateBillCol = DynamicObjectUtils.getString(updateData, "updatebillcol");
            if (StringUtils.isEmpty(updateBalCol)) {
                continue;
            }
            // The mapping is recorded before the duplicate check, so every balance column gets an
            // entry even when its bill column is already selected.
            hasUpdateFieldMap.put(updateBalCol, updateBillCol);
            hasUpdateFieldNameMap.put(updateBalCol, updateBalColName);
            //判断数据集合中是否存在
            if (updateBillCols.contains(updateBillCol)) {
                continue;
            }
            // The bill column enters the duplicate list even when its path is not found, so a
            // later entry naming it neither repeats the lookup nor adds a select item.
            String colFullColKey = getColFullColKey(srcEntity, updateBillCol);
            updateBillCols.add(updateBillCol);
            if (StringUtils.isEmpty(colFullColKey)) {
                continue;
            }
            if (StringUtils.isEmpty(updateFullColKeys)) {
                updateFullColKeys.append(colFullColKey).append(" as ").append(updateBillCol);
            } else {
                updateFullColKeys.append(",").append(colFullColKey).append(" as ").append(updateBillCol);
            }
        }
        return updateFullColKeys.toString();
    }

    //获取流水字段配置
    private static String getFlowFieldConfig(MainEntityType srcEntity, DynamicObjectCollection flowDataColl, Map<String, String> hasFlowFieldMap, Map<String, String> hasFlowFieldNameMap) {
        // Builds the flow part of the select list and records, per flow record column, the row key
        // that will hold its value. Bill-column entries of type 1 are aliased with a _flow suffix,
        // and fixed entries of type 2 select a quoted constant with a _fixed suffix, except
        // balflowtype, which keeps its own name, the key saveRebateAccount and getFlowRecord read
        // from each row. Every entry with a flow column gets a display name, even when skipped
        // later.
        StringBuilder flowFullColKeys = new StringBuilder();
        //过滤字段用于去重
        List<String> flowBillCols = new ArrayList<>(0);
        for (DynamicObject flowData : flowDataColl) {
            //流水数据--固定取值的都取常量
            //源单单据头-->流水
            String flowCol = DynamicObjectUtils.getString(flowData, "flowcol");
            String flowColName = DynamicObjectUtils.getString(flowData, "flowcolname");
            String flowBillCol = DynamicObjectUtils.getString(flowData, "flowbillcol");
            if (StringUtils.isEmpty(flowCol)) {
                continue;
            }

            hasFlowFieldNameMap.put(flowCol, flowColName);
            String flowValType = DynamicObjectUtils.getString(flowData, "flowvaltype");
            if (StringUtils.equals(flowValType, "1")) {

                String colFullColKey = getColFullColKey(srcEntity, flowBillCol);
                if (StringUtils.isEmpty(colFullColKey)) {
                    continue;
                }

                if (StringUtils.isEmpty(flowFullColKeys)) {
                    // The flow column entry has its own alias, entry_flow, whatever bill column
                    // feeds it, so all configurations targeting entry share one select item. Other
                    // columns use the bill column, e.g. billno gives billno as billno_flow and
                    // maps to billno_flow.
                    if (StringUtils.equals(flowCol, "entry")) {
                        String colKey = flowCol + "_" + "flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        //判断数据集合中是否存在，避免字段重复使用重复；此处必须写在hasFlowFieldMap填充之后，因为存在使用重复常量化配置的情况
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(colFullColKey).append(" as ").append(colKey);
                    } else {
                        // A non-entry flow column without a bill column cannot form an alias and
                        // is skipped.
                        if (StringUtils.isEmpty(flowBillCol)) {
                            continue;
                        }
                        String colKey = flowBillCol + "_" + "flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        //判断数据集合中是否存在，避免字段重复使用重复；此处必须写在hasFlowFieldMap填充之后，因为存在使用重复常量化配置的情况
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(colFullColKey).append(" as ").append(flowBillCol).append("_" + "flow");
                    }
                } else {
                    // Same aliasing as the first-item branch, with a leading comma.
                    if (StringUtils.equals(flowCol, "entry")) {
                        String colKey = flowCol + "_" + "flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        //判断数据集合中是否存在，避免字段重复使用重复；此处必须写在hasFlowFieldMap填充之后，因为存在使用重复常量化配置的情况
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(",").append(colFullColKey).append(" as ").append(flowCol).append("_" + "flow");
                    } else {
                        if (StringUtils.isEmpty(flowBillCol)) {
                            continue;
                        }
                        String colKey = flowBillCol + "_" + "flow";
                        hasFlowFieldMap.put(flowCol, colKey);
                        //判断数据集合中是否存在，避免字段重复使用重复；此处必须写在hasFlowFieldMap填充之后，因为存在使用重复常量化配置的情况
                        if (flowBillCols.contains(colKey)) {
                            continue;
                        }
                        flowBillCols.add(colKey);
                        flowFullColKeys.append(",").append(colFullColKey).append(" as ").append(colKey);
                    }
                }
            } else if (StringUtils.equals(flowValType, "2")) {
                //固定值
                String flowFixedValue = DynamicObjectUtils.getString(flowData, "flowfixedvalue");
                if (StringUtils.isEmpty(flowFixedValue)) {
                    continue;
                }
                CRFormula formula = SerializationUtils.fromJsonString(flowFixedValue, CRFormula.class);
                String expression = formula.getExpression();
                //流水类型字段直接使用原字段名，其它固定值字段加后缀
                if (!StringUtils.equals(flowCol, "balflowtype")) {

                    // Example: flow column remark fixed to the constant text gives 'text' as
                    // remark_fixed and maps remark to remark_fixed.
                    String colKey = flowCol + "_" + "fixed";
                    hasFlowFieldMap.put(flowCol, colKey);

                    //判断数据集合中是否存在，避免字段重复使用重复；此处必须写在hasFlowFieldMap填充之后，因为存在使用重复常量化配置的情况
                    if (flowBillCols.contains(colKey)) {
                        continue;
                    }
                    flowBillCols.add(colKey);

                    if (StringUtils.isEmpty(flowFullColKeys)) {
                        flowFullColKeys.append("'").append(expression).append("' as ").append(colKey);
                    } else {
                        flowFullColKeys.append(",'").append(expression).append("' as ").append(colKey);
                    }
                } else {
                    // balflowtype maps to itself, so the row key balflowtype holds the flow type
                    // id used by the flow type lookups.
                    hasFlowFieldMap.put(flowCol, flowCol);
                    //判断数据集合中是否存在，避免字段重复使用重复；此处必须写在hasFlowFieldMap填充之后，因为存在使用重复常量化配置的情况
                    if (flowBillCols.contains(flowCol)) {
                        continue;
                    }
                    flowBillCols.add(flowCol);
                    if (StringUtils.isEmpty(flowFullColKeys)) {
                        flowFullColKeys.append("'").append(expression).append("' as ").append(flowCol);
                    } else {
                        flowFullColKeys.append(",'").append(expression).append("' as ").append(flowCol);
                    }
                }

            }
        }
        return flowFullColKeys.toString();
    }

    /**
     * 新增账户
     *
     * @param billId            单据ID
     * @param entityKey         单据
     * @param balUpdateRule     资金池更新规则
     * @param resultList        单据数据
     * @param hasDimFieldMap 字段配置
     * @param operateKey        本次更新操作
     * @param operateName       操作名称
     * @return 返回处理结果
     */
    private static List<Map<String, Object>> saveRebateAccount(long billId, String entityKey, DynamicObject balUpdateRule,
                                                               List<Map<String, Object>> resultList,
                                                               Map<String, String> hasDimFieldMap,
                                                               Map<String, String> hasUpdateFieldMap,
                                                               Map<String, String> hasFlowFieldMap,
                                                               String operateKey,
                                                               String operateName) {

        // Writes one bill's update for one rule. A first pass builds, per row, dimension filters
        // on the rebate account and finds existing accounts; a second pass creates missing
        // accounts, applies the amounts, checks for negative available balance when the rule asks
        // for it, and prepares one flow record and any rebate statement change per row. Accounts,
        // statements and flow records are then saved, and one success map per flow record is
        // returned.
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        // A value of 1 turns on the negative-balance check both here and in the rollback path.
        String negativeCtrl = DynamicObjectUtils.getString(balUpdateRule, "negativectrl");

        // Maps a filter's string form to the id of the existing account it matched; rows with the
        // same dimension values share one entry.
        Map<String, Long> rebateAccountIdMap = new HashMap<>(0);
        List<DynamicObject> rebateAccountList = new ArrayList<>(0);
        List<DynamicObject> rebateStatementList = new ArrayList<>(0);
        Map<String, DynamicObject> rebateAccountMap = new HashMap<>(0);
        List<DynamicObject> saveFlowRecordList = new ArrayList<>(0);

        long beginUpdateTime = System.currentTimeMillis();
        //存储资金池流水类型
        Set<Long> balFlowTypeIds = new HashSet<>(0);
        logger.info(String.format("资金池余额更新接口:%d 按维度匹配资金池 begin:%d", billId, beginUpdateTime));
        // First pass: only queries are made and flow type ids collected; nothing is changed.
        for (Map<String, Object> dataRow : resultList) {
            List<QFilter> qFilters = new ArrayList<>(0);
            String rebateAccountType = "";
            // When the dimensions include a type column, its value decides which dimensions are
            // left out: type A drops receivechannel, type B drops org and customer.
            if (hasDimFieldMap.containsKey("type")) {
                String srcFieldKey = hasDimFieldMap.get("type");
                rebateAccountType = CommonUtils.convertObjectToString(dataRow.get(srcFieldKey));
            }
            for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                String balFieldKey = dimField.getKey();
                String srcFieldKey = dimField.getValue();
                // 如果返利类型为A则无需处理零售渠道，如果返利类型为B则无需处理组织和客户
                if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel")) ||
                        (rebateAccountType.equals("B") &&
                                (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                    continue;
                }
                // An empty or zero value also matches accounts where the column is null. Example:
                // customer 0 gives customer = 0 or customer is null.
                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = CommonUtils.convertObjectToString(dataRow.get(srcFieldKey));
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                qFilters.add(qFilter);
            }

            // Collected from every row, even rows whose account is already known, so one query
            // fetches all flow types.
            long balFlowTypeId = CommonUtils.stringToLong(dataRow.get("balflowtype"));
            balFlowTypeIds.add(balFlowTypeId);

            // The filters' string form is the cache key; rows whose filters print the same share
            // one account for the rest of this call.
            String filterKey = qFilters.toString();
            if (rebateAccountIdMap.containsKey(filterKey)) {
                continue;
            }
            //按维度查询匹配的资金池
            DynamicObject rebateAccount = QueryServiceHelper.queryOne("ocdbd_rebateaccount", "id", qFilters.toArray(new QFilter[0]));
            // No match leaves the key unmapped, which the second pass reads as an account to
            // create.
            if (rebateAccount == null) {
                continue;
            }

            long rebateAccountId = DynamicObjectUtils.getLong(rebateAccount, "id");
            rebateAccountIdMap.put(filterKey, rebateAccountId);
        }

        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d 按维度匹配资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d load资金池 begin:%d", billId, beginUpdateTime));
        // All matched accounts load in one call and are found again by id in the second pass.
        if (rebateAccountIdMap.size() > 0) {
            DynamicObjectType rebateAccountType = EntityMetadataCache.getDataEntityType("ocdbd_rebateaccount");
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(rebateAccountIdMap.values().toArray(),
                    rebateAccountType);
            rebateAccountList.addAll(Arrays.asList(rebateAccounts));
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d load资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d query流水类型 begin:%d", billId, beginUpdateTime));
        DynamicObjectCollection flowTypes = queryBalFlowType(balFlowTypeIds);
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d query流水类型 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d 更新资金池 begin:%d", billId, beginUpdateTime));
        // Second pass: each row's filters are rebuilt exactly as above, so the same string key
        // finds the account chosen in the first pass.
        for (Map<String, Object> dataRow : resultList) {

            String rebateAccountType = "";
            if (hasDimFieldMap.containsKey("type")) {
                String srcFieldKey = hasDimFieldMap.get("type");
                rebateAccountType = CommonUtils.convertObjectToString(dataRow.get(srcFieldKey));
            }

            List<QFilter> qFilters = new ArrayList<>(0);
            for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                String balFieldKey = dimField.getKey();
                String srcFieldKey = dimField.getValue();
                // 如果返利类型为A则无需处理零售渠道，如果返利类型为B则无需处理组织和客户
                if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel")) ||
                        (rebateAccountType.equals("B") &&
                                (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                    continue;
                }
                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = CommonUtils.convertObjectToString(dataRow.get(srcFieldKey));
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                qFilters.add(qFilter);
            }

            DynamicObject rebateAccount;
            boolean isNew = false;
            String filterKey = qFilters.toString();
            // An account already changed by an earlier row of this call is reused, so several rows
            // on one account add up. Example: rows of 100 and 50 on a balance of 0 under an adding
            // rule leave 150.
            if (rebateAccountMap.containsKey(filterKey)) {
                rebateAccount = rebateAccountMap.get(filterKey);
            } else if (rebateAccountIdMap.get(filterKey) == null) {
                // A new account is numbered by the code rule of ocdbd_rebateaccount, which throws
                // when no rule applies, and gets the row's dimension values except the ones left
                // out for its type.
                rebateAccount = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
                rebateAccount.set("number", getRebateAccountCode());
                //维度字段
                for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                    String balFieldKey = dimField.getKey();
                    String srcFieldKey = dimField.getValue();
                    // 如果返利类型为A则无需处理零售渠道，如果返利类型为B则无需处理组织和客户
                    if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel")) ||
                            (rebateAccountType.equals("B") &&
                                    (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                        continue;
                    }
                    Object dimValue = dataRow.get(srcFieldKey);
                    rebateAccount.set(balFieldKey, dimValue);
                }
                isNew = true;
            } else {
                // The id is known from the first pass, so this finds the account loaded above; if
                // it is not among them, the row is skipped.
                long rebateAccountId = rebateAccountIdMap.get(filterKey);
                rebateAccount = rebateAccountList.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst()
                        .orElse(null);
            }

            if (rebateAccount == null) {
                continue;
            }

            // amountValue records the signed change of each update column, which a later rollback
            // reads to reverse exactly this change.
            JSONObject amountValue = new JSONObject();
            // The balance before and after the change both go onto the flow record.
            BigDecimal beforeAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");

            //获取rebateAccount数据
            getRebateAccount(dataRow, hasDimFieldMap, hasUpdateFieldMap, rebateAccount, updateType, amountValue);

            BigDecimal afterAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");

            // With the negative check on, the first row that leaves available balance below zero
            // stops the loop and adds a failure map, which makes updateRebateAccount mark the
            // bill's transaction for rollback.
            if (StringUtils.equals(negativeCtrl, "1")) {
                String billNo = CommonUtils.convertObjectToString(dataRow.get("billno"));
                Map<String, Object> checkResult = checkRebateAccount(rebateAccount, billNo);
                if (checkResult != null) {
                    //不接受更新操作
                    checkResults.add(checkResult);
                    break;
                }
            }
            // A new account is saved right away so it has an id before the flow record refers to
            // it.
            if (isNew) {
                SaveServiceHelper.save(new DynamicObject[]{rebateAccount});
            }

            //保存流水记录
            long rebateAccountId = DynamicObjectUtils.getPkValue(rebateAccount);
            // One flow record per row, even when several rows hit the same account.
            DynamicObject flowRecord = getFlowRecord(dataRow, balUpdateRuleId, rebateAccountId, hasFlowFieldMap,
                    operateKey, operateName, beforeAmount, afterAmount, amountValue, flowTypes);
            saveFlowRecordList.add(flowRecord);

            //反写返利计算单
            DynamicObject rebateStatement = writeOffRebateStatement(rebateAccount, entityKey, billId);
            // Rows whose account traces back to a rebate statement yield a changed statement to
            // save with the accounts.
            if (rebateStatement != null) {
                rebateStatementList.add(rebateStatement);
            }
            // Remembered after the check, so the account counts among those saved below.
            rebateAccountMap.put(filterKey, rebateAccount);
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d 更新资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

        // Accounts, then statements, then flow records are written; when no row found or created
        // an account nothing is saved and the list holds at most a failure map.
        if (rebateAccountMap.size() > 0) {

            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口:%d 保存资金池余额 begin:%d", billId, beginUpdateTime));
            SaveServiceHelper.update(rebateAccountMap.values().toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口:%d 保存资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

            if (rebateStatementList.size() > 0) {
                beginUpdateTime = System.currentTimeMillis();
                logger.info(String.format("资金池余额更新接口:%d 反写返利计算单 begin:%d", billId, beginUpdateTime));
                SaveServiceHelper.update(rebateStatementList.toArray(new DynamicObject[0]));
                closeUpdateTime = System.currentTimeMillis();
                logger.info(String.format("资金池余额更新接口:%d 反写返利计算单 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));
            }

            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口:%d 保存资金池流水 begin:%d", billId, beginUpdateTime));
            beginUpdateTime = System.currentTimeMillis();
            SaveServiceHelper.save(saveFlowRecordList.toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口:%d 保存资金池流水 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

            // Each success map carries the account and flow record ids; flowtype new marks a
            // record written by this call.
            for (DynamicObject flowRecord : saveFlowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", ResManager.loadKDString("更新成功", "RebateAccountServiceHelper_2", "occ-occba-business",
                        new Object[0]));
                result.put("rebateaccountid", DynamicObjectUtils.getPkValue(flowRecord, "rebateaccount"));
                result.put("flowtype", "new");
                result.put("flowrecordid", DynamicObjectUtils.getPkValue(flowRecord));
                checkResults.add(result);
            }
        }
        return checkResults;
    }

    /**
     * 反写返利计算单，通过遍历分录核销
     *
     * @param rebateAccount 资金池
     * @param entityKey entityKey
     * @param billId billId
     */
    private static DynamicObject writeOffRebateStatement(DynamicObject rebateAccount, String entityKey, long billId) {
        // For an account whose sourcebill is occpic_rebatestatement with positive source bill and
        // entry ids, loads that statement and copies the account's available balance and occupied
        // amount onto the matching entry. Returns the changed statement for the caller to save, or
        // null when the processed bill is itself a rebate statement, when the account has no
        // source, or when nothing matched. Exceptions are logged and the value reached so far is
        // returned.
        DynamicObject rebateStatement = null;
        long beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d 反写返利结算单 begin:%d", billId, beginUpdateTime));

        try {

            String sourceBill = "";
            logger.info(String.format("资金池余额更新接口:%d 反写返利结算单 解析前sourcebill:%s", billId,
                    rebateAccount.get("sourcebill") != null ? rebateAccount.get("sourcebill").toString() : null));
            // Rebate statement bills themselves get no write-back.
            if (entityKey.equals("occpic_rebatestatement") || rebateAccount.get("sourcebill") == null) {
                return null;
            }
            // sourcebill may hold an entity object or a plain value; either way it ends up as the
            // entity key string.
            if (rebateAccount.get("sourcebill") instanceof DynamicObject) {
                DynamicObject sourceBillObj = DynamicObjectUtils.getDynamicObject(rebateAccount, "sourcebill");
                if (sourceBillObj != null) {
                    sourceBill = CommonUtils.convertObjectToString(sourceBillObj.getPkValue());
                }
            } else {
                sourceBill = CommonUtils.convertObjectToString(rebateAccount.get("sourcebill"));
            }
            logger.info(String.format("资金池余额更新接口:%d 反写返利结算单 解析后sourcebill:%s", billId, sourceBill));

            long sourceBillId = DynamicObjectUtils.getLong(rebateAccount, "sourcebillid");
            long sourceEntryId = DynamicObjectUtils.getLong(rebateAccount, "sourceentryid");
            if (sourceBill.equals("occpic_rebatestatement") && sourceBillId > 0 && sourceEntryId > 0) {
                // The whole statement loads even though only one entry changes.
                rebateStatement = BusinessDataServiceHelper.loadSingle(sourceBillId, "occpic_rebatestatement");
                DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(rebateStatement, "entryentity");
                if (entryEntity != null) {
                    DynamicObject entryItem = entryEntity.stream()
                            .filter(x -> DynamicObjectUtils.getPkValue(x) == sourceEntryId).findFirst().orElse(null);
                    if (entryItem != null) {
                        entryItem.set("availablebalance", DynamicObjectUtils.getBigDecimal(rebateAccount, "availablebalance"));
                        entryItem.set("occupyamount", DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount"));
                        // Example: an entry with rebate amount 1000 on an account whose balance is
                        // 300 gets hasbudgetamount 700.
                        entryItem.set("hasbudgetamount", DynamicObjectUtils.getBigDecimal(entryItem, "rebateamount").subtract(
                                DynamicObjectUtils.getBigDecimal(rebateAccount, "balance")));
                    }
                }
            }

        } catch (Exception ex) {
            logger.error(String.format("资金池余额更新接口:反写返利结算单失败，资金池：%s,失败原因:%s", DynamicObjectUtils.getString(rebateAccount, "number"), ex.getMessage()));
        }
        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d 反写返利结算单 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));
        return rebateStatement;
    }

    // 获取账户信息
    private static void getRebateAccount(Map<String, Object> dataRow,
                                         Map<String, String> hasDimFieldMap,
                                         Map<String, String> hasUpdateFieldMap,
                                         DynamicObject rebateAccount,
                                         String updateType,
                                         JSONObject amountValue ) {

        //维度字段
        for (Map.Entry<String, String> balField : hasDimFieldMap.entrySet()) {
            // Applies one row to an account in place: copies the row's dimension values, adds or
            // subtracts each update column, records each signed change in amountValue, and
            // recomputes available balance as balance minus occupied amount.
            String balFieldKey = balField.getKey();
            String srcFieldKey = balField.getValue();
            rebateAccount.set(balFieldKey, dataRow.get(srcFieldKey));
        }

        //更新字段
        for (Map.Entry<String, String> updateField : hasUpdateFieldMap.entrySet()) {
            String balFieldKey = updateField.getKey();
            String srcFieldKey = updateField.getValue();
            //余额原值
            BigDecimal balValue = DynamicObjectUtils.getBigDecimal(rebateAccount, balFieldKey);
            // A null row value counts as zero; a non-null one must be a BigDecimal or the cast
            // below throws.
            BigDecimal updateValue = BigDecimal.ZERO;
            if (dataRow.get(srcFieldKey) != null) {
                updateValue = (BigDecimal) dataRow.get(srcFieldKey);
            }

            BigDecimal value;
            // Update type 0 adds and any other subtracts. Example: balance 500 and row value 120
            // give 620 and a change of 120 with type 0, otherwise 380 and a change of -120.
            if (StringUtils.equals(updateType, "0")) {
                //值相加
                value = balValue.add(updateValue);
                amountValue.put(balFieldKey, updateValue);
            } else {
                //从余额中扣减
                value = balValue.subtract(updateValue);
                amountValue.put(balFieldKey, BigDecimal.ZERO.subtract(updateValue));
            }
            rebateAccount.set(balFieldKey, value);
        }

        //余额 - 占用金额 = 可用余额
        BigDecimal balance = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
        BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
        // Example: balance 620 with occupied 200 gives available 420. This runs after all update
        // columns, so it sees the new values.
        rebateAccount.set("availablebalance", balance.subtract(occupyAmount));
        rebateAccount.set("updatedatetime", TimeServiceHelper.now());
    }

    //记录流水
    private static DynamicObject getFlowRecord(Map<String, Object> dataRow, long balUpdateRuleId, long rebateAccountId, Map<String, String> hasFlowFieldMap, String operateKey, String operateName,
                                               BigDecimal beforeAmount, BigDecimal afterAmount, JSONObject amountValue, DynamicObjectCollection flowTypes) {
        // Builds an unsaved flow record for one row: copies each mapped flow column from the row,
        // then sets amounts before and after, the signed change JSON, time, creator, the update
        // transaction of the row's flow type, status A, the operation and the account.
        DynamicObject flowRecord = BusinessDataServiceHelper.newDynamicObject("occba_flowrecord");
        flowRecord.set("balupdaterule", balUpdateRuleId);
        //流水字段
        for (Map.Entry<String, String> flowField : hasFlowFieldMap.entrySet()) {
            String flowFieldKey = flowField.getKey();
            String srcFieldKey = flowField.getValue();
            // The row key is the alias from getFlowFieldConfig, e.g. billno_flow, so the value
            // lands under the flow column name.
            Object flowValue = dataRow.get(srcFieldKey);
            flowRecord.set(flowFieldKey, flowValue);
        }

        flowRecord.set("beforeamount", beforeAmount);
        flowRecord.set("afteramount", afterAmount);
        // Stored as JSON text of balance column to signed change, e.g. {"balance":120}; rollbacks
        // parse it back.
        flowRecord.set("amountvalue", amountValue.toJSONString());
        flowRecord.set("createtime", TimeServiceHelper.now());
        flowRecord.set("creator", RequestContext.get().getCurrUserId());
        long balFlowTypeId = CommonUtils.stringToLong(dataRow.get("balflowtype"));
        // The transaction is set only when the row has a positive flow type found among the
        // queried types.
        if (balFlowTypeId > 0 && flowTypes != null) {
            DynamicObject flowType = flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == balFlowTypeId).findFirst().orElse(null);
            if (flowType != null) {
                Object updateTrans = flowType.get("updatetrans");
                flowRecord.set("transaction", updateTrans);
            }
        }
        // Status A marks a record whose effect is current; getFlowRecordData reads only these.
        flowRecord.set("flowstatus", "A");
        flowRecord.set("operation", operateKey);
        flowRecord.set("operationname", operateName);
        flowRecord.set("rebateaccount", rebateAccountId);
        return flowRecord;
    }

    // 根据原始流水对象生成一条新的回滚流水
    private static DynamicObject getFlowRecord(DynamicObject originFlowRecord,
                                               long rebateAccountId, String operateKey, String operateName,
                                               BigDecimal beforeAmount, BigDecimal afterAmount,
                                               JSONObject newAmountValue, DynamicObjectCollection flowTypes ) {

        // Builds a rollback flow record from the original by copying every property except id,
        // then overriding the amounts, change JSON, time, creator, status B, operation and
        // account. When the original's flow type is found, its rollback transaction is set, its
        // rollback flow type replaces the original type if positive, and changeamount flips sign.
        DynamicObject flowRecord = BusinessDataServiceHelper.newDynamicObject("occba_flowrecord");
        DataEntityPropertyCollection flowProperties = flowRecord.getDynamicObjectType().getProperties();
        for (IDataEntityProperty flowProperty : flowProperties) {
            String colKey = flowProperty.getName();
            if (StringUtils.equals(colKey, "id")) {
                continue;
            }
            flowRecord.set(colKey, originFlowRecord.get(colKey));
        }
        flowRecord.set("beforeamount", beforeAmount);
        flowRecord.set("afteramount", afterAmount);

        flowRecord.set("amountvalue", newAmountValue.toJSONString());

        flowRecord.set("createtime", TimeServiceHelper.now());
        flowRecord.set("creator", RequestContext.get().getCurrUserId());
        long balFlowTypeId = DynamicObjectUtils.getPkValue(originFlowRecord, "balflowtype");
        if (balFlowTypeId > 0 && flowTypes != null) {
            DynamicObject flowType = flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == balFlowTypeId)
                    .findFirst()
                    .orElse(null);
            if (flowType != null) {
                Object rollbackTrans = flowType.get("rollbacktrans");
                Long rollbackFlowTypeId = (Long) flowType.get("rollbackflowtype");
                // A rollback flow type of zero keeps the original flow type.
                if (rollbackFlowTypeId > 0) {
                    flowRecord.set("balflowtype", rollbackFlowTypeId);
                }
                flowRecord.set("transaction", rollbackTrans);
                // 变动金额改为反向值
                BigDecimal changeAmount = DynamicObjectUtils.getBigDecimal(flowRecord, "changeamount");
                // Example: a change amount of 120 becomes -120 on the rollback record.
                flowRecord.set("changeamount", changeAmount.multiply(new BigDecimal(-1)));
            }
        }
        // Status B keeps the rollback record out of later getFlowRecordData queries, which read
        // only status A.
        flowRecord.set("flowstatus", "B");
        flowRecord.set("operation", operateKey);
        flowRecord.set("operationname", operateName);
        flowRecord.set("rebateaccount", rebateAccountId);
        return flowRecord;
    }

    /**
     * 回滚资金池余额
     *
     * @param entityKey 单据标识
     * @param billId 单据ID
     * @param balUpdateRule 资金池更新规则
     * @param flowRecordData 流水记录
     * @param operateKey 操作
     * @return 返回处理结果
     */
    private static List<Map<String, Object>> saveRollbackRebateAccount(String entityKey, long billId,
                                                                       DynamicObject balUpdateRule,
                                                                       DynamicObject[] flowRecordData,
                                                                       String operateKey,
                                                                       String operateName, String updateType) {

        // Reverses a set of flow records: loads their accounts and flow types, then for each
        // record undoes the signed changes stored in amountvalue, recomputes available balance,
        // applies the optional negative check, and prepares a rollback flow record and statement
        // write-back. The accounts, statements and new records are then saved, and one success map
        // per new record is appended after any failure maps from the negative check.
        long beginRollbackTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d begin:%d", billId, beginRollbackTime));

        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        String negativeCtrl = DynamicObjectUtils.getString(balUpdateRule, "negativectrl");

        Set<Long> rebateAccountIds = new HashSet<>(0);
        Set<Long> balFlowTypeIds = new HashSet<>(0);
        // First pass gathers account and flow type ids so each kind loads with one call.
        for (DynamicObject flowRecordItem : flowRecordData) {
            long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
            rebateAccountIds.add(rebateAccountId);

            long balFlowTypeId = DynamicObjectUtils.getPkValue(flowRecordItem, "balflowtype");
            balFlowTypeIds.add(balFlowTypeId);
        }

        long beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d load资金池余额 begin:%d", billId, beginUpdateTime));
        List<DynamicObject> rebateAccountList = new ArrayList<>(0);
        if (rebateAccountIds.size() > 0) {
            MainEntityType rebateAccountType = EntityMetadataCache.getDataEntityType("ocdbd_rebateaccount");
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(rebateAccountIds.toArray(),
                    rebateAccountType);
            rebateAccountList.addAll(Arrays.asList(rebateAccounts));
        }
        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d load资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));


        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d query资金池流水类型 begin:%d", billId, beginUpdateTime));
        DynamicObjectCollection flowTypes = queryBalFlowType(balFlowTypeIds);
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d query资金池流水类型 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));


        beginUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 更新资金池 begin:%d", billId, beginUpdateTime));
        List<DynamicObject> flowRecordList = new ArrayList<>(0);
        List<DynamicObject> rebateStatementList = new ArrayList<>(0);
        DynamicObjectCollection updateEntryColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        // Records of one account reuse the same loaded object, so their reversals add up before
        // the single save.
        for (DynamicObject flowRecordItem : flowRecordData) {
            long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
            DynamicObject rebateAccount = rebateAccountList.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst()
                    .orElse(null);
            // A record whose account did not load ends the method with what has been gathered,
            // before any save.
            if (rebateAccount == null) {
                return checkResults;
            }

            DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();

            //更新账户
            BigDecimal beforeAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
            // amountvalue holds the signed changes written when the record was made, e.g.
            // {"balance":120}.
            String amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
            JSONObject amountValue = JSONObject.parseObject(amountValueStr);
            JSONObject newAmountValue = new JSONObject();
            if (amountValue != null && !amountValue.isEmpty()) {
                for (String amountKey : amountValue.keySet()) {
                    // Keys that are not properties of the account are skipped.
                    if (!properties.containsKey(amountKey)) {
                        continue;
                    }
                    //回滚操作时跳过不支持回滚的更新字段
                    if (updateType.equals("2")) {
                        // With update type 2, a column is skipped only when its update entry
                        // exists and has isrollback off; columns with no entry are still reversed.
                        DynamicObject updateEntry = updateEntryColl.stream()
                                .filter(x -> amountKey.equals(DynamicObjectUtils.getString(x, "updatebalcol"))).findFirst()
                                .orElse(null);
                        if (updateEntry != null) {
                            boolean isRollback = DynamicObjectUtils.getBoolean(updateEntry, "isrollback");
                            if (!isRollback) {
                                logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d %s不支持回滚", billId, amountKey));
                                continue;
                            }
                        }
                    }
                    BigDecimal amount = DynamicObjectUtils.getBigDecimal(rebateAccount, amountKey);
                    BigDecimal updateAmount = new BigDecimal(CommonUtils.convertObjectToString(amountValue.get(amountKey)));

                    // A positive or zero change is subtracted and a negative one added back.
                    // Example: a recorded 120 on a balance of 620 gives 500 and a new change of
                    // -120; a recorded -120 on 380 gives 500 and a change of 120.
                    if (updateAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        rebateAccount.set(amountKey, amount.subtract(updateAmount.abs()));
                        newAmountValue.put(amountKey, BigDecimal.ZERO.subtract(updateAmount.abs()));
                    } else {
                        rebateAccount.set(amountKey, amount.add(updateAmount.abs()));
                        newAmountValue.put(amountKey, updateAmount.abs());
                    }
                }
                // When every key was skipped there is nothing to reverse, so no rollback record is
                // made.
                if (newAmountValue.isEmpty()) {
                    continue;
                }
                BigDecimal balance = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
                BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
                rebateAccount.set("availablebalance", balance.subtract(occupyAmount));
                BigDecimal afterAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
                rebateAccount.set("updatedatetime", TimeServiceHelper.now());
                // 如果可用余额变为负数，则记录错误信息
                if (StringUtils.equals(negativeCtrl, "1")) {
                    // The failure map names the source bill number of the record, and the loop
                    // moves on to the next record.
                    Map<String, Object> checkResult = checkRebateAccount(rebateAccount, DynamicObjectUtils.getString(flowRecordItem, "sourcebillno"));
                    if (checkResult != null) {
                        checkResults.add(checkResult);
                        continue;
                    }
                }

                //保存流水记录
                DynamicObject flowRecord = getFlowRecord(flowRecordItem, rebateAccountId,
                        operateKey, operateName, beforeAmount, afterAmount,newAmountValue, flowTypes);
                // The new record carries the original's entry value, which the result loop uses to
                // find the original again.
                flowRecordList.add(flowRecord);

                //反写返利计算单
                DynamicObject rebateStatement = writeOffRebateStatement(rebateAccount, entityKey, billId);
                if (rebateStatement != null) {
                    rebateStatementList.add(rebateStatement);
                }
            }
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 更新资金池 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));


        //更新账户
        if (rebateAccountList.size() > 0) {
            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 保存资金池余额 begin:%d", billId, beginUpdateTime));
            // Every account loaded above is written, whether or not its values changed.
            SaveServiceHelper.update(rebateAccountList.toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 保存资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

            //反写返利结算单保存
            if (rebateStatementList.size() > 0) {
                beginUpdateTime = System.currentTimeMillis();
                logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 反写返利计算单 begin:%d", billId, beginUpdateTime));
                SaveServiceHelper.update(rebateStatementList.toArray(new DynamicObject[0]));
                closeUpdateTime = System.currentTimeMillis();
                logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 反写返利计算单 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));
            }

            //保存流水记录
            beginUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 保存资金池流水 begin:%d", billId, beginUpdateTime));

            SaveServiceHelper.save(flowRecordList.toArray(new DynamicObject[0]));
            closeUpdateTime = System.currentTimeMillis();
            logger.info(String.format("资金池余额更新接口-回滚资金池余额:%d 保存资金池流水 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginUpdateTime));

            for (DynamicObject flowRecord : flowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                long rollbackFlowRecordId = 0;
                long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecord, "rebateaccount");
                long entryId = DynamicObjectUtils.getLong(flowRecord, "entry");
                // The original is found by equal entry value; no match leaves rollbackflowrecordid
                // at 0.
                DynamicObject rollbackFlowRecord = Arrays.stream(flowRecordData).filter(x -> DynamicObjectUtils.getLong(x, "entry") == entryId).findFirst().orElse(null);
                if (rollbackFlowRecord != null) {
                    rollbackFlowRecordId = DynamicObjectUtils.getLong(rollbackFlowRecord, "id");
                }
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", ResManager.loadKDString("更新成功", "RebateAccountServiceHelper_2", "occ-occba-business",
                        new Object[0]));
                result.put("rebateaccountid", rebateAccountId);
                result.put("flowtype", "new");
                result.put("flowrecordid", DynamicObjectUtils.getPkValue(flowRecord));
                result.put("rollbackflowrecordid", rollbackFlowRecordId);
                checkResults.add(result);
            }
        }
        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("资金池余额更新接口:%d 回滚资金池余额 end:%d 耗时:%d ms", billId, closeUpdateTime, closeUpdateTime - beginRollbackTime));
        return checkResults;
    }

    /**
     * 回滚返利账户反写
     *
     * @param flowRecordData 流水记录
     */
    private static boolean saveRollbackRebateAccountEx(DynamicObject[] flowRecordData) {
        // Undoes each record's amountvalue on its account for the replay path, skipping records
        // whose rule or account no longer exists. Each account is loaded and saved per record, so
        // two records on one account apply one after the other. Any exception returns false, and
        // no negative check is made here.
        try {
            Object[] balUpdateRuleIds = Arrays.stream(flowRecordData)
                    .map(x -> DynamicObjectUtils.getPkValue(x, "balupdaterule"))
                    .distinct()
                    .toArray();
            MainEntityType balUpdateRuleType = EntityMetadataCache.getDataEntityType("ocdbd_balupdaterule");
            DynamicObject[] balUpdateRuleData = BusinessDataServiceHelper.load(balUpdateRuleIds, balUpdateRuleType);
            // No rule loaded at all is a failure, while a record with a missing rule is only
            // skipped.
            if (balUpdateRuleData == null || balUpdateRuleData.length == 0) {
                return false;
            }

            for (DynamicObject flowRecordItem : flowRecordData) {

                long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
                long balUpdateRuleId = DynamicObjectUtils.getPkValue(flowRecordItem, "balupdaterule");
                DynamicObject balUpdateRule = Arrays.stream(balUpdateRuleData)
                        .filter(x -> DynamicObjectUtils.getPkValue(x) == balUpdateRuleId).findFirst()
                        .orElse(null);
                if (balUpdateRule == null) {
                    continue;
                }
                boolean exist = QueryServiceHelper.exists("ocdbd_rebateaccount", rebateAccountId);
                if (!exist) {
                    continue;
                }

                DynamicObject rebateAccount = BusinessDataServiceHelper.loadSingle(rebateAccountId, "ocdbd_rebateaccount");
                DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();
                String amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
                JSONObject amountValue = JSONObject.parseObject(amountValueStr);
                if (amountValue == null || amountValue.isEmpty()) {
                    continue;
                }
                for (String amountKey : amountValue.keySet()) {
                    if (!properties.containsKey(amountKey)) {
                        continue;
                    }
                    BigDecimal amount = DynamicObjectUtils.getBigDecimal(rebateAccount, amountKey);
                    BigDecimal updateAmount = new BigDecimal(CommonUtils.convertObjectToString(amountValue.get(amountKey)));

                    // Same sign rule as saveRollbackRebateAccount: non-negative changes are
                    // subtracted, negative ones added back.
                    if (updateAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        rebateAccount.set(amountKey, amount.subtract(updateAmount.abs()));
                    } else {
                        rebateAccount.set(amountKey, amount.add(updateAmount.abs()));
                    }
                }

                BigDecimal balance = DynamicObjectUtils.getBigDecimal(rebateAccount, "balance");
                BigDecimal occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, "occupyamount");
                rebateAccount.set("availablebalance", balance.subtract(occupyAmount));
                SaveServiceHelper.save(new DynamicObject[]{rebateAccount});
            }
        } catch (Exception ex) {
            logger.error(String.format("资金池余额更新接口: saveRollbackRebateAccountEx ： %s", ex.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * 保存流水
     *
     * @param flowRecords 流水记录
     * @param flowStatus  状态
     */
    private static void saveFlowRecord(DynamicObject[] flowRecords, String flowStatus) {
        // Sets the status on every record in place and saves them in one call; null or empty input
        // does nothing.
        if (flowRecords == null || flowRecords.length <= 0) {
            return;
        }
        for (DynamicObject flowRecordItem : flowRecords) {
            flowRecordItem.set("flowstatus", flowStatus);
        }
        SaveServiceHelper.save(flowRecords);
    }

    /**
     * 判定账户是否更新失败
     *
     * @param rebateAccount 更新的账户
     * @param billNo        单据编号
     * @return 返回判定结果
     */
    private static Map<String, Object> checkRebateAccount(DynamicObject rebateAccount, String billNo) {
        // Returns null when available balance is zero or above, else a failure map whose message
        // holds the negative amount. Example: available -30 gives a shortfall message with -30 and
        // messagetype error.
        Map<String, Object> checkResult = null;
        //判断可用余额是否小于0
        BigDecimal availableBalance = DynamicObjectUtils.getBigDecimal(rebateAccount, "availablebalance");
        if (availableBalance.compareTo(BigDecimal.ZERO) < 0) {
            checkResult = new HashMap<>(0);
            checkResult.put("success", false);
            checkResult.put("billno", billNo);
            String message = String.format(
                    ResManager.loadKDString("资金池余额表-可用余额不足，可用余额短缺：%1$s", "RebateAccountServiceHelper_3",
                            "occ-occba-business", new Object[0]),
                    availableBalance);
            checkResult.put("message", message);
            checkResult.put("messagetype", "error");
            logger.info(String.format("资金池余额更新接口: checkRebateAccount ： %s", message));
        }
        return checkResult;
    }

    /**
     * Queries status-A flow records for the given source bills and entity, optionally narrowed by
     * operation and rule; an empty operation and a rule id of 0 or below add no filter. Only the
     * listed fields are read, so the rows serve matching, while full records are loaded separately
     * when needed.
     */
    private static DynamicObjectCollection getFlowRecordData(Set<Long> billIds, String updateOpKey, String entityKey,
                                                             long balUpdateRuleId) {
        QFilter qFilter = new QFilter("sourcebillid", "in", billIds);
        qFilter.and("flowstatus", "=", "A");
        qFilter.and("billentity", "=", entityKey);
        if (StringUtils.isNotEmpty(updateOpKey)) {
            qFilter.and("operation", "=", updateOpKey);
        }
        if (balUpdateRuleId > 0) {
            qFilter.and("balupdaterule", "=", balUpdateRuleId);
        }
        String selectFields = "id,operation,operationname,sourcebillid,billentity,flowstatus,balupdaterule,rebateaccount,balflowtype,entry";
        logger.info("资金池余额更新接口:getFlowRecordData查询资金池流水");
        return QueryServiceHelper.query("occba_flowrecord", selectFields, qFilter.toArray());
    }

    /**
     * 使用dataset获取数据
     *
     * @param fieldKeys       字段
     * @param row             行数据
     * @param balUpdateRuleId 余额更新规则ID
     * @return 返回行数据
     */
    private static Map<String, Object> getDataRowMap(List<String> fieldKeys, Row row, long balUpdateRuleId) {
        // Copies each dataset field into a map and adds the rule id; an error partway leaves the
        // map with the fields read so far.
        Map<String, Object> resultMap = new HashMap<>(0);
        try {
            for (String fieldKey : fieldKeys) {
                resultMap.put(fieldKey, row.get(fieldKey));
            }
            resultMap.put("balupdateruleid", balUpdateRuleId);
        } catch (Exception ex) {
            logger.error("资金池余额更新接口: getDataRowMap，错误原因:" + ex.getMessage());
        }
        return resultMap;
    }

    /**
     * 将dataset转换为list
     *
     * @param data dataset
     * @return 返回list
     */
    private static List<Map<String, Object>> getDataList(DataSet data, long balUpdateRuleId) {
        // Field names come from the row metadata, so map keys are exactly the aliases chosen in
        // getBillData.
        List<Map<String, Object>> dataList = new ArrayList<>(0);
        List<String> fieldKeys = Arrays.asList(data.getRowMeta().getFieldNames());
        for (Row row : data) {
            dataList.add(getDataRowMap(fieldKeys, row, balUpdateRuleId));
        }
        return dataList;
    }

    //根据数据配置返回字段集合
    public static void getConfigCol(MainEntityType srcEntityType, DynamicObjectCollection dataColl, Set<String> headCol,
                                    Set<String> entryCol, Set<String> subEntryCol, Map<String, String> entryKeyMap, String billColKey,
                                    String valTypeKey) {
        // Sorts the columns of configuration entries with value type 1 into header, entry and
        // sub-entry sets by where their first path part lives on the source entity, and records
        // the entry and sub-entry names. Example: belongorg.id on the header goes to headCol,
        // while qty on an entry named entryentity goes to entryCol with entryKeyMap entry set to
        // entryentity.
        for (DynamicObject data : dataColl) {
            String billCol = DynamicObjectUtils.getString(data, billColKey);
            String valType = DynamicObjectUtils.getString(data, valTypeKey);
            if (!StringUtils.equals(valType, "1") || StringUtils.isEmpty(billCol)) {
                continue;
            }
            // Only the part before the first dot is looked up, e.g. belongorg of belongorg.id.
            String[] proCols = billCol.split("\\.");
            IDataEntityProperty pro = srcEntityType.findProperty(proCols[0]);
            if (pro == null) {
                continue;
            }
            IDataEntityType proParent = pro.getParent();
            if (proParent == null) {
                continue;
            }
            String proName = proParent.getName();
            // An entry property itself counts as an entry column and names that entry. When
            // columns come from several entries, the last one seen wins in entryKeyMap.
            if (pro instanceof EntryProp) {
                entryCol.add(billCol);
                entryKeyMap.put("entry", pro.getName());
                continue;
            }
            // Properties of any other parent kind are ignored.
            if (proParent instanceof MainEntityType) {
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

    /**
     * Puts one property value into map. A base data property stores its primary key under colKey,
     * or, when unset, 0L for a long database type and a space character otherwise. Other
     * properties store the raw value under fullColKey.
     */
    private static void getColValue(IDataEntityProperty pro, Map<String, Object> map, DynamicObject data, String colKey, String fullColKey) {
        if (pro instanceof BasedataProp) {
            DynamicObject baseDyn = data.getDynamicObject(colKey);
            int dbType = ((BasedataProp) pro).getDbType();
            if (baseDyn == null) {
                if (dbType == DataType.LONG.getJdbcType()) {
                    map.put(colKey, 0L);
                } else {
                    map.put(colKey, ' ');
                }
            } else {
                map.put(colKey, baseDyn.getPkValue());
            }
        } else {
            map.put(fullColKey, data.get(colKey));
        }
    }

    /**
     * Reads the value of each entry column from one entry row, going through each dot-separated
     * part of the path and using the parts that are properties of this entry. Values land under
     * the part name for base data and under the full path otherwise.
     */
    private static Map<String, Object> getEntryValue(Set<String> entryCol, DynamicObject data, DataEntityPropertyCollection properties, String entityKey) {
        Map<String, Object> mapData = new HashMap<>(0);
        for (String fullCol : entryCol) {
            String[] cols = StringUtils.split(fullCol, ".");
            for (String col : cols) {
                //ocdma_saleorder_add单据的accounttypeid字段对应属性accounttype
                if (entityKey.equals("ocdma_saleorder_add") && col.equals("accounttypeid")) {
                    col = "accounttype";
                }
                String finalCol = col;
                IDataEntityProperty entryProperty = properties.stream()
                        .filter(x -> StringUtils.equals(x.getName(), finalCol)).findFirst().orElse(null);
                if (entryProperty == null) {
                    continue;
                }
                getColValue(entryProperty, mapData, data, col, fullCol);
            }
        }
        return mapData;
    }

    //处理字段
    public static void getBalUpdateBillData(MainEntityType srcEntityType, DynamicObject bill, Map<String, Object> mapHead,
                                            List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry, Set<String> headCol, Set<String> entryCol,
                                            Set<String> subEntryCol, String entryKey, String subEntryKey) {
        // 记录单据数据
        String entityKey = bill.getDataEntityType().getName();
        // Extracts one bill's values for the given column sets: header values into mapHead, one
        // map per entry row into mapEntry, and one map per sub-entry row into mapSubEntry. Entry
        // maps get an entryid of bill number and sequence, and sub-entry maps a detailid extending
        // it, which getBillData uses to merge values from several configurations. Example: the
        // second entry of bill SO-001 gets entryid SO-001_2 and its first sub-entry detailid
        // SO-001_2_1.
        mapHead.put("id", bill.getPkValue());

        //能够确保存在值的col--取值
        for (String col : headCol) {
            IDataEntityProperty property;
            //belongorg.id
            if (col.contains(".")) {
                // Only the first part of a dotted column is looked up, but the value is read with
                // the full column key.
                String[] proCols = col.split("\\.");
                property = srcEntityType.findProperty(proCols[0]);
            } else {
                property = srcEntityType.findProperty(col);
            }
            if (property == null) {
                continue;
            }
            getColValue(property, mapHead, bill, col, col);
        }
        // 处理单据体维度字段
        if (StringUtils.isNotEmpty(entryKey)) {
            DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(bill, entryKey);
            if (entryData != null) {

                // The seq field of every entry row is renumbered from 1 on the bill object itself
                // before ids are built, so entryid follows the current row order.
                int seq = 1;
                for (DynamicObject entryItem : entryData) {
                    entryItem.set("seq", seq);
                    seq++;
                }

                DataEntityPropertyCollection entryProperties = entryData.getDynamicObjectType().getProperties();
                for (DynamicObject entryItem : entryData) {
                    Map<String, Object> dimEntryItem = getEntryValue(entryCol, entryItem, entryProperties, entityKey);
                    String billNo = bill.getString("billno");
                    dimEntryItem.put("id", bill.getPkValue());
                    //序号
                    String entrySeq = entryItem.getString("seq");
                    String entryId = String.join("_", billNo, entrySeq);
                    dimEntryItem.put("entryid", entryId);
                    mapEntry.add(dimEntryItem);

                    // 处理单据体子维度字段
                    if (StringUtils.isNotEmpty(subEntryKey)) {
                        DynamicObjectCollection subEntryData = DynamicObjectUtils.getDynamicObjectCollection(entryItem,
                                subEntryKey);
                        if (subEntryData != null) {

                            int subSeq = 1;
                            for (DynamicObject subEntryItem : subEntryData) {
                                subEntryItem.set("seq", subSeq);
                                subSeq++;
                            }

                            DataEntityPropertyCollection subEntryProperties = subEntryData.getDynamicObjectType()
                                    .getProperties();
                            for (DynamicObject subEntryItem : subEntryData) {
                                Map<String, Object> dimSubItem = getEntryValue(subEntryCol, subEntryItem,
                                        subEntryProperties, entityKey);
                                dimSubItem.put("id", bill.getPkValue());
                                dimSubItem.put("entryid", entryId);
                                //序号
                                String subEntrySeq = subEntryItem.getString("seq");
                                String detailId = String.join("_", entryId, subEntrySeq);
                                dimSubItem.put("detailid", detailId);
                                mapSubEntry.add(dimSubItem);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void getBalUpdateBillData (List<Map<String, Object>> resultList, DynamicObject bill,
                                              DynamicObjectCollection dataColl, String entityKey, String valTypeKey, String balColKey,
                                              String billColKey, String fixedValueKey) {

        // Runs one configuration collection over one bill: sorts its columns into header, entry
        // and sub-entry sets, extracts the bill's values, and merges them into resultList. A null
        // or empty collection adds nothing.
        Set<String> headCol = new HashSet<>(0);
        Set<String> entryCol = new HashSet<>(0);
        Set<String> subEntryCol = new HashSet<>(0);
        Map<String, Object> mapHead = new HashMap<>(0);
        Map<String, String> entryKeyMap = new HashMap<>(0);
        List<Map<String, Object>> mapEntry = new ArrayList<>(0);
        List<Map<String, Object>> mapSubEntry = new ArrayList<>(0);
        //获取字段表现形式
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        if (dataColl != null && dataColl.size() > 0) {
            //配置对应的字段
            getConfigCol(srcEntityType, dataColl, headCol, entryCol, subEntryCol, entryKeyMap, billColKey, valTypeKey);
            // Entry and sub-entry names come from getConfigCol; without them only header values
            // are extracted.
            String entryKey = null;
            if (entryKeyMap.containsKey("entry")) {
                entryKey = entryKeyMap.get("entry");
            }
            String subEntryKey = null;
            if (entryKeyMap.containsKey("subentry")) {
                subEntryKey = entryKeyMap.get("subentry");
            }
            getBalUpdateBillData(srcEntityType, bill, mapHead, mapEntry, mapSubEntry, headCol, entryCol, subEntryCol,
                    entryKey, subEntryKey);
            getBillData(resultList, dataColl, mapHead, mapEntry, mapSubEntry, valTypeKey, balColKey, billColKey,
                    fixedValueKey);
        }
    }

    // 处理需要的数据
    public static void getBillData(List<Map<String, Object>> resultList, DynamicObjectCollection cfgColl,
                                   Map<String, Object> mapHead, List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry, String valTypeKey,
                                   String balColKey, String billColKey, String fixedValueKey) {

        // Merges one configuration's values into resultList at the finest level available: one
        // item per sub-entry row keyed by detailid, else one per entry row keyed by entryid, else
        // one per bill keyed by id. An existing item with the same key is updated in place, so the
        // dimension, update and flow configurations of a bill end up in shared items.
        if (!mapSubEntry.isEmpty()) {
            for (Map<String, Object> mapSubItem : mapSubEntry) {
                // Sub-entry rows need their parent entry row to pick up entry values.
                if (mapEntry.isEmpty()) {
                    continue;
                }
                Object billId = mapSubItem.get("id");
                Object entryId = mapSubItem.get("entryid");
                Object detailId = mapSubItem.get("detailid");
                // 直接找出对应的子维度
                Map<String, Object> dataItem = resultList.stream().filter(x -> detailId.equals(x.get("detailid")))
                        .findFirst().orElse(null);
                if (dataItem == null) {
                    dataItem = new HashMap<>(0);
                }
                Map<String, Object> mapEntryItem = mapEntry.stream().filter(x -> x.get("entryid").equals(entryId))
                        .findFirst().orElse(null);
                if (mapEntryItem == null) {
                    continue;
                }
                setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, valTypeKey, balColKey, billColKey, fixedValueKey);
                // The key fields are set only on items newly added; existing ones already carry
                // them.
                boolean isExists = resultList.stream().anyMatch(x -> detailId.equals(x.get("detailid")));
                if (!isExists) {
                    dataItem.put("id", billId);
                    dataItem.put("entryid", entryId);
                    dataItem.put("detailid", detailId);
                    resultList.add(dataItem);
                }
            }
        } else if (!mapEntry.isEmpty()) {
            for (Map<String, Object> mapEntryItem : mapEntry) {
                // Entry level has no sub-entry values, so an empty map is passed for them.
                Map<String, Object> mapSubItem = new HashMap<>(0);
                Object billId = mapEntryItem.get("id");
                Object entryId = mapEntryItem.get("entryid");
                Map<String, Object> dataItem = resultList.stream().filter(x -> entryId.equals(x.get("entryid")))
                        .findFirst().orElse(null);
                if (dataItem == null) {
                    dataItem = new HashMap<>(0);
                }
                setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, valTypeKey, balColKey, billColKey, fixedValueKey);

                boolean isExists = resultList.stream().anyMatch(x -> entryId.equals(x.get("entryid")));
                if (!isExists) {
                    dataItem.put("id", billId);
                    dataItem.put("entryid", entryId);
                    resultList.add(dataItem);
                }
            }
        } else if (!mapHead.isEmpty()) {
            Map<String, Object> mapEntryItem = new HashMap<>(0);
            Map<String, Object> mapSubItem = new HashMap<>(0);
            Object id = mapHead.get("id");
            // Header level matches on id. Example: a bill with header-only columns yields one item
            // holding its id and mapped columns.
            Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("id").equals(id)).findFirst().orElse(null);
            if (dataItem == null) {
                dataItem = new HashMap<>(0);
            }
            setDataItem(cfgColl, dataItem, mapHead, mapEntryItem, mapSubItem, valTypeKey, balColKey, billColKey, fixedValueKey);

            boolean isExists = resultList.stream().anyMatch(x -> x.get("id").equals(id));
            if (!isExists) {
                dataItem.put("id", id);
                resultList.add(dataItem);
            }
        }
    }

    /**
     * 获取单据数据
     *
     * @param balUpdateRule 资金池余额更新规则
     * @param bills         单据
     * @return 返回源单数据
     */
    public static List<Map<String, Object>> getBillData(DynamicObject balUpdateRule, DynamicObject[] bills,
                                                        String entityKey) {

        // Builds the delete-path rows of one rule from in-memory bills: bills without any flow
        // record are skipped, and for the others the dimension, update and flow configurations are
        // extracted and merged into shared items, each stamped with the rule id.
        List<Map<String, Object>> resultList = new ArrayList<>(0);
        for (DynamicObject bill : bills) {

            long billId = DynamicObjectUtils.getPkValue(bill);
            //校验该单据是否存在交易流水
            QFilter qFilter = new QFilter("sourcebillid", "=", billId);
            // The check uses only the source bill id, with no filter on entity, rule or status.
            if (!QueryServiceHelper.exists("occba_flowrecord", qFilter.toArray())) {
                continue;
            }

            // 获取数据
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);

            // 维度配置字段:<bal,bill>
            DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
            getBalUpdateBillData(resultList, bill, dimDataColl, entityKey, "dimvaltype", "dimbalcol", "dimbillcol", "dimfixedvalue");

            // 更新数据配置字段
            DynamicObjectCollection updateDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
                    "updatedataentity");
            // Update configurations get no fixed-value key, so only their bill columns are copied.
            getBalUpdateBillData(resultList, bill, updateDataColl, entityKey, "updatevaltype", "updatebalcol",
                    "updatebillcol", null);

            //流水数据配置字段
            DynamicObjectCollection flowDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
                    "flowdataentity");
            getBalUpdateBillData(resultList, bill, flowDataColl, entityKey, "flowvaltype", "flowcol", "flowbillcol", "flowfixedvalue");

            // The stamp runs over every item gathered so far, all of which belong to this one
            // rule.
            for (Map<String, Object> result : resultList) {
                result.put("balupdateruleid", balUpdateRuleId);
            }
        }
        return resultList;
    }

    /**
     * Copies a value only when the source map has the bill column, so header, entry and sub-entry
     * maps can all be tried in turn.
     */
    public static void setDataItem(Map<String, Object> mapData, Map<String, Object> dataItem, String colName, String billCol) {
        if (!mapData.isEmpty() && mapData.containsKey(billCol)) {
            dataItem.put(colName, mapData.get(billCol));
        }
    }

    /**
     * Fills one result item from one configuration collection. Value type 1 copies the bill column
     * from header, entry and sub-entry in that order, a later source overwriting an earlier one.
     * Value type 4 with a fixed-value key, or type 2 in the flowdataentity collection, stores the
     * CRFormula expression.
     */
    public static void setDataItem(DynamicObjectCollection cfgColl, Map<String, Object> dataItem, Map<String, Object> billHead,
                                   Map<String, Object>  billEntry, Map<String, Object> billSubEntry, String valTypeKey,
                                   String colKey, String billColKey, String fixedValueKey) {
        // The collection's type name tells the flow configuration apart, the only place where type
        // 2 reads a fixed value.
        String entryName = cfgColl.getDynamicObjectType().getName();
        for (DynamicObject cfg : cfgColl) {
            String valType = DynamicObjectUtils.getString(cfg, valTypeKey);
            String colName = DynamicObjectUtils.getString(cfg, colKey);
            String billCol = DynamicObjectUtils.getString(cfg, billColKey);
            if (StringUtils.equals(valType, "1")) {
                setDataItem(billHead, dataItem, colName, billCol);
                setDataItem(billEntry, dataItem, colName, billCol);
                setDataItem(billSubEntry, dataItem, colName, billCol);
            } else if ((StringUtils.equals(valType, "4") && StringUtils.isNotEmpty(fixedValueKey)) ||
                    (StringUtils.equals(valType, "2") && StringUtils.isNotEmpty(fixedValueKey)
                            && StringUtils.equals(entryName, "flowdataentity"))) {
                String fixedValue = DynamicObjectUtils.getString(cfg, fixedValueKey);
                CRFormula formula = SerializationUtils.fromJsonString(fixedValue, CRFormula.class);
                String expression = formula.getExpression();
                dataItem.put(colName, expression);
            }
        }
    }

    /**
     * 字符串转化为QFilter
     *
     * @param entityKey    单据
     * @param filterString 过滤条件字符串
     * @return 返回QFilter
     */
    private static QFilter filterStringToQFilter(String entityKey, String filterString) {
        // No formula means no extra condition; 1=1 keeps the filter array usable.
        if (StringUtils.isEmpty(filterString)) {
            return QFilter.of("1=1");
        }
        // The JSON holds a CRCondition; FilterBuilder turns it into a QFilter on the source
        // entity, with a UserService for user-dependent conditions.
        CRCondition condition = SerializationUtils.fromJsonString(filterString, CRCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityKey),
                condition.getFilterCondition());
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb.getQFilter();
    }

    /**
     * 获取匹配条件的更新规则
     *
     * @param entityKey  单据
     * @param operateKey 本次操作
     * @return 返回更新规则
     */
    private static List<DynamicObject> getBalUpdateRule(String entityKey, String operateKey) {
        // Loads rules for the entity that are in status BillStatus.C and enabled, and whose update
        // or rollback operation list contains the key, then sorts them by priority ascending.
        QFilter qFilter = new QFilter("srcbill", "=", entityKey);
        qFilter.and("status", "=", BillStatus.C);
        qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // The lists are matched with commas on both sides. Example: ,save,submit, matches
        // %,submit,% but not a key that is only part of a name, such as sub.
        QFilter operateFilter = new QFilter("updateopval", "like", "%," + operateKey + ",%");
        operateFilter.or("rollbackopval", "like", "%," + operateKey + ",%");
        qFilter.and(operateFilter);
        List<String> fieldKeys = getBalUpdateRuleFieldKeys();
        String selectFields = StringUtils.join(fieldKeys.toArray(), ",");
        DynamicObject[] updateRules = BusinessDataServiceHelper.load("ocdbd_balupdaterule", selectFields,
                qFilter.toArray());
        // The stream sort is stable, so equal priorities keep the order of the load.
        return Arrays.stream(updateRules).sorted(Comparator.comparing(x -> x.getInt("priority")))
                .collect(Collectors.toList());
    }

    /**
     * 获取单据编码
     *
     * @return 返回编码
     */
    public static String getRebateAccountCode() {
        // Makes a throwaway account object so the code rule service can compute a number for the
        // entity; throws a business exception when no code rule applies.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        // 获取编码规则编码
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(),
                dynamicObject, null);
        if (codeRule != null) {
            //根据编码规则设置单据编码
            return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
        } else {
            throw new KDBizException(ResManager.loadKDString("请启用编码规则", "RebateAccountServiceHelper_4",
                    "occ-occba-business", new Object[0]));
        }
    }

    /**
     * Returns the property path qualified by its entry names, null for a blank column and an empty
     * string when the first part is not a property; callers test both with isEmpty.
     */
    public static String getColFullColKey(MainEntityType entity, String col) {
        if (StringUtils.isBlank(col)) {
            return null;
        }
        String[] proCols = col.split("\\.");
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        if (pro == null) {
            return "";
        }
        return getFullColKey(pro.getParent(), col);
    }

    /**
     * Prefixes the entry names walking up to the main entity. Example: qty on sub-entry
     * subentryentity of entry entryentity gives entryentity.subentryentity.qty, while a header
     * field stays as it is.
     */
    public static String getFullColKey(IDataEntityType parent, String colKey) {
        if (parent instanceof MainEntityType) {
            return colKey;
        }
        return getFullColKey(parent.getParent(), parent.getName() + "." + colKey);
    }

    // 获取规则全部字段Key
    private static List<String> getBalUpdateRuleFieldKeys() {
        // The field list for loading rules; dotted names select the columns of the three
        // configuration entries, and the rule fields read by the methods here come from this list.
        List<String> fieldKeys = new ArrayList<>(0);
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("srcbill");
        fieldKeys.add("balobj");
        fieldKeys.add("updatetype");
        fieldKeys.add("updateopval");
        fieldKeys.add("updateopname");
        fieldKeys.add("rollbackopval");
        fieldKeys.add("rollbackopname");
        fieldKeys.add("status");
        fieldKeys.add("enable");
        fieldKeys.add("negativectrl");
        fieldKeys.add("datafilterformula");
        fieldKeys.add("priority");
        fieldKeys.add("autoreoprollback");
        // 维度配置字段:<bal,bill>
        fieldKeys.add("dimdataentity.id");
        fieldKeys.add("dimdataentity.seq");
        fieldKeys.add("dimdataentity.dimbalcol");
        fieldKeys.add("dimdataentity.dimbalcolname");
        fieldKeys.add("dimdataentity.dimvaltype");
        fieldKeys.add("dimdataentity.dimbillcolname");
        fieldKeys.add("dimdataentity.dimbillcol");
        fieldKeys.add("dimdataentity.dimfixedvalue");
        fieldKeys.add("dimdataentity.dimfixedvaluetext");

        // 更新数据配置字段
        fieldKeys.add("updatedataentity.id");
        fieldKeys.add("updatedataentity.seq");
        fieldKeys.add("updatedataentity.updatebalcol");
        fieldKeys.add("updatedataentity.updatebalcolname");
        fieldKeys.add("updatedataentity.updatevaltype");
        fieldKeys.add("updatedataentity.updatebillcolname");
        fieldKeys.add("updatedataentity.updatebillcol");
        fieldKeys.add("updatedataentity.isrollback");

        // 流水数据配置字段
        fieldKeys.add("flowdataentity.id");
        fieldKeys.add("flowdataentity.seq");
        fieldKeys.add("flowdataentity.flowcol");
        fieldKeys.add("flowdataentity.flowcolname");
        fieldKeys.add("flowdataentity.flowvaltype");
        fieldKeys.add("flowdataentity.flowbillcolname");
        fieldKeys.add("flowdataentity.flowbillcol");
        fieldKeys.add("flowdataentity.flowfixedvalue");
        fieldKeys.add("flowdataentity.flowfixedvaluetext");
        return fieldKeys;
    }

    /**
     * Finds the localized name of an entity operation by key. Operations without a type or that
     * are not entity operations are skipped; null comes back when nothing matches, and when
     * several match the last one wins.
     */
    public static String getOperationItem(String entityKey, String opValue) {
        String opName = null;
        if (StringUtils.isEmpty(entityKey)) {
            return null;
        }
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityKey);
        for (Map<String, Object> op : ops) {
            if (!op.containsKey("type")) {
                continue;
            }
            String opType = (String) op.get("type");
            if (OperationTypeCache.isEntityOperation(opType)) {
                String opItemKey = (String)op.get("key");
                if (op.containsKey("name") && opItemKey.equals(opValue)) {
                    Map<String, String> map = (Map<String, String>) op.get("name");
                    if(map != null) {
                        opName = LocaleString.fromMap(map).getLocaleValue();
                    }
                }
            }
        }
        return opName;
    }
}
