// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    BigDecimal getBigDecimal(String field);
}
