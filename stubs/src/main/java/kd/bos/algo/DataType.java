// Stand-in for the host platform: DataSet column types.
package kd.bos.algo;

public final class DataType {

    public static final DataType StringType = new DataType();

    public static final DataType BooleanType = new DataType();

    public static final DataType IntegerType = new DataType();

    public static final DataType LongType = new DataType();

    public static final DataType DoubleType = new DataType();

    public static final DataType BigDecimalType = new DataType();

    public static final DataType DateType = new DataType();

    public static final DataType TimestampType = new DataType();

    /** 其他类型（引用、集合等） */
    public static final DataType UnknownType = new DataType();

    private DataType() {
    }
}
