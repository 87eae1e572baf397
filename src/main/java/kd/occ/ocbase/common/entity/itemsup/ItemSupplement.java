/*
 * Plain mutable holder for an existing item supplement pool row: its id and number, the
 * organization, channel, item, material, unit and auxiliary-property ids, and the quantity still
 * available. Unlike ItemSuppParam, it has no rebate account id and no key method. Matching it
 * against an ItemSuppParam key therefore means building the comparison from its fields.
 */
package kd.occ.ocbase.common.entity.itemsup;

import java.math.BigDecimal;

/**
 * 商品补充池信息
 */
public class ItemSupplement {
    /**
     * Identifies the pool row itself and is 0 until set.
     */
    private long supplementId;
    private String supplementNo;
    private long settOrgId;
    private long channelId;
    private long itemId;
    private long materialId;
    private long unitId;
    private long auxptyId;
    /**
     * Starts at ZERO rather than null, so an unset row reads as nothing available.
     */
    private BigDecimal availableQty = BigDecimal.ZERO;

    public long getSupplementId() {
        return supplementId;
    }

    public void setSupplementId(long supplementId) {
        this.supplementId = supplementId;
    }

    public String getSupplementNo() {
        return supplementNo;
    }

    public void setSupplementNo(String supplementNo) {
        this.supplementNo = supplementNo;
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

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty;
    }
}
