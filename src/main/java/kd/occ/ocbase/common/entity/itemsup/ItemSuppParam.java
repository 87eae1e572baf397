/*
 * Describes one requested change to an item supplement pool row: the dimension ids that select the
 * row, the source bill it comes from and the quantity to apply. getKey joins the seven dimension
 * ids, so parameters aimed at the same pool row can be grouped together.
 */
package kd.occ.ocbase.common.entity.itemsup;

import java.math.BigDecimal;

/**
 * 商品补充池更新参数
 */
public class ItemSuppParam {
    private long settOrgId;
    private long channelId;
    private long itemId;
    private long materialId;
    private long unitId;
    private long auxptyId;
    private long rebateAccountId;
    private String sourceBillNo;
    private String sourceBillEntity;
    /**
     * Starts at ZERO. It is not part of getKey, so parameters with equal dimensions share a key
     * whatever their quantities.
     */
    private BigDecimal updateQty = BigDecimal.ZERO;

    /**
     * 补充池维度键：组织_渠道_商品_物料_辅助属性_单位_返利账户，与 ItemSupplementProvider.getGroupKey 顺序一致
     */
    public String getKey() {
        // The key puts auxptyId before unitId, unlike the field order: org 1, channel 2, item 3,
        // material 4, unit 5, auxpty 6 and rebate account 7 give 1_2_3_4_6_5_7. The source bill
        // number and entity are also left out.
        return String.format("%d_%d_%d_%d_%d_%d_%d", settOrgId, channelId, itemId, materialId, auxptyId, unitId,
                rebateAccountId);
    }

    public long getSettOrgId() {
        return settOrgId;
    }

    public void setSettOrgId(long settOrgId) {
        this.settOrgId = settOrgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public long getRebateAccountId() {
        return rebateAccountId;
    }

    public void setRebateAccountId(long rebateAccountId) {
        this.rebateAccountId = rebateAccountId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getSourceBillEntity() {
        return sourceBillEntity;
    }

    public void setSourceBillEntity(String sourceBillEntity) {
        this.sourceBillEntity = sourceBillEntity;
    }

    public BigDecimal getUpdateQty() {
        return updateQty;
    }

    public void setUpdateQty(BigDecimal updateQty) {
        this.updateQty = updateQty;
    }
}
