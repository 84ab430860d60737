// Stand-in for the host platform: a transaction handle; the in-memory store keeps what was saved,
// so a rollback mark changes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
