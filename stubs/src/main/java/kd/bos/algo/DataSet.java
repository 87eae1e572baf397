// Stand-in for the host platform: a query result read row by row.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {

    GroupbyDataSet groupBy(String[] fields);

    /** 是否无数据（不消耗数据行） */
    boolean isEmpty();

    RowMeta getRowMeta();
}
