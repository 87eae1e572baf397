// Stand-in for the host platform: database column types of reference keys.
package kd.bos.logorm.codec;

import java.sql.Types;

public enum DataType {
    LONG(Types.BIGINT);

    private final int jdbcType;

    DataType(int jdbcType) {
        this.jdbcType = jdbcType;
    }

    public int getJdbcType() {
        return jdbcType;
    }
}
