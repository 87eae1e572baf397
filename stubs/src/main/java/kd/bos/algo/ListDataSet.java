// Stand-in for the host platform: a DataSet over rows held in memory (column name -> value).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListDataSet implements DataSet {

    private final String[] fields;

    private final List<Map<String, Object>> rows;

    public ListDataSet(String[] fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts a new pass over the rows held in memory, so this stub's rows can be
        // read many times, unlike the platform's DataSet, whose rows can be read only once.
        return rows.stream().<Row>map(MapRow::new).iterator();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> row : rows) {
                    List<Object> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(row.get(k));
                    }
                    Map<String, Object> group = groups.computeIfAbsent(key, x -> {
                        Map<String, Object> g = new LinkedHashMap<>();
                        for (String k : keys) {
                            g.put(k, row.get(k));
                        }
                        sums.forEach(s -> g.put(s, BigDecimal.ZERO));
                        return g;
                    });
                    for (String s : sums) {
                        if (row.get(s) != null) {
                            group.put(s, ((BigDecimal) group.get(s)).add(new BigDecimal(row.get(s).toString())));
                        }
                    }
                }
                List<String> names = new ArrayList<>(List.of(keys));
                names.addAll(sums);
                return new ListDataSet(names.toArray(new String[0]), new ArrayList<>(groups.values()));
            }
        };
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field);
        }

        @Override
        public Long getLong(String field) {
            Object v = values.get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public String getString(String field) {
            Object v = values.get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = values.get(field);
            return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }
    }
}
