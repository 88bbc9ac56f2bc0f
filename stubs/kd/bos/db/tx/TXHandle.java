// Stand-in for the platform's transaction handle: commits on close unless marked for rollback,
// then gives the thread back the transaction it had before.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private final TXHandle outer = TX.CURRENT.get();
    private boolean rollback;

    TXHandle() {
        try {
            connection = DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TX.CURRENT.set(this);
    }

    public Connection getConnection() { return connection; }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.CURRENT.set(outer);
        try (Connection conn = connection) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
