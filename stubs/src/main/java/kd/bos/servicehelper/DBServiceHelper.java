// Stand-in for the host platform: id generation.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String genStringId() {
        return Long.toString(NEXT.incrementAndGet());
    }
}
