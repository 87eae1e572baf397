// Stand-in for the host platform: the columns of a DataSet.
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    /** 列名，按查询字段顺序 */
    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
