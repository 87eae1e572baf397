/*
 * Reads rebate accounts and stops a balance adjustment bill from touching an account that another
 * submitted adjustment bill already covers. Account lookups filter ocdbd_rebateaccount on org,
 * customer, channel, account type and settlement currency, and the newer overload adds the
 * receiving channel. The duplicate check walks the entries of an adjustment bill. For each entry
 * it asks occba_balanceadjust whether another bill in status "B" has an entry with the same keys.
 * The adjustment type decides whether that search is keyed on the org and customer or on the
 * receiving channel. The first match yields a localized message; the deprecated
 * checkAdjustAccountExist throws that message instead of returning it.
 */
package kd.occ.occba.business.rebate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class RebateHelper {
    /**
     * Appended to a reference property so that, for example, "customer" + ".name" reads the name
     * of the referenced customer.
     */
    private static final String   CONS_NAME = ".name";
    /**
     * One shared processor serves every call to getAccountBalance4Order.
     */
    private static final RebateProcessor processor = new RebateProcessor();

    public static BigDecimal getAccountBalance4Order(long org, long customer, long accountType, long currency) {
        return processor.getAccountBalance4Order(org, customer, accountType, currency);
    }

    /**
     * 获取客户指定组织的账户
     * 
     * @param orgId
     *            组织id
     * @param customerId
     *            客户id
     * @param accountTypeId
     *            账户类型id
     * @param currencyId
     *            币种id
     * @return 账户余额信息
     */
    @Deprecated
    public static DynamicObject getRebateAccount(long orgId, long customerId,long channelId, long accountTypeId, long currencyId) {
        // Deprecated lookup: it has no receivechannel condition, and it reads through ORM queryOne
        // rather than loading a fixed property list.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("customer", "=", customerId));
        filter.and(new QFilter("channel", "=", channelId));
        filter.and(new QFilter("accounttype", "=", accountTypeId));
        filter.and(new QFilter("setcurrency", "=", currencyId));
        return ORM.create().queryOne("ocdbd_rebateaccount", filter.toArray());
    }
    /**
     * 获取客户指定组织的账户
     * 
     * @param orgId
     *            组织id
     * @param customerId
     *            客户id
     * @param accountTypeId
     *            账户类型id
     * @param currencyId
     *            币种id
     * @return 账户余额信息
     */
    public static DynamicObject getRebateAccount(long orgId, long customerId,long channelId, long accountTypeId, long currencyId,long receiveChannelId) {
        // Same five conditions as the deprecated overload plus receivechannel, all joined with
        // AND.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("customer", "=", customerId));
        filter.and(new QFilter("channel", "=", channelId));
        filter.and(new QFilter("accounttype", "=", accountTypeId));
        filter.and(new QFilter("setcurrency", "=", currencyId));
        filter.and(new QFilter("receivechannel", "=", receiveChannelId));
        // Only the properties listed here are requested, so a caller that needs another field of
        // the account must add it to this list.
        return BusinessDataServiceHelper.loadSingle("ocdbd_rebateaccount", "id,org,customer,number,channel,accounttype,currency,setcurrency,occupyamount,balance,updatedatetime,availablebalance,receivechannel,type",filter.toArray());
    }
    /**
     * 前端校验单据重复性数据
     */
    public static String getAdjustAccountInfoCheckMsg(DynamicObject adjustBill) {

        // An adjustType of "B" in any letter case selects the receiving channel check; any other
        // value, null included, selects the org check.
        String adjustType = DynamicObjectUtils.getString(adjustBill, "adjusttype");
        DynamicObject org = DynamicObjectUtils.getDynamicObject(adjustBill, "org");
        DynamicObject receiveChannel = DynamicObjectUtils.getDynamicObject(adjustBill, "receivechannel");
        // Entries are checked in order, and the first one with a conflict decides the returned
        // message.
        DynamicObjectCollection entryInfoList = adjustBill.getDynamicObjectCollection("entryentity");
        boolean isExists = false;
        for(DynamicObject entryInfo : entryInfoList) {
             // Both the org and receivechannel ids are read on each pass, but
             // checkAccountInfoExist uses only the one that matches the adjustment type.
             isExists = RebateHelper.checkAccountInfoExist(entryInfo, DynamicObjectUtils.getPkValue(adjustBill, "org"), DynamicObjectUtils.getPkValue(adjustBill, "receivechannel"), DynamicObjectUtils.getPkValue(adjustBill), adjustType);
             if (isExists) {
                 if ("B".equalsIgnoreCase(adjustType)) {
                     return buildChannelErrorMessage(entryInfo, receiveChannel);
                 } else {
                   return buildOrgErrorMessage(entryInfo, org);
                 }
             }
        }
        // An empty string means that no entry conflicts with another submitted bill.
        return "";
    }
    
    private static String buildOrgErrorMessage(DynamicObject entryInfo, DynamicObject org) {
        // The org name comes from the bill header and the other four names from the entry's
        // references, in the order of placeholders %1$s to %5$s.
        return String.format(ResManager.loadKDString(
                "组织为【%1$s】，客户为【%2$s】，渠道为【%3$s】，账户类型为【%4$s】，币别为【%5$s】的激励账户已存在于提交状态的调整单中，不允许重复调整。",
                "RebateHelper_0", "occ-occba-business", new Object[0]),
            DynamicObjectUtils.getString(org, "name"), entryInfo.getString("customer" + CONS_NAME),
            entryInfo.getString("channel" + CONS_NAME),
            entryInfo.getString("accounttype" + CONS_NAME),
            entryInfo.getString("currency" + CONS_NAME));
    }

    private static String buildChannelErrorMessage(DynamicObject entryInfo, DynamicObject receiveChannel) {
        // Only the entry's channel, account type and currency names fill the three placeholders.
        return String.format(ResManager.loadKDString(
                "渠道为【%1$s】，账户类型为【%2$s】，币别为【%3$s】的激励账户已存在于提交状态的调整单中，不允许重复调整。",
                "RebateHelper_1", "occ-occba-business", new Object[0]),
            entryInfo.getString("channel" + CONS_NAME),
            entryInfo.getString("accounttype" + CONS_NAME),
            entryInfo.getString("currency" + CONS_NAME));
    }
    private static boolean checkOrgTypeForAdjustEntry(DynamicObject entryInfo, long orgId, long billId) {
        long customerId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("customer"));
        long accountTypeId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("accounttype"));
        long currencyId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("currency"));
        long channelId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("channel"));
        // Excluding the bill's own id stops a bill that is already saved from matching itself. The
        // status "B" and type "A" conditions limit the search to org-type bills in that status. A
        // non-"B" type such as "C" is therefore still compared only against type "A" bills.
        QFilter filters = new QFilter("id", "!=", billId);
        filters.and("org", "=", orgId);
        filters.and("billstatus", "=", "B");
        filters.and("adjusttype", "=", "A");
        filters.and("entryentity.customer", "=", customerId);
        filters.and("entryentity.channel", "=", channelId);
        filters.and("entryentity.accounttype", "=", accountTypeId);
        filters.and("entryentity.currency", "=", currencyId);
        return QueryServiceHelper.exists("occba_balanceadjust", filters.toArray());
    }
    
    private static boolean checkChannelTypeForAdjustEntry(DynamicObject entryInfo, long receiveChannelId, long billId) {
        long accountTypeId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("accounttype"));
        long currencyId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("currency"));
        long channelId = DynamicObjectUtils.getPkValue(entryInfo.getDynamicObject("channel"));
        // Unlike the org check, there are no org or customer conditions; the header's
        // receivechannel takes their place.
        QFilter filters = new QFilter("id", "!=", billId);
        filters.and("billstatus", "=", "B");
        filters.and("adjusttype", "=", "B");
        filters.and("receivechannel", "=", receiveChannelId);
        filters.and("entryentity.channel", "=", channelId);
        filters.and("entryentity.accounttype", "=", accountTypeId);
        filters.and("entryentity.currency", "=", currencyId);
        return QueryServiceHelper.exists("occba_balanceadjust", filters.toArray());
    }
    
    private static boolean checkAccountInfoExist(DynamicObject entryInfo, long orgId, long receiveChannelId, long pkValue, String adjustType) {
        // Same case-insensitive "B" test as getAdjustAccountInfoCheckMsg, so both choose the same
        // branch for a given type.
        if ("B".equalsIgnoreCase(adjustType)) {
            return RebateHelper.checkChannelTypeForAdjustEntry(entryInfo, receiveChannelId, pkValue);
        } else {
            return RebateHelper.checkOrgTypeForAdjustEntry(entryInfo, orgId, pkValue);
        }
    }
    /*
     * 检查余额调整单是否存在账户
     */
    @Deprecated
    public static void checkAdjustAccountExist(long pkValue,long orgId, long customerId, long accountTypeId, long currencyId, long channelId, String... entityKey) {
        // Has no adjusttype condition, so a submitted bill of either type with matching entry keys
        // counts as a conflict.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("entryentity.customer", "=", customerId));
        filter.and(new QFilter("entryentity.channel", "=", channelId));
        filter.and(new QFilter("entryentity.accounttype", "=", accountTypeId));
        filter.and(new QFilter("entryentity.currency", "=", currencyId));
        filter.and(new QFilter("billstatus", "=", "B"));
        filter.and(new QFilter("id", "!=", pkValue));
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle("occba_balanceadjust", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,billtype,remark,org,adjusttime,signparty,areadept,rptoffice,country,receivechannel,adjusttype,entryentity.id,entryentity.seq,entryentity.customer,entryentity.channel,entryentity.accounttype,entryentity.currency,entryentity.accountamount,entryentity.adjustedamount,entryentity.adjustamount", filter.toArray());
        String billTypeStr = "";
        // Only the first entityKey is used; a null or empty array leaves "", which fails the
        // "occba_cus" prefix test and gives the org-style message.
        if(entityKey != null && entityKey.length > 0 ) {
            billTypeStr = entityKey[0];
        }
        if (adjustBill != null) {
            // An unsaved bill is built only to hold the ids, so that their names can be read for
            // the message.
            DynamicObject balanceAdjust = BusinessDataServiceHelper.newDynamicObject("occba_balanceadjust");
            DynamicObjectUtils.setDynamicObjectLPkValue(balanceAdjust, "org", orgId);
            DynamicObjectCollection entryList = balanceAdjust.getDynamicObjectCollection("entryentity");
            DynamicObject   entry = entryList.addNew();
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "customer", customerId);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "channel", channelId);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "accounttype", accountTypeId);
            DynamicObjectUtils.setDynamicObjectLPkValue(entry, "currency", currencyId);
            // Loads the referenced objects from the ids set above, so that reads such as
            // "channel.name" return names.
            BusinessDataServiceHelper.loadRefence(new Object[] { balanceAdjust }, balanceAdjust.getDynamicObjectType());
            String errorMsg = "";
            // An entityKey starting with "occba_cus" gets the three-field channel message; every
            // other key gets the five-field org message.
            if(billTypeStr.startsWith("occba_cus")) {
                errorMsg = String.format(ResManager.loadKDString(
                        "渠道为【%1$s】，账户类型为【%2$s】，币别为【%3$s】的激励账户已存在于提交状态的调整单中，不允许重复调整。",
                        "RebateHelper_1", "occ-occba-business", new Object[0]),
                       entry.getString("channel.name"), entry.getString("accounttype.name"), entry.getString("currency.name"));
            }else {
                errorMsg = String.format(ResManager.loadKDString(
                        "组织为【%1$s】，客户为【%2$s】，渠道为【%3$s】，账户类型为【%4$s】，币别为【%5$s】的激励账户已存在于提交状态的调整单中，不允许重复调整。",
                        "RebateHelper_0", "occ-occba-business", new Object[0]),
                   balanceAdjust.getString("org.name"), entry.getString("customer.name"), entry.getString("channel.name"), entry.getString("accounttype.name"), entry.getString("currency.name"));
            }
            // This method reports a conflict by throwing, whereas getAdjustAccountInfoCheckMsg
            // returns the text.
            throw new KDBizException(errorMsg);
        }
    }
}
