package kd.occ.occba.business;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data on the stand-in store: a clean start, saved objects, and the account and its flows.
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

    /** The flow records of an account, in the order they were written. */
    public static List<DynamicObject> flows(long accountId) {
        return QueryServiceHelper.query("occba_flowrecord",
                "id,transaction,beforeamount,changeamount,afteramount,flowstatus,amountvalue,sourcebillno,sourcebillid",
                new QFilter("rebateaccount", "=", accountId).toArray());
    }
}
