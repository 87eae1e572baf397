/*
 * Carries one requested change to a fund-pool account. It holds the account dimensions, the source
 * bill, the amount, the pool and update type codes, per-item detail lines and flags that steer how
 * the change is applied. getKey joins the six ids that identify an account, so records for the
 * same account can be grouped by it. All state is in plain mutable fields with getters and
 * setters, and nothing here validates them.
 */
package kd.occ.ocbase.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 资金池账户更新记录
 *
 * Ids are primitive longs, so an unset id is 0, as DynamicObjectUtils.getPkValue gives for an
 * empty reference. Deeply serializable: it is cloned with SerializationUtils.
 */
public class AccountRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long orgId;
    private long channelId;
    private long customerId;
    private long currencyId;
    private long accountType;
    private long receiveChannelId;
    /**
     * officeId, countryId and areaDeptId are not part of getKey, so two records that differ only
     * in these share a key.
     */
    private long officeId;
    private long countryId;
    private long areaDeptId;
    private long sourceBillId;
    private long sourceEntryId;
    private String sourceBillNo;
    private String billType;
    private String billEntity;
    /**
     * Starts at ZERO rather than null, so reading an unset amount gives zero; setAmount can still
     * store null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private String poolType;
    private String updateType;
    /**
     * Starts as an empty ArrayList, so callers can add detail lines without a null check.
     */
    private List<ItemSup> supList = new ArrayList<>();
    /**
     * This flag and the flags below default to false, as primitive booleans.
     */
    private boolean updateOccupy;
    private boolean isAutoCreateRebateAccount;
    private boolean isAutoCreateItemSupp;
    private boolean advance;

    /**
     * 账户维度键：组织_渠道_客户_币别_账户类型_收款渠道，与 RebateAccountHelper.getAccountKey 顺序一致
     */
    public String getKey() {
        // Example: org 1, channel 2, customer 3, currency 4, account type 5 and receive channel 6
        // give 1_2_3_4_5_6; with the receive channel unset, the key is 1_2_3_4_5_0.
        return String.format("%d_%d_%d_%d_%d_%d", orgId, channelId, customerId, currencyId, accountType,
                receiveChannelId);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * 账户类型id
     */
    public long getAccountType() {
        return accountType;
    }

    public void setAccountType(long accountType) {
        this.accountType = accountType;
    }

    public long getReceiveChannelId() {
        return receiveChannelId;
    }

    public void setReceiveChannelId(long receiveChannelId) {
        this.receiveChannelId = receiveChannelId;
    }

    public long getOfficeId() {
        return officeId;
    }

    public void setOfficeId(long officeId) {
        this.officeId = officeId;
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }

    public long getAreaDeptId() {
        return areaDeptId;
    }

    public void setAreaDeptId(long areaDeptId) {
        this.areaDeptId = areaDeptId;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    /**
     * 单据类型编码（A..F）
     */
    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * 单据实体标识
     */
    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * 资金池类型（AccountPoolTypeEnum 的值）
     */
    public String getPoolType() {
        return poolType;
    }

    public void setPoolType(String poolType) {
        this.poolType = poolType;
    }

    /**
     * 更新类型（AccountUpdateTypeEnum 的值）
     */
    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public List<ItemSup> getSupList() {
        // Returns the live list, so changes made through it alter this record.
        return supList;
    }

    public void setSupList(List<ItemSup> supList) {
        // Stores the list as passed, without copying it. Because the record is cloned by
        // serialization, the list and its ItemSup elements must be Serializable. Passing null
        // makes getSupList return null.
        this.supList = supList;
    }

    /**
     * 是否同时更新占用金额，默认否
     */
    public boolean isUpdateOccupy() {
        return updateOccupy;
    }

    public void setUpdateOccupy(boolean updateOccupy) {
        this.updateOccupy = updateOccupy;
    }

    /**
     * 账户不存在时是否自动创建，默认否
     */
    public boolean getIsAutoCreateRebateAccount() {
        return isAutoCreateRebateAccount;
    }

    public void setIsAutoCreateRebateAccount(boolean isAutoCreateRebateAccount) {
        this.isAutoCreateRebateAccount = isAutoCreateRebateAccount;
    }

    /**
     * 商品补充明细不存在时是否自动创建，默认否
     */
    public boolean getIsAutoCreateItemSupp() {
        return isAutoCreateItemSupp;
    }

    public void setIsAutoCreateItemSupp(boolean isAutoCreateItemSupp) {
        this.isAutoCreateItemSupp = isAutoCreateItemSupp;
    }

    public void setAdvance(boolean advance) {
        this.advance = advance;
    }
}
