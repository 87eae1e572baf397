// Stand-in for the host platform: a property of a DynamicObjectType; it knows its kind, default and conversions.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    /** text, long, int, decimal, boolean, date, ref, mulref, entry, or any (query columns) */
    private final String kind;

    /** 分录、多选基础资料的行类型 */
    private final DynamicObjectType itemType;

    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.itemType = itemType;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "text": return String.class;
            case "long": return Long.class;
            case "int": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            case "ref": return DynamicObject.class;
            case "mulref": case "entry": return DynamicObjectCollection.class;
            default: return Object.class;
        }
    }

    /** 新对象的初始值：小数为 0，分录为空集合 */
    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "mulref": case "entry": return new DynamicObjectCollection(itemType);
            default: return null;
        }
    }

    /** 赋值时按属性类型转换，如 Integer 转 Long、文本转小数；集合按行复制 */
    public Object convert(Object value) {
        String text = value == null ? "" : value instanceof BigDecimal
                ? ((BigDecimal) value).toPlainString() : value.toString().trim();
        switch (kind) {
            case "text": return value == null ? null : value instanceof String ? value : text;
            case "long": return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.valueOf(text);
            case "int": return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.valueOf(text);
            case "decimal": return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean": return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            case "mulref": case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
                if (value != null) {
                    for (Object row : (Collection<?>) value) {
                        rows.add(((DynamicObject) row).copy(false, null));
                    }
                }
                return rows;
            default: return value;
        }
    }
}
