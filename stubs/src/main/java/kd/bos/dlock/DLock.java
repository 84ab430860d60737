// Stand-in for the host platform: the distributed lock. An OS file lock in the folder of the
// system property bos.dlock.dir (default: the temp folder), so it holds across processes on this
// machine and goes with its process.
package kd.bos.dlock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class DLock {
    private final String key;
    private FileChannel channel;
    private FileLock lock;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    /** Does not wait: false while the key is held. */
    public synchronized boolean tryLock() {
        try {
            File dir = new File(System.getProperty("bos.dlock.dir", System.getProperty("java.io.tmpdir")));
            dir.mkdirs();
            channel = new RandomAccessFile(new File(dir, key.replaceAll("[^\\w.-]", "_") + ".lock"), "rw").getChannel();
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (lock == null) {
            unlock();
        }
        return lock != null;
    }

    public synchronized void unlock() {
        try {
            if (lock != null) {
                lock.release();
            }
            channel.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lock = null;
    }
}
