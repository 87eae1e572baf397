package kd.occ.occba.business;

import java.math.BigDecimal;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data on the stand-in store: a clean start, saved objects, the accounts and the flows written.
 */
public final class TestData {

    private TestData() {
    }

    /** An empty store, the default setting and user 1. */
    public static void reset() {
        MemoryStore.clear();
        System.clearProperty("allowOrderNegative");
        RequestContext.get().setCurrUserId(1L);
    }

    /** Saves a new object of the entity with the given field / value pairs and returns it. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Saves base data with a number and a name (plus any other field / value pairs) and returns its id. */
    public static long baseData(String entity, String name, Object... fieldValues) {
        DynamicObject object = save(entity, fieldValues);
        object.set("number", name);
        object.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return (Long) object.getPkValue();
    }

    /** The stored rebate account. */
    public static DynamicObject account(long accountId) {
        return BusinessDataServiceHelper.loadSingle(accountId, "ocdbd_rebateaccount");
    }

    /** All stored rebate accounts. */
    public static DynamicObject[] accounts() {
        return BusinessDataServiceHelper.load("ocdbd_rebateaccount", null, null);
    }

    /** "balance/occupied/available" of the stored account. */
    public static String amounts(long accountId) {
        DynamicObject a = account(accountId);
        return plain(a.getBigDecimal("balance")) + "/" + plain(a.getBigDecimal("occupyamount")) + "/"
                + plain(a.getBigDecimal("availablebalance"));
    }

    /** Every flow record in the order written, as "transaction before>after change", joined by "; ". */
    public static String flows() {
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
