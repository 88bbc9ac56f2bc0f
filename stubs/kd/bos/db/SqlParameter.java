// Stand-in for the platform's SQL parameter: a value bound with its java.sql.Types type.
package kd.bos.db;

public class SqlParameter {

    final int sqlType;
    final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.sqlType = sqlType;
        this.value = value;
    }
}
