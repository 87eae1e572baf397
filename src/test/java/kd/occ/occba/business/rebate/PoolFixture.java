package kd.occ.occba.business.rebate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.occba.business.TestData;

/**
 * One account key (org O1, customer C1, channel CH1, account type T1, currency CNY) on the stand-in
 * store, records on it, its accounts and the flows written.
 */
final class PoolFixture {

    final long org = TestData.baseData("org", "O1");
    final long customer = TestData.baseData("customer", "C1");
    final long channel = TestData.baseData("channel", "CH1");
    final long currency = TestData.baseData("currency", "CNY");
    final long type;

    PoolFixture(boolean supportItem) {
        type = TestData.baseData("accounttype", "T1", "issupportitem", supportItem);
    }

    /** A valid record of the amount on this key: source bill 1, entry 1, bill type C. */
    AccountRecord record(String amount) {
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

    /** Saves an account on this key (other field / value pairs override) and returns its id. */
    long account(String balance, String occupy, Object... fieldValues) {
        BigDecimal b = new BigDecimal(balance);
        BigDecimal o = new BigDecimal(occupy);
        Object[] pairs = {"org", org, "customer", customer, "channel", channel, "accounttype", type,
            "setcurrency", currency, "balance", b, "occupyamount", o, "availablebalance", b.subtract(o)};
        Object[] all = Arrays.copyOf(pairs, pairs.length + fieldValues.length);
        System.arraycopy(fieldValues, 0, all, pairs.length, fieldValues.length);
        return (Long) TestData.save("ocdbd_rebateaccount", all).getPkValue();
    }

    /** "balance/occupied/available" of the stored account. */
    static String amounts(long accountId) {
        DynamicObject a = TestData.account(accountId);
        return plain(a.getBigDecimal("balance")) + "/" + plain(a.getBigDecimal("occupyamount")) + "/"
                + plain(a.getBigDecimal("availablebalance"));
    }

    /** Every flow record in the order written, as "transaction before>after change", joined by "; ". */
    static String flows() {
        StringJoiner flows = new StringJoiner("; ");
        for (DynamicObject f : QueryServiceHelper.query("occba_flowrecord",
                "transaction,beforeamount,afteramount,changeamount", null)) {
            flows.add(f.getString("transaction") + " " + plain(f.getBigDecimal("beforeamount")) + ">"
                    + plain(f.getBigDecimal("afteramount")) + " " + plain(f.getBigDecimal("changeamount")));
        }
        return flows.toString();
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
