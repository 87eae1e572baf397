// Stand-in for the host platform: a data object typed by its DynamicObjectType (header, entry row or query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MemoryStore;

/**
 * Values hold only the properties that are set or loaded (a partial load holds the selected ones).
 * A reference holds its key, or the referenced object once read: reading it loads the object from
 * the store, or gives an object holding only the key when the store has none.
 */
public class DynamicObject implements IDataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** 所属对象：分录行、多选基础资料行的上级对象 */
    Object parent;

    /** 新对象：各属性取初始值 */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), ((DynamicProperty) p).defaultValue());
        }
    }

    private DynamicObject(DynamicObjectType type, Map<String, Object> values) {
        this.type = type;
        this.values.putAll(values);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    /**
     * 取值：属性名（含查询列别名）优先；"ref_id" 取引用主键；"ref.name" 沿引用取值；
     * 未知属性返回 null。
     */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return value(p);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            BasedataProp ref = (BasedataProp) type.getProperty(name.substring(0, name.length() - 3));
            Object v = values.get(ref.getName());
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            return v == null ? ref.emptyId() : v;
        }
        int dot = name.indexOf('.');
        Object head = dot < 0 ? null : get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    private Object value(DynamicProperty p) {
        String name = p.getName();
        if (!values.containsKey(name)) {
            Object v = p.defaultValue();
            if (!(v instanceof DynamicObjectCollection)) {
                return v;
            }
            values.put(name, v);
        }
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            BasedataProp ref = (BasedataProp) p;
            DynamicObject target = MemoryStore.find(ref.getRefEntity(), v);
            if (target == null) {
                target = new DynamicObject(EntityMetadataCache.getDataEntityType(ref.getRefEntity()));
                target.set("id", v);
            }
            values.put(name, target);
            v = target;
        }
        return v;
    }

    /** 赋值；"ref_id" 设置引用主键；未知属性抛出 IllegalArgumentException */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            p = p instanceof BasedataProp ? p : null;
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        values.put(p.getName(), p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        String v = getString(name);
        return v == null || v.trim().isEmpty() ? 0L : new BigDecimal(v.trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** 引用对象；值不是对象时返回 null */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Stand-in internal: a deep copy. For the store, references become their keys; otherwise the
     * referenced objects are shared. projection (property name -> sub-projection of an entry)
     * keeps only the selected properties and "id"; null or empty keeps all.
     */
    @SuppressWarnings("unchecked")
    public DynamicObject copy(boolean referencesAsKeys, Map<String, Object> projection) {
        DynamicObject copy = new DynamicObject(type, Map.of());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = e.getKey();
            boolean all = projection == null || projection.isEmpty();
            if (!all && !projection.containsKey(name) && !"id".equals(name)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy(referencesAsKeys, all ? null : (Map<String, Object>) projection.get(name)));
                }
                v = rows;
            } else if (v instanceof DynamicObject && referencesAsKeys) {
                v = ((DynamicObject) v).getPkValue();
            }
            copy.values.put(name, v);
        }
        return copy;
    }

    /**
     * Stand-in internal: a copy of this stored object with the values present in changed written
     * over it; entry rows are matched by id, rows missing from changed are dropped.
     */
    public DynamicObject mergedWith(DynamicObject changed) {
        DynamicObject merged = copy(true, null);
        for (Map.Entry<String, Object> e : changed.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                Object old = values.get(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject stored = null;
                    if (old instanceof DynamicObjectCollection) {
                        stored = ((DynamicObjectCollection) old).stream()
                                .filter(r -> r.getPkValue() != null && r.getPkValue().equals(row.getPkValue())).findFirst().orElse(null);
                    }
                    rows.add(stored == null ? row.copy(true, null) : stored.mergedWith(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            merged.values.put(e.getKey(), v);
        }
        return merged;
    }

    /** Stand-in internal: gives this object and its entry rows new ids where the long id is 0. */
    public void assignIds(LongSupplier ids) {
        DynamicProperty id = type.getProperty("id");
        if (id != null && "long".equals(id.getKind()) && getLong("id") == 0L) {
            values.put("id", ids.getAsLong());
        }
        for (Object v : values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> row.assignIds(ids));
            }
        }
    }
}
