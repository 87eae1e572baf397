/*
 * Runs the pool helpers end to end as a console walk-through. main resets the store and creates
 * the base data of one account key. It then audits an income bill, freezes and releases an occupy
 * bill, and uses part of the balance by a sale order, in that order because each later step works
 * on the account the audit created. After every step, show prints the step's results, all
 * accounts, and only the flow records written since the previous step.
 */
package kd.occ.occba.business;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ServiceResult;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.occba.business.helper.BalanceOccupyHelper;
import kd.occ.occba.business.helper.MoneyIncomeHelper;
import kd.occ.occba.business.rebate.RebateAccountPoolHelper;

/**
 * A caller's walk-through on an empty stand-in store: a money-income audit creates the pool account,
 * an occupy bill freezes part of it and is released, and a sale order uses some of the balance.
 */
public class RebatePoolExample {

    /**
     * Ids of flow records already printed; add returns false for an id already seen, so each show
     * call prints only that step's new flows. It is static and reset does not clear it, so it
     * holds across the whole run.
     */
    private static final Set<Object> SHOWN_FLOWS = new HashSet<>();

    public static void main(String[] args) {
        TestData.reset();
        long org = TestData.baseData("org", "Org 1");
        long customer = TestData.baseData("customer", "Customer 1");
        long channel = TestData.baseData("channel", "Channel 1");
        // issupportitem false means calls on this account need no item lines; an item-supporting
        // account rejects calls without them.
        long accountType = TestData.baseData("accounttype", "Rebate", "accounttype", "A", "issupportitem", false);
        long currency = TestData.baseData("currency", "CNY", "amtprecision", 2);
        // isupdatemoney true lets the audit move the balance; with false the income tests see no
        // account created at all.
        long moneyType = TestData.baseData("moneytype", "Rebate income", "isupdatemoney", true);

        DynamicObject income = BusinessDataServiceHelper.newDynamicObject("occba_moneyincome");
        income.set("billno", "MI-001");
        income.set("moneytypeid", moneyType);
        // Pool type A keys the account by settlement org and customer; the sale-order record below
        // also uses A so it reaches the same account.
        income.set("pooltype", "A");
        income.set("moneyaccountid", accountType);
        income.set("paycustomerid", customer);
        income.set("paychannelid", channel);
        income.set("currencyid", currency);
        DynamicObject incomeEntry = income.getDynamicObjectCollection("entryentity").addNew();
        incomeEntry.set("recamount", new BigDecimal("1000"));
        incomeEntry.set("settleorgid", org);
        // The audit is handed the saved bill loaded back from the store, with its entry of 1000.
        income = saveAndLoad(income);
        MoneyIncomeHelper.batchUpdateRebateAccountListByAudit(new DynamicObject[]{income});
        show("1. money income MI-001 audited (received 1000)", null);

        DynamicObject occupy = BusinessDataServiceHelper.newDynamicObject("occba_occupybalance_pp");
        occupy.set("billno", "OB-001");
        occupy.set("occupytype", "A");
        occupy.set("org", org);
        DynamicObject occupyEntry = occupy.getDynamicObjectCollection("entryentity").addNew();
        occupyEntry.set("customer", customer);
        occupyEntry.set("channel", channel);
        occupyEntry.set("accounttype", accountType);
        occupyEntry.set("currency", currency);
        occupyEntry.set("occupyamount", new BigDecimal("300"));
        // Kept in an array because the same loaded bill is frozen first and released afterwards.
        DynamicObject[] occupyBills = {saveAndLoad(occupy)};
        show("2. occupy bill OB-001 freezes 300",
                BalanceOccupyHelper.updateRebateAccountList(occupyBills, AccountUpdateTypeEnum.amountfrozen));
        // Release lowers the occupied amount again; the status printed comes from a fresh load of
        // the stored bill.
        BalanceOccupyHelper.releaseBalanceOccupyBill(occupyBills);
        show("3. occupy bill OB-001 released, occupy status "
                + BusinessDataServiceHelper.loadSingle(occupyBills[0].getPkValue(), "occba_occupybalance_pp")
                        .getString("occupystatus"), null);

        AccountRecord use = new AccountRecord();
        use.setOrgId(org);
        use.setCustomerId(customer);
        use.setChannelId(channel);
        use.setAccountType(accountType);
        use.setCurrencyId(currency);
        use.setPoolType("A");
        use.setAmount(new BigDecimal("200"));
        use.setSourceBillId(1L);
        use.setSourceEntryId(2L);
        use.setSourceBillNo("SO-001");
        use.setBillType("B");
        use.setBillEntity("ocbsoc_saleorder");
        // useBalance returns one result for the whole list, so it is wrapped in a list for show.
        show("4. sale order SO-001 uses 200",
                Collections.singletonList(RebateAccountPoolHelper.useBalance(Collections.singletonList(use))));
    }

    /** Saves the bill and loads it back, as a caller's operation hands it over. */
    private static DynamicObject saveAndLoad(DynamicObject bill) {
        // Loads the bill back by its key and the entity name taken from its own type, so one
        // helper serves both bill kinds.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    private static void show(String step, List<ServiceResult> results) {
        System.out.println(step);
        if (results != null) {
            for (ServiceResult result : results) {
                System.out.printf("   result: success=%s code=%d %s%n", result.isSuccess(), result.getCode(),
                        result.getErrorMsg() == null ? "" : result.getErrorMsg());
            }
        }
        // Every stored account is printed each time, not only those the step touched.
        for (DynamicObject account : TestData.accounts()) {
            System.out.printf("   account %s: balance %s, occupied %s, available %s%n", account.getString("number"),
                    account.getBigDecimal("balance").toPlainString(), account.getBigDecimal("occupyamount").toPlainString(),
                    account.getBigDecimal("availablebalance").toPlainString());
        }
        // Reads all flow records without a filter; the seen-id set keeps repeats out.
        for (DynamicObject flow : QueryServiceHelper.query("occba_flowrecord",
                "id,sourcebillno,transaction,beforeamount,changeamount,afteramount", null)) {
            if (SHOWN_FLOWS.add(flow.get("id"))) {
                System.out.printf("   new flow of %s, transaction %s: before %s, change %s, after %s%n",
                        flow.getString("sourcebillno"), flow.getString("transaction"),
                        flow.getBigDecimal("beforeamount").toPlainString(),
                        flow.getBigDecimal("changeamount").toPlainString(),
                        flow.getBigDecimal("afteramount").toPlainString());
            }
        }
    }
}
