/*
 * Holds one item line attached to an account change: the item, material, unit and
 * auxiliary-property ids, plus the quantity to apply. It is Serializable so it can be serialized
 * inside AccountRecord's supList.
 */
package kd.occ.ocbase.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 账户更新记录的商品补充明细
 */
public class ItemSup implements Serializable {
    private static final long serialVersionUID = 1L;

    private long itemId;
    private long materialId;
    private long unitId;
    private long auxptyId;
    /**
     * Starts at ZERO rather than null; unset ids stay 0.
     */
    private BigDecimal updateQty = BigDecimal.ZERO;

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

    public BigDecimal getUpdateQty() {
        return updateQty;
    }

    public void setUpdateQty(BigDecimal updateQty) {
        this.updateQty = updateQty;
    }
}
