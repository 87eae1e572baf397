// Stand-in for the host platform: maps a Java value type to its DataSet column type (never throws).
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;

public class DataSetDataType {

    public static DataType getDataType(Class<?> javaType) {
        if (javaType == String.class) {
            return DataType.StringType;
        } else if (javaType == Boolean.class || javaType == boolean.class) {
            return DataType.BooleanType;
        } else if (javaType == Integer.class || javaType == int.class) {
            return DataType.IntegerType;
        } else if (javaType == Long.class || javaType == long.class) {
            return DataType.LongType;
        } else if (javaType == Double.class || javaType == double.class) {
            return DataType.DoubleType;
        } else if (javaType == BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (javaType == Timestamp.class) {
            return DataType.TimestampType;
        } else if (javaType != null && Date.class.isAssignableFrom(javaType)) {
            return DataType.DateType;
        }
        return DataType.UnknownType;
    }
}
