// Stand-in for the host platform: the trace id of the current request.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return Long.toHexString(Thread.currentThread().getId()) + Long.toHexString(System.nanoTime());
    }
}
