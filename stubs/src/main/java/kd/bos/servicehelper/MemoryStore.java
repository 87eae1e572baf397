// Stand-in for the host platform: the in-memory data store and its query engine (filters, select strings).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stored objects are copies (references held as keys) and are replaced, never changed, on save.
 * A header with entries is scanned as rows: one per combination of the rows of the entries that the
 * filters and the select string name (an entry with no rows gives one empty row). A header matches
 * when one such row satisfies every filter, so entry conditions hold on one and the same row.
 */
public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100_000_000L);

    private MemoryStore() {
    }

    /** 清空存储（测试与示例用；主键序列继续递增） */
    public static synchronized void clear() {
        DATA.clear();
    }

    /** 新主键（保存、DB.genLongId、DBServiceHelper.genLongIds 共用） */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** 保存：新对象及分录行分配主键（写回传入对象），已存在的对象只覆盖其已加载的属性 */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            object.assignIds(MemoryStore::nextId);
            Map<Object, DynamicObject> table = table(object.getDataEntityType().getName());
            DynamicObject stored = table.get(object.getPkValue());
            table.put(object.getPkValue(), stored == null ? object.copy(true, null) : stored.mergedWith(object));
        }
        return objects;
    }

    public static synchronized void delete(String entity, QFilter[] filters) {
        Scan scan = new Scan(entity, filters, List.of());
        table(entity).values().removeIf(scan::matches);
    }

    /** 按条件加载对象；select 为 null 时加载全部属性，否则只加载所列属性（及 id） */
    public static synchronized List<DynamicObject> load(String entity, String select, QFilter[] filters) {
        Scan scan = new Scan(entity, filters, List.of());
        Map<String, Object> projection = select == null ? null : projection(scan, select);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (scan.matches(stored)) {
                result.add(stored.copy(true, projection));
            }
        }
        return result;
    }

    /** 按主键加载全部属性，没有时返回 null */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = record(entity, pk);
        return stored == null ? null : stored.copy(true, null);
    }

    public static synchronized List<Object> primaryKeys(String entity, QFilter[] filters, int limit) {
        Scan scan = new Scan(entity, filters, List.of());
        List<Object> keys = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (keys.size() < limit && scan.matches(stored)) {
                keys.add(stored.getPkValue());
            }
        }
        return keys;
    }

    /** 平铺查询：列为别名（无别名时为路径）；引用列为引用主键，空引用为 0L（文本主键为 ""） */
    public static synchronized DataSet query(String entity, String select, QFilter[] filters) {
        List<String[]> columns = columns(select);
        List<String> paths = new ArrayList<>();
        columns.stream().filter(c -> c[2] == null).forEach(c -> paths.add(c[1]));
        Scan scan = new Scan(entity, filters, paths);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            for (Map<String, DynamicObject> entryRows : scan.rows(stored)) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] column : columns) {
                    row.put(column[0], column[2] != null ? column[2] : scan.value(stored, entryRows, column[1], true));
                }
                rows.add(row);
            }
        }
        Set<String> names = new LinkedHashSet<>();
        columns.forEach(c -> names.add(c[0]));
        return new ListDataSet(names.toArray(new String[0]), rows);
    }

    /** 当前数据的快照（事务用） */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        DATA.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        ((Map<String, Map<Object, DynamicObject>>) snapshot).forEach((entity, table) -> DATA.put(entity, new LinkedHashMap<>(table)));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** 存储中的对象本身（只读），主键按实体主键类型转换 */
    private static DynamicObject record(String entity, Object pk) {
        Object key = pk == null ? null : EntityMetadataCache.getDataEntityType(entity).getProperty("id").convert(pk);
        return key == null ? null : table(entity).get(key);
    }

    /** select 的各项：{列名, 路径, 常量}；"路径 as 别名"、"路径 别名"、"'常量' as 别名" */
    private static List<String[]> columns(String select) {
        List<String[]> columns = new ArrayList<>();
        for (String item : select.split(",")) {
            item = item.trim();
            int as = item.toLowerCase().lastIndexOf(" as ");
            int space = item.lastIndexOf(' ');
            String expr = as > 0 ? item.substring(0, as).trim() : space > 0 ? item.substring(0, space).trim() : item;
            String alias = as > 0 ? item.substring(as + 4).trim() : space > 0 ? item.substring(space + 1) : item;
            boolean constant = expr.length() > 1 && expr.startsWith("'") && expr.endsWith("'");
            columns.add(new String[]{alias, expr, constant ? expr.substring(1, expr.length() - 1) : null});
        }
        return columns;
    }

    /** 加载的属性树：属性名 -> 分录内所选属性 */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> projection(Scan scan, String select) {
        Map<String, Object> root = new HashMap<>();
        for (String[] column : columns(select)) {
            Map<String, Object> node = root;
            for (DynamicProperty p : column[2] == null ? scan.walk(column[1]) : List.<DynamicProperty>of()) {
                node = (Map<String, Object>) node.computeIfAbsent(p.getName(), k -> new HashMap<String, Object>());
                if (!(p instanceof EntryProp)) {
                    break;
                }
            }
        }
        return root;
    }

    /** One query or load over an entity: its filters, the entries they and the select use, path look-ups. */
    private static final class Scan {

        private final MainEntityType type;

        private final List<QFilter> filters = new ArrayList<>();

        private final List<String> entries = new ArrayList<>();

        private final Map<String, List<DynamicProperty>> walks = new HashMap<>();

        Scan(String entity, QFilter[] filters, Collection<String> paths) {
            this.type = EntityMetadataCache.getDataEntityType(entity);
            List<String> all = new ArrayList<>(paths);
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        this.filters.add(filter);
                        filter.collectProperties(all);
                    }
                }
            }
            Set<String> entryPaths = new LinkedHashSet<>();
            for (String path : all) {
                String prefix = null;
                for (DynamicProperty p : walk(path)) {
                    if (!(p instanceof EntryProp)) {
                        break;
                    }
                    prefix = prefix == null ? p.getName() : prefix + "." + p.getName();
                    entryPaths.add(prefix);
                }
            }
            entries.addAll(entryPaths);
            entries.sort(Comparator.comparingInt(String::length));
        }

        /** 路径上的各属性；未知属性抛出 IllegalArgumentException */
        List<DynamicProperty> walk(String path) {
            return walks.computeIfAbsent(path, k -> {
                List<DynamicProperty> props = new ArrayList<>();
                DynamicObjectType t = type;
                for (String segment : path.split("\\.")) {
                    DynamicProperty p = t == null ? null : t.getProperty(segment);
                    if (p == null) {
                        throw new IllegalArgumentException("no property " + path + " in " + type.getName());
                    }
                    props.add(p);
                    t = p instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getRefEntity())
                            : p.getItemType();
                }
                return props;
            });
        }

        boolean matches(DynamicObject header) {
            return !rows(header).isEmpty();
        }

        /** 表头的各分录行组合（分录路径 -> 行）中满足全部条件的 */
        List<Map<String, DynamicObject>> rows(DynamicObject header) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            combos.add(new HashMap<>());
            for (String entry : entries) {
                int dot = entry.lastIndexOf('.');
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> combo : combos) {
                    DynamicObject parent = dot < 0 ? header : combo.get(entry.substring(0, dot));
                    List<DynamicObject> entryRows = parent == null ? List.of() : parent.getDynamicObjectCollection(entry.substring(dot + 1));
                    if (entryRows.isEmpty()) {
                        next.add(combo);
                    }
                    for (DynamicObject row : entryRows) {
                        Map<String, DynamicObject> extended = new HashMap<>(combo);
                        extended.put(entry, row);
                        next.add(extended);
                    }
                }
                combos = next;
            }
            combos.removeIf(combo -> !filters.stream().allMatch(f -> f.test(path -> value(header, combo, path, false))));
            return combos;
        }

        /** 路径取值：分录取组合中的行，引用取存储中的对象，末段为引用时取其主键 */
        Object value(DynamicObject header, Map<String, DynamicObject> entryRows, String path, boolean column) {
            List<DynamicProperty> props = walk(path);
            DynamicObject object = header;
            String prefix = null;
            for (int i = 0; i < props.size(); i++) {
                DynamicProperty p = props.get(i);
                boolean last = i == props.size() - 1;
                if (object == null) {
                    return column && props.get(props.size() - 1) instanceof BasedataProp
                            ? ((BasedataProp) props.get(props.size() - 1)).emptyId() : null;
                } else if (p instanceof EntryProp) {
                    prefix = prefix == null ? p.getName() : prefix + "." + p.getName();
                    object = entryRows.get(prefix);
                } else if (p instanceof BasedataProp) {
                    Object key = object.get(p.getName() + "_id");
                    if (last) {
                        return key;
                    }
                    object = record(((BasedataProp) p).getRefEntity(), key);
                } else {
                    return last ? object.get(p.getName()) : null;
                }
            }
            return object;
        }
    }
}
