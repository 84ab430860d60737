// Stand-in for the host platform: the platform's shared thread pool.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadService {
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("platform", 4);

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        return POOL.submit(task);
    }
}
