/*
 * Hands out one shared DistributeCache per CacheModule, created on first request; the method is
 * synchronized because EnumMap is not thread-safe.
 */
package kd.fi.aef.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存工具：每个模块一个缓存。
 */
public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
