/*
 * Tests RebateAccountUseHelper turning a sale order into a balance-use record, and that record
 * back into a bill with rebate lines. setUp saves accounts for two customers over three account
 * types, plus two money rules with separate date ranges. It also saves a use scheme for the sale
 * order form with a billstatus filter, match rows, value rows and write-back rows. The match rows
 * cover customer and account type, the value rows copy order and account fields into the record,
 * and the write-back rows map used sub-entry lines onto the bill's rebateentry. Each test changes
 * one part of the scheme or order, then checks the grouped entries, the percentage and amount
 * taken from the rule, or a null result.
 */
package kd.occ.occba.business.rebate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.business.TestData;

class RebateAccountUseHelperTest {

    private static final String SO = "ocbsoc_saleorder";

    private long customer;

    private long org;

    private long channel;

    private long currency;

    private long typeA;

    private long typeB;

    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        TestData.reset();
        customer = TestData.baseData("customer", "C1");
        org = TestData.baseData("org", "O1");
        channel = TestData.baseData("channel", "H1");
        // Amount precision 3 is why available amounts compare as "200.000".
        currency = TestData.baseData("currency", "CNY", "amtprecision", 3);
        typeA = TestData.baseData("accounttype", "TA", "accounttype", "A", "issupportitem", false);
        typeB = TestData.baseData("accounttype", "TB", "accounttype", "B", "issupportitem", false);
        // TI is a type-A account type flagged as supporting items; its account i10 is absent from
        // every built record even though TI is listed in the scheme.
        long typeItem = TestData.baseData("accounttype", "TI", "accounttype", "A", "issupportitem", true);
        account("b60", customer, typeB, 60);
        account("a50", customer, typeA, 50);
        account("a30", customer, typeA, 30);
        account("i10", customer, typeItem, 10);
        // o20 belongs to C2, so the customer match row leaves it out of C1's records.
        account("o20", TestData.baseData("customer", "C2"), typeA, 20);
        // Two rules for the same org and channel with separate year ranges; orders are dated
        // inside the later range, so its threshold of 500 and rate of 20 apply.
        TestData.save("ocdbd_moneyrule", "org", org, "channel", channel, "startdate", day(2023, 1, 1),
                "enddate", day(2023, 12, 31), "amount", 0, "amountrate", 50);
        TestData.save("ocdbd_moneyrule", "org", org, "channel", channel, "startdate", day(2024, 1, 1),
                "enddate", day(2024, 12, 31), "amount", 500, "amountrate", 20);

        scheme = BusinessDataServiceHelper.newDynamicObject("occba_balusescheme");
        scheme.set("useentity", SO);
        scheme.set("enable", "1");
        scheme.set("filterscheme",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"A\"}]}}");
        // Match rows: the order's customer must equal the account's customer, and the account type
        // must match the comma-separated type ids in fieldformula.
        row(scheme, "entryentity", "usefullcol", "customer", "usetargetfullcol", "customer", "matchmode", "=", "valuetype", "0");
        row(scheme, "entryentity", "fieldformula", typeA + "," + typeB + "," + typeItem, "usetargetfullcol", "accounttype",
                "matchmode", "=", "valuetype", "3");
        row(scheme, "valentity", "recordfullcol", "customer", "sourcefullcol", "customer", "valmode", "A");
        row(scheme, "valentity", "recordfullcol", "currency", "sourcefullcol", "settlecurrency", "valmode", "A");
        row(scheme, "valentity", "recordfullcol", "orderamount", "sourcefullcol", "sumtaxamount", "valmode", "A");
        // Copies the account type into each record entry; the built records hold one entry per
        // account type.
        row(scheme, "valentity", "recordfullcol", "entryentity.accounttype", "sourcefullcol", "accounttype",
                "calculatefield", "B", "valmode", "A");
        row(scheme, "valentity", "recordfullcol", "entryentity.subentryentity.rebateaccount", "sourcefullcol", "id", "valmode", "A");
        row(scheme, "valentity", "recordfullcol", "entryentity.subentryentity.availablebalance", "sourcefullcol",
                "availablebalance", "valmode", "A");
        // not value mode A: not copied
        row(scheme, "valentity", "recordfullcol", "entryentity.subentryentity.cashpoolid", "sourcefullcol", "id", "valmode", "B");
        // Entry sumbalance is filled from the sub-entries' available balances, so TA's entry shows
        // 30+50=80.
        row(scheme, "valentity", "recordfullcol", "entryentity.sumbalance", "sourcefullcol",
                "entryentity.subentryentity.availablebalance", "calculatefield", "A");
        // Write-back rows: the customer, plus each used sub-entry line's account, used amount and
        // cash pool id, go onto the bill's rebateentry.
        row(scheme, "wbackentity", "wusefullcol", "customer", "wuserecordfullcol", "customer");
        row(scheme, "wbackentity", "wusefullcol", "rebateentry.rebateaccount", "wuserecordfullcol",
                "entryentity.subentryentity.rebateaccount.id");
        row(scheme, "wbackentity", "wusefullcol", "rebateentry.useamount", "wuserecordfullcol",
                "entryentity.subentryentity.subusedamount");
        row(scheme, "wbackentity", "wusefullcol", "rebateentry.cashpoolid", "wuserecordfullcol",
                "entryentity.subentryentity.cashpoolid");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    @Test
    void createUseRecordByBillGroupsAccountsAndTakesTheMoneyRule() {
        // A 1000 order reaches the later rule's threshold of 500, so usepercent is 20 and
        // availableamount is 1000*20%=200 at the currency's scale of 3. TB's entry comes first
        // with b60, and TA's holds a30 and a50; cashpoolid stays 0 because its value row is not
        // mode A.
        DynamicObject record = RebateAccountUseHelper.createUseRecordByBill(order(SO, customer, "A", 1000), SO);

        assertEquals("C1", record.getDynamicObject("customer").getString("name"));
        assertEquals(currency, record.getDynamicObject("currency").getPkValue());
        assertEquals("1000", num(record.getBigDecimal("orderamount")));
        assertEquals("20", num(record.getBigDecimal("usepercent")));
        assertEquals("200.000", record.getBigDecimal("availableamount").toPlainString());
        assertEquals("1:TB=60[1:b60:60#0] 2:TA=80[1:a30:30#0,2:a50:50#0]", entries(record));
    }

    @Test
    void belowTheThresholdNoShareAndNotEqualExcludesTheListedType() {
        // Switching the type row to != with only TB listed makes every account type except TB
        // match.
        scheme.getDynamicObjectCollection("entryentity").get(1).set("fieldformula", String.valueOf(typeB));
        scheme.getDynamicObjectCollection("entryentity").get(1).set("matchmode", "!=");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // a sale bill uses the sale order's scheme
        String form = "ocbsoc_xsaleorder";
        // 400 is below the threshold of 500, so usepercent and availableamount are both 0.
        DynamicObject record = RebateAccountUseHelper.createUseRecordByBill(order(form, customer, "A", 400), form);

        assertEquals("0", num(record.getBigDecimal("usepercent")));
        assertEquals("0.000", record.getBigDecimal("availableamount").toPlainString());
        assertEquals("1:TA=80[1:a30:30#0,2:a50:50#0]", entries(record));
    }

    @Test
    void createUseRecordByBillReturnsNullWithoutBillSchemeMatchOrAccount() {
        // Null results for: id 0, status C failing the billstatus filter, customer C3 with no
        // accounts, a disabled scheme, and a null record.
        assertNull(RebateAccountUseHelper.createUseRecordByBill(0L, SO));
        assertNull(RebateAccountUseHelper.createUseRecordByBill(order(SO, customer, "C", 1000), SO));
        long otherCustomer = TestData.baseData("customer", "C3");
        assertNull(RebateAccountUseHelper.createUseRecordByBill(order(SO, otherCustomer, "A", 1000), SO));
        long billId = order(SO, customer, "A", 1000);
        scheme.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertNull(RebateAccountUseHelper.createUseRecordByBill(billId, SO));
        assertNull(RebateAccountUseHelper.createUseEntityByUseRecord(null, SO));
    }

    @Test
    void createUseEntityByUseRecordMapsSelectedUsedLines() {
        DynamicObject record = RebateAccountUseHelper.createUseRecordByBill(order(SO, customer, "A", 1000), SO);
        DynamicObject groupB = record.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject groupA = record.getDynamicObjectCollection("entryentity").get(1);
        // Group B's line has 10 used, but its group is not selected, so the line is left out of
        // the built bill.
        use(groupB.getDynamicObjectCollection("subentryentity").get(0), 10, 9L);
        groupA.set("isselect", true);
        use(groupA.getDynamicObjectCollection("subentryentity").get(0), 5, 8L);
        use(groupA.getDynamicObjectCollection("subentryentity").get(1), 25, 7L);

        // Both forms receive the same rebate lines, each carrying its used amount and cash pool
        // id.
        for (String form : new String[]{SO, "ocbsoc_xsaleorder"}) {
            DynamicObject bill = RebateAccountUseHelper.createUseEntityByUseRecord(record, form);
            assertEquals(form, bill.getDataEntityType().getName());
            assertEquals("C1", bill.getDynamicObject("customer").getString("name"));
            assertEquals("a30:5#8,a50:25#7", bill.getDynamicObjectCollection("rebateentry").stream()
                    .map(r -> r.getDynamicObject("rebateaccount").getString("number") + ":" + num(r.getBigDecimal("useamount"))
                            + "#" + r.getLong("cashpoolid")).collect(Collectors.joining(",")));
        }

        // With a30's used amount set to 0 and a50's cash pool id set to 0, no bill is built.
        use(groupA.getDynamicObjectCollection("subentryentity").get(0), 0, 0L);
        use(groupA.getDynamicObjectCollection("subentryentity").get(1), 25, 0L);
        assertNull(RebateAccountUseHelper.createUseEntityByUseRecord(record, SO));
    }

    /**
     * Balance and available are set equal, so the account starts with nothing occupied.
     */
    private void account(String number, long accountCustomer, long type, int available) {
        TestData.save("ocdbd_rebateaccount", "number", number, "org", org, "customer", accountCustomer, "accounttype", type,
                "currency", currency, "balance", available, "availablebalance", available);
    }

    /**
     * Every order carries the same date, which lies inside the later money rule's range.
     */
    private long order(String form, long orderCustomer, String status, int amount) {
        return (Long) TestData.save(form, "billstatus", status, "customer", orderCustomer, "settleorgid", org,
                "orderchannelid", channel, "orderdate", day(2024, 5, 10), "settlecurrency", currency,
                "sumtaxamount", amount).getPkValue();
    }

    /**
     * Adds an entry row and sets the alternating field-name and value arguments, so the varargs
     * must come in pairs.
     */
    private static void row(DynamicObject parent, String entry, Object... fieldValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /**
     * Marks a sub-entry line as used by the given amount and assigns its cash pool id.
     */
    private static void use(DynamicObject sub, int amount, long cashPoolId) {
        sub.set("subusedamount", amount);
        sub.set("cashpoolid", cashPoolId);
    }

    /** seq:type=sum[seq:account:available#cashpool,...] per entry */
    private static String entries(DynamicObject record) {
        return record.getDynamicObjectCollection("entryentity").stream().map(e -> e.getInt("seq") + ":"
                + e.getDynamicObject("accounttype").getString("name") + "=" + num(e.getBigDecimal("sumbalance"))
                + e.getDynamicObjectCollection("subentryentity").stream().map(s -> s.getInt("seq") + ":"
                        + s.getDynamicObject("rebateaccount").getString("number") + ":" + num(s.getBigDecimal("availablebalance"))
                        + "#" + s.getLong("cashpoolid")).collect(Collectors.joining(",", "[", "]")))
                .collect(Collectors.joining(" "));
    }

    private static String num(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static Date day(int year, int month, int dayOfMonth) {
        // Uses midnight in the system time zone, so rule ranges and order dates are built on the
        // same zone.
        return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
