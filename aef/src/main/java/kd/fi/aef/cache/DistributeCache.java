/*
 * In-memory string map keyed by page id plus a suffix. ConcurrentHashMap makes single calls
 * thread-safe but rejects null keys and values. Compound updates need outside locking, as
 * ArchiveEngineImpl provides.
 */
package kd.fi.aef.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存：归档页面的进度，由归档操作与归档引擎共享。
 */
public class DistributeCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * 全部缓存项，按键排序
     */
    public Map<String, String> getAll() {
        // Returns a sorted copy, so later cache writes do not show in it.
        return new TreeMap<>(values);
    }
}
