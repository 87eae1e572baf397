/*
 * Checks, bill by bill, whether any rebate account touched by the given records still has a
 * nonzero summed change amount in the flow records, and reports each such bill as failed.
 * getSaleOrderAccountOccupyResult groups the records by bill number, looks up the accounts through
 * the rebate calculate helper, and takes the sums from queryRebateAccountRecord. That query
 * filters flow records by each record's dimensions and four transaction types and groups by those
 * dimensions. It keys each sum with getKey so a record can find its sum through
 * getAccountRecordKey.
 */
package kd.occ.occba.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.business.rebateservice.RebateCalculateHelper;
import kd.occ.occba.common.enums.RecordUpdateTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class RebateAccountHelper {

    /**
     * Flow record columns read by the query; all but changeamount are grouping dimensions.
     */
    private static final String RECORD_COLS = String.join(",", "org", "changeamount", "customer", "accout", "stmcurrency",
            "receivechannel", "sourcebillid", "sourcebillno", "billentity","channel");


    /**
     * 检测单据对应的资金池账户发生金额不为0则报错
     *
     * @param paramList 需要扣减的账户
     */
    public static List<ServiceResult> getSaleOrderAccountOccupyResult(List<AccountRecord> paramList) {
        // Null or empty input returns an empty list, which also keeps the flow record query from
        // running.
        if (CollectionUtils.isEmpty(paramList)) {
            return new ArrayList<>(0);
        }
        // One result per distinct bill number; its bill id is taken from the first record of that
        // group.
        Map<String, List<AccountRecord>> paramAccountMap = paramList.stream().collect(Collectors.groupingBy(AccountRecord::getSourceBillNo));
        List<ServiceResult> resultList = new ArrayList<>(paramAccountMap.size());
        // 查询调账账户信息
        Map<String, DynamicObject> rebateAccountMap = RebateCalculateHelper.getQueryRebateAccountInfoMap(paramList);
        Map<String, BigDecimal> recordChangeAmountMap = queryRebateAccountRecord(paramList);
        for (Map.Entry<String, List<AccountRecord>> param : paramAccountMap.entrySet()) {
            List<AccountRecord> checkAccountList = param.getValue();
            ServiceResult serviceResult = new ServiceResult();
            serviceResult.setSuccess(true);
            serviceResult.setBillId(checkAccountList.get(0).getSourceBillId());
            serviceResult.setBillNo(param.getKey());
            List<String> accountNoList = new ArrayList<>(3);
            for(AccountRecord accountRecord : checkAccountList){
                // A record counts only when its sum is found, is nonzero and its account exists.
                // For example, a bill with two records summing 0 and 50, the second with account
                // number A001, fails with A001 in the message.
                BigDecimal changeAmount = recordChangeAmountMap.get(getAccountRecordKey(accountRecord));
                DynamicObject account = rebateAccountMap.get(accountRecord.getKey());
                if(null == changeAmount || changeAmount.compareTo(BigDecimal.ZERO) == 0 || null == account){
                    continue;
                }
                accountNoList.add(DynamicObjectUtils.getString(account,"number"));
            }
            // Failing bills list every offending account number joined by the Chinese enumeration
            // comma; a bill with none stays successful.
            if(CollectionUtils.isNotEmpty(accountNoList)){
                serviceResult.setSuccess(false);
                serviceResult.setErrorMsg(String.format(ResManager.loadKDString("编码为%1$s的资金池账户对应的发生金额不为0。",
                        "RebateAccountHelper_0", "occ-occba-business", new Object[0]), String.join("、", accountNoList)));
            }
            resultList.add(serviceResult);
        }
        return resultList;
    }

    private static Map<String,BigDecimal> queryRebateAccountRecord(List<AccountRecord> paramList){
        QFilter filter = buildRebateAccountRecordFilters(paramList);
        DataSet dataSet = QueryServiceHelper.queryDataSet(RebateAccountHelper.class.getName(), "occba_flowrecord",
                RECORD_COLS, filter.toArray(), null);
        // Groups by every filter dimension so each sum covers exactly one account and source bill
        // combination.
        GroupbyDataSet groupby = dataSet.groupBy(new String[]{"org","customer","accout","stmcurrency",
                "receivechannel","channel","sourcebillid","sourcebillno","billentity"});
        groupby = groupby.sum("changeamount");
        DataSet dataSet2 = groupby.finish();
        // Capacity is only a size hint from the record count.
        Map<String,BigDecimal> map = new HashMap<>(paramList.size());
        for(Row row : dataSet2){
            map.put(getKey(row),row.getBigDecimal("changeamount"));
        }
        return map;
    }

    /**
     * Must produce the same text as getKey for the same account and bill. AccountRecord.getKey
     * therefore has to yield the org, channel, customer, currency, account and receive channel ids
     * in getKey's order, joined by underscores; otherwise no sum is found for the record.
     */
    private static String getAccountRecordKey(AccountRecord accountRecord){
        return String.format("%s_%d_%s_%s",accountRecord.getKey(),accountRecord.getSourceBillId(),
                accountRecord.getSourceBillNo(),accountRecord.getBillEntity());
    }
    /**
     * Builds the lookup key from a grouped row: six ids, then bill id, bill number and entity,
     * joined by underscores.
     */
    private static String getKey(Row row){
        return String.format("%d_%d_%d_%d_%d_%d_%d_%s_%s",row.getLong("org"),row.getLong("channel"),
                row.getLong("customer"),row.getLong("stmcurrency"),row.getLong("accout"),
                row.getLong("receivechannel"),
                row.getLong("sourcebillid"),row.getString("sourcebillno"),
                row.getString("billentity"));
    }

    private static QFilter buildRebateAccountRecordFilters(List<AccountRecord> paramList) {
        // Starts from a condition that is always false so each record's filter can be OR-ed on;
        // with no records nothing matches.
        QFilter filters = new QFilter("1", "!=", 1);
        if (CollectionUtils.isEmpty(paramList)) {
            return filters;
        }

        for (AccountRecord account : paramList) {
            // Each record contributes one AND of all nine dimensions, so only its own flow records
            // match.
            QFilter filter = new QFilter("org", "=", account.getOrgId());
            filter.and("channel", "=", account.getChannelId());
            filter.and("customer", "=", account.getCustomerId());
            filter.and("accout", "=", account.getAccountType());
            filter.and("stmcurrency", "=", account.getCurrencyId());
            filter.and("receivechannel", "=", account.getReceiveChannelId());

            filter.and("sourcebillid", "=", account.getSourceBillId());
            filter.and("sourcebillno", "=", account.getSourceBillNo());
            filter.and("billentity", "=", account.getBillEntity());
            filters.or(filter);
        }
        // Only flow records of these four transaction types are summed; the transaction condition
        // is ANDed with the whole OR group.
        List<String> transactionList = new ArrayList<>(4);
        transactionList.add(RecordUpdateTypeEnum.APPLY.getValue());
        transactionList.add(RecordUpdateTypeEnum.DJSF.getValue());
        transactionList.add(RecordUpdateTypeEnum.DDGB.getValue());
        transactionList.add(RecordUpdateTypeEnum.DDFGB.getValue());
        QFilter totalFilter = new QFilter("transaction","in",transactionList);
        totalFilter = totalFilter.and(filters);
        return totalFilter;
    }
}
