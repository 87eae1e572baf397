package kd.occ.occba.business;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.occ.ocbase.common.entity.AccountRecord;

/**
 * One account key (org O1, customer C1, channel CH1, account type T1, currency CNY) on the stand-in
 * store, records on it and its accounts.
 */
public final class PoolFixture {

    /** The message for an item-supporting account on this key called without item lines. */
    public static final String NO_ITEM_LINES = "组织【O1】，客户【C1】，渠道【CH1】，账户类型【T1】，结算币别【CNY】的资金池账户，"
            + "对应的资金账户已开启了“支持商品明细账”，传入参数需包含商品明细。";

    public final long org = TestData.baseData("org", "O1");
    public final long customer = TestData.baseData("customer", "C1");
    public final long channel = TestData.baseData("channel", "CH1");
    public final long currency = TestData.baseData("currency", "CNY");
    public final long type;

    public PoolFixture(boolean supportItem) {
        type = TestData.baseData("accounttype", "T1", "issupportitem", supportItem);
    }

    /** A valid record of the amount on this key: source bill 1, entry 1, bill type C. */
    public AccountRecord record(String amount) {
        AccountRecord record = new AccountRecord();
        record.setOrgId(org);
        record.setCustomerId(customer);
        record.setChannelId(channel);
        record.setAccountType(type);
        record.setCurrencyId(currency);
        record.setSourceBillId(1L);
        record.setSourceEntryId(1L);
        record.setBillType("C");
        record.setAmount(new BigDecimal(amount));
        return record;
    }

    /** A record of the amount on this key from the bill number (its hash as the bill id), entry 1. */
    public AccountRecord record(String billNo, String billType, String updateType, String amount) {
        AccountRecord record = record(amount);
        record.setSourceBillNo(billNo);
        record.setSourceBillId(billNo.hashCode());
        record.setBillType(billType);
        record.setUpdateType(updateType);
        return record;
    }

    /** Saves an account on this key (other field / value pairs override) and returns its id. */
    public long account(String balance, String occupy, Object... fieldValues) {
        BigDecimal b = new BigDecimal(balance);
        BigDecimal o = new BigDecimal(occupy);
        Object[] pairs = {"org", org, "customer", customer, "channel", channel, "accounttype", type,
            "setcurrency", currency, "balance", b, "occupyamount", o, "availablebalance", b.subtract(o)};
        Object[] all = Arrays.copyOf(pairs, pairs.length + fieldValues.length);
        System.arraycopy(fieldValues, 0, all, pairs.length, fieldValues.length);
        return (Long) TestData.save("ocdbd_rebateaccount", all).getPkValue();
    }
}
