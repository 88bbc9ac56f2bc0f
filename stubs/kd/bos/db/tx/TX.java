// Stand-in for the platform's transactions: a new JDBC transaction that this thread's DB calls use.
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle current() {
        return CURRENT.get();
    }
}
