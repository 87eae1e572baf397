/*
 * Exercises ItemSupplementProvider on item supplement pools, which hold supplied, occupied and
 * available quantities, and on the change records written for each update. Each test starts from
 * setUp, which resets the store and creates one org, channel, item, material, auxiliary property,
 * unit and rebate account. The param method builds requests on that shared key. Results are read
 * back through pools and records, which load every stored row and render it as a compact string.
 * The tests therefore rely on reset leaving no rows behind from earlier tests.
 */
package kd.occ.occba.business.itemsupplement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.itemsup.ItemSuppParam;
import kd.occ.ocbase.common.entity.itemsup.ItemSupplement;
import kd.occ.occba.business.TestData;
import kd.occ.occba.common.enums.ItemSupUpdateTypeEnum;

class ItemSupplementProviderTest {

    /**
     * Expected fragment of the provider's error messages: the names given to the setUp base data,
     * in the order the provider prints org, channel, item, material, auxiliary property and unit.
     */
    static final String NAMES = "销售组织为[O1]，渠道为[CH1]，商品为[I1]，物料为[M1]，辅助属性为[A1]，计量单位为[U1]";

    /**
     * Primary keys of the setUp base data; every param shares them except item and account, which
     * tests vary to make distinct pool keys.
     */
    private long org, channel, item, material, aux, unit, account;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.baseData("org", "O1");
        channel = TestData.baseData("channel", "CH1");
        item = TestData.baseData("item", "I1");
        material = TestData.baseData("material", "M1");
        aux = TestData.baseData("auxproperty", "A1");
        unit = TestData.baseData("measureunit", "U1");
        // The rebate account has no base-data name, so its key is taken from the saved object; the
        // cast assumes a Long primary key.
        account = (Long) TestData.save("ocdbd_rebateaccount").getPkValue();
    }

    /**
     * Builds a request on the setUp key with the given item, account and quantity; source bill B1
     * is fixed, and whole-number quantities keep the expected strings short.
     */
    private ItemSuppParam param(long itemId, long accountId, int qty) {
        ItemSuppParam p = new ItemSuppParam();
        p.setSettOrgId(org);
        p.setChannelId(channel);
        p.setItemId(itemId);
        p.setMaterialId(material);
        p.setAuxptyId(aux);
        p.setUnitId(unit);
        p.setRebateAccountId(accountId);
        p.setSourceBillNo("B1");
        p.setUpdateQty(BigDecimal.valueOf(qty));
        return p;
    }

    /**
     * Stripping trailing zeros makes the stored scale irrelevant: 5.0000 renders as "5".
     */
    static String num(DynamicObject o, String field) {
        return o.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /** The pools as "supqty/occupyqty/availableqty". */
    static List<String> pools() {
        // No filter, so every pool in the store is listed in load order; tests that create several
        // pools depend on that order.
        return Arrays.stream(BusinessDataServiceHelper.load("occba_supplement", null, null))
                .map(p -> num(p, "supqty") + "/" + num(p, "occupyqty") + "/" + num(p, "availableqty")).collect(Collectors.toList());
    }

    /** The records as "type:before>after(update)". */
    static List<String> records() {
        // Renders each record as, for example, "A:0>9(9)": type code, supplied quantity before and
        // after, and the update quantity.
        return Arrays.stream(BusinessDataServiceHelper.load("occba_suprecord", null, null))
                .map(r -> r.getString("updatetype") + ":" + num(r, "beforeqty") + ">" + num(r, "afterqty") + "(" + num(r, "updateqty") + ")")
                .collect(Collectors.toList());
    }

    private void update(ItemSupUpdateTypeEnum type, ItemSuppParam... params) {
        ItemSupplementProvider.updateItemSupplementList(Arrays.asList(params), type);
    }

    /**
     * Saves an adjustment bill whose single entry carries the setUp keys, with the channel id
     * stored as the entry's customer; saving gives it the primary key that checkAdjustAccountExist
     * compares against.
     */
    private DynamicObject adjustBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("occba_suppadjust");
        bill.set("org", org);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("customer", channel);
        entry.set("item", item);
        entry.set("material", material);
        entry.set("auxpty", aux);
        entry.set("unit", unit);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void reimbursementSumsOneKeyIntoOnePoolAndChainsRecords() {
        ItemSupplementProvider.reimbursement(Arrays.asList(param(item, account, 3), param(item, account, 2)),
                ItemSupUpdateTypeEnum.reimbursement);
        assertEquals(List.of("5/0/5"), pools());
        DynamicObject pool = BusinessDataServiceHelper.load("occba_supplement", null, null)[0];
        assertTrue(pool.getString("number").length() > 0);
        assertEquals(account, pool.getDynamicObject("rebateaccount").getPkValue());
        assertEquals(List.of("B:0>3(3)", "B:3>5(2)"), records());

        // Raising occupyqty directly, outside the provider, shows that reimbursement keeps the
        // occupied quantity and derives available from it: supqty 5+4=9, occupied 2, available
        // 9-2=7.
        pool.set("occupyqty", 2);
        SaveServiceHelper.update(pool);
        ItemSupplementProvider.reimbursement(List.of(param(item, account, 4)), ItemSupUpdateTypeEnum.reimbursement);
        assertEquals(List.of("9/2/7"), pools());
        assertEquals("B:5>9(4)", records().get(2));
    }

    @Test
    void updateMovesQuantitiesByType() {
        // The insert seeds 9/0/9. Occupy 4 then gives 9/4/5; reduce 2 takes 2 from both supplied
        // and occupied; release 1 frees occupied; balanceadjust 3 adds to supplied and available;
        // unclosebill 4 takes from supplied and available.
        ItemSupplementProvider.insertItemSupplementList(List.of(param(item, account, 9)), ItemSupUpdateTypeEnum.balanceadjust);
        update(ItemSupUpdateTypeEnum.orderoccupy, param(item, account, 4));
        assertEquals(List.of("9/4/5"), pools());
        update(ItemSupUpdateTypeEnum.orderreduce, param(item, account, 2));
        assertEquals(List.of("7/2/5"), pools());
        ItemSuppParam release = param(item, account, 1);
        update(ItemSupUpdateTypeEnum.orderrelease, release);
        assertEquals(List.of("7/1/6"), pools());
        // orderrelease negates the quantity in the caller's own param, turning 1 into -1, and the
        // record stores that signed value (D:7>7(-1)).
        assertEquals(-1, release.getUpdateQty().intValue());
        update(ItemSupUpdateTypeEnum.balanceadjust, param(item, account, 3));
        assertEquals(List.of("10/1/9"), pools());
        update(ItemSupUpdateTypeEnum.unclosebill, param(item, account, 4));
        assertEquals(List.of("6/1/5"), pools());
        // Occupy and release records keep before equal to after, because those types leave supqty
        // unchanged; record quantities track supqty only.
        assertEquals(List.of("A:0>9(9)", "C:9>9(4)", "E:9>7(2)", "D:7>7(-1)", "A:7>10(3)", "H:10>6(4)"), records());
    }

    @Test
    void updateErrorsSaveNothing() {
        // With no pool in the store at all, the call fails with the message below.
        KDBizException none = assertThrows(KDBizException.class, () -> update(ItemSupUpdateTypeEnum.orderoccupy, param(item, account, 1)));
        assertEquals("接口调用失败，原因是：货补池数据均不存在。", none.getMessage());

        ItemSupplementProvider.insertItemSupplementList(List.of(param(item, account, 5)), ItemSupUpdateTypeEnum.balanceadjust);
        // Both requests share one key, so 3+3=6 is taken from the available 5 together and the
        // result of -1 is refused, although each request alone would fit.
        KDBizException negative = assertThrows(KDBizException.class,
                () -> update(ItemSupUpdateTypeEnum.orderoccupy, param(item, account, 3), param(item, account, 3)));
        assertEquals(NAMES + "对应的货补池数据更新后可用数量不允许小于0。", negative.getMessage());

        long item2 = TestData.baseData("item", "I2");
        KDBizException missing = assertThrows(KDBizException.class,
                () -> update(ItemSupUpdateTypeEnum.orderoccupy, param(item, account, 1), param(item2, account, 1)));
        assertEquals("1：" + NAMES.replace("I1", "I2") + "\n对应的货补池数据不存在，或已被删除。", missing.getMessage());
        // After the three failures the store holds only the seeding insert: pool 5/0/5 and its
        // single record, so a failed batch saves neither pool changes nor records.
        assertEquals(List.of("5/0/5"), pools());
        assertEquals(1, records().size());
    }

    @Test
    void insertFormsFillIdsAndRecordOnlyWhenAsked() {
        Set<Object> poolIds = new HashSet<>();
        Set<Object> recordIds = new HashSet<>();
        // With the record flag false, the new pool's id is added to poolIds but no record is
        // written.
        ItemSupplementProvider.insertItemSupplementList(List.of(param(item, account, 2)), ItemSupUpdateTypeEnum.orderoccupy,
                poolIds, recordIds, false);
        assertEquals(1, poolIds.size());
        assertTrue(recordIds.isEmpty() && records().isEmpty());
        ItemSupplementProvider.insertItemSupplementList(List.of(param(item, account, 3)), ItemSupUpdateTypeEnum.orderoccupy,
                poolIds, recordIds, true);
        // A second insert on the same key adds a second pool (2/0/2 and 3/0/3) instead of adding
        // to the first; with the flag true it also writes one record of type C, from orderoccupy.
        assertEquals(2, poolIds.size());
        assertEquals(List.of("C:0>3(3)"), records());
        assertEquals(List.of("2/0/2", "3/0/3"), pools());
    }

    @Test
    void queriesMatchTheKeysAndTheAccount() {
        long account2 = (Long) TestData.save("ocdbd_rebateaccount").getPkValue();
        long item2 = TestData.baseData("item", "I2");
        ItemSuppParam p1 = param(item, account, 5);
        // p2 differs from p1 only in its account, so the lookups below must match on account as
        // well as on the item keys.
        ItemSuppParam p2 = param(item, account2, 7);
        ItemSupplementProvider.insertItemSupplementList(List.of(p1, p2, param(item2, account2, 8)), ItemSupUpdateTypeEnum.balanceadjust);

        // An empty input list yields null, not an empty array.
        assertNull(ItemSupplementProvider.queryItemSupplementInfoList(List.of()));
        DynamicObject[] rows = ItemSupplementProvider.queryItemSupplementInfoList(List.of(p2));
        assertEquals(1, rows.length);
        assertEquals("7", num(rows[0], "supqty"));
        Object id2 = rows[0].getPkValue();
        assertEquals(1, ItemSupplementProvider.queryItemSupplementInfoList(Set.of(id2)).length);

        List<ItemSupplement> infos = ItemSupplementProvider.getItemSupplementInfoList(List.of(p1));
        assertEquals(1, infos.size());
        assertEquals(5, infos.get(0).getAvailableQty().intValue());
        assertEquals(item, infos.get(0).getItemId());

        assertEquals(id2, ItemSupplementProvider.getItemSupplementInfo(org, channel, item, material, unit, aux, account2).getPkValue());
        assertEquals(id2, ItemSupplementProvider.queryItemSupplementInfo(org, channel, item, material, unit, aux, account2).getPkValue());
        // The overload without an account finds the I2 pool, which is the only pool for that item.
        assertEquals("8", num(ItemSupplementProvider.getItemSupplementInfo(org, channel, item2, material, unit, aux), "supqty"));

        Map<String, DynamicObject> map = ItemSupplementProvider.getExistSupplementInfoMap(List.of(p1, p2));
        // p1 and p2 produce different getKey values, so the map holds one entry per account.
        assertEquals(Set.of(p1.getKey(), p2.getKey()), map.keySet());
        assertEquals("5", num(map.get(p1.getKey()), "supqty"));
        assertEquals(id2, ItemSupplementProvider.getExistSupplementInfoMap(Set.of(id2)).get(p2.getKey()).getPkValue());
    }

    @Test
    void checkAdjustAccountExistSkipsTheBillItself() {
        long billId = (Long) adjustBill().getPkValue();
        // Passing the bill's own id excludes that bill, so there is no error; with id 0 the saved
        // bill counts as an existing adjustment for the same keys and the call throws.
        ItemSupplementProvider.checkAdjustAccountExist(billId, org, channel, item, material, aux, unit);
        KDBizException e = assertThrows(KDBizException.class,
                () -> ItemSupplementProvider.checkAdjustAccountExist(0L, org, channel, item, material, aux, unit));
        assertEquals("[组织【O1】，渠道【CH1】，商品【I1】，物料【M1】，辅助属性【A1】，计量单位【U1】]的货补信息已存在于提交状态的调整单中，不允许重复调整。",
                e.getMessage());
    }

    @Test
    void checkDetailExistFindsThePoolOfTheBillOrg() {
        DynamicObject bill = adjustBill();
        // a pool whose org id equals the detail's customer id belongs to another org
        TestData.save("org", "id", channel, "name", "OC");
        ItemSuppParam otherOrg = param(item, account, 1);
        otherOrg.setSettOrgId(channel);
        ItemSupplementProvider.insertItemSupplementList(List.of(otherOrg), ItemSupUpdateTypeEnum.balanceadjust);
        // Only the other-org pool exists at this point, and the check passes.
        ItemSupplementProvider.checkDetailExist(bill.getDynamicObjectCollection("entryentity"));
        // Once a pool with the bill's org and the entry's keys exists, the same check throws the
        // message quoted below.
        ItemSupplementProvider.insertItemSupplementList(List.of(param(item, account, 1)), ItemSupUpdateTypeEnum.balanceadjust);
        KDBizException e = assertThrows(KDBizException.class,
                () -> ItemSupplementProvider.checkDetailExist(bill.getDynamicObjectCollection("entryentity")));
        assertEquals(NAMES + "对应的货补池数据不存在，或已被删除。", e.getMessage());
    }
}
