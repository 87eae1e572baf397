// Stand-in for the host platform: a single reference to a base-data entity, held as its key or as the loaded object.
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logorm.codec.DataType;

public class BasedataProp extends DynamicProperty {

    private final String refEntity;

    public BasedataProp(String name, String refEntity) {
        super(name, "ref", null);
        this.refEntity = refEntity;
    }

    /** 引用的实体编码 */
    public String getRefEntity() {
        return refEntity;
    }

    /** 引用实体的主键属性：文本主键为 VarcharProp */
    public DynamicProperty getRefIdProp() {
        return EntityMetadataCache.getDataEntityType(refEntity).getProperty("id");
    }

    public int getDbType() {
        return isLongKey() ? DataType.LONG.getJdbcType() : Types.VARCHAR;
    }

    /** 引用实体的主键是否为长整数（不在 schema 中的实体按长整数处理） */
    public boolean isLongKey() {
        return !EntityMetadataCache.exists(refEntity) || "long".equals(getRefIdProp().getKind());
    }

    /** 空引用的主键值：长整数为 0L，文本为 "" */
    public Object emptyId() {
        return isLongKey() ? (Object) 0L : "";
    }

    /** 对象原样保留；其他值转为引用主键，空值为 null */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (!isLongKey()) {
            return text;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
    }
}
