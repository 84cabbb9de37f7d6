// Stand-in for the host platform's API: a thread's read/write routing scope (one store, so nothing to route).
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {
    private final String key;
    private boolean closed;

    public ThreadReadWriteContext(String key) {
        this.key = key;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "ThreadReadWriteContext[" + key + (closed ? ", closed]" : "]");
    }
}
