// Stand-in for the platform's database access: plain JDBC on the URL of JVM property db.url, by
// default an in-memory H2 database that stays open and runs openapi.sql at connect. Parameters
// are SqlParameter objects or plain values, bound in order.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url",
                "jdbc:h2:mem:openapi;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/openapi.sql'"));
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        run(sql, params, null);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return run(sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, handler);
    }

    private static <T> T run(String sql, Object[] params, ResultSetHandler<T> handler) {
        TXHandle tx = TX.current();
        try {
            Connection conn = tx == null ? open() : tx.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] instanceof SqlParameter) {
                        SqlParameter p = (SqlParameter) params[i];
                        ps.setObject(i + 1, p.value, p.sqlType);
                    } else {
                        ps.setObject(i + 1, params[i]);
                    }
                }
                if (handler == null) {
                    ps.execute();
                    return null;
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } finally {
                if (tx == null) {
                    conn.close();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
