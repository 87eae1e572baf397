// Stand-in for the host platform: a grouping of a DataSet being built.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    /** 每组一行：分组列加汇总列（列名不变） */
    DataSet finish();
}
