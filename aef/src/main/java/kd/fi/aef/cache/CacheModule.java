/*
 * Keys for CacheHelper's per-module caches; archive holds page progress.
 */
package kd.fi.aef.cache;

/**
 * 缓存模块
 */
public enum CacheModule {
    archive
}
