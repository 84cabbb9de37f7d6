/*
 * DataSets kept in memory for the reports, per org view and cache key, so that repeated queries of a
 * view read the store once. The cache lives as long as the process.
 */
package kd.tmc.tda.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;

public class CacheManager {
    private static final Map<Long, Map<String, CachedDataSet>> CACHE = new ConcurrentHashMap<>();

    /** A new set over the rows cached under the key for the view; the supplier's set fills the cache when there are none. */
    public static DataSet getCacheOrElseGet(Long orgViewId, String algoKey, String cacheKey, Supplier<DataSet> supplier) {
        Map<String, CachedDataSet> viewCache = CACHE.computeIfAbsent(orgViewId, id -> new ConcurrentHashMap<>());
        CachedDataSet cached = viewCache.get(cacheKey);
        if (cached == null) {
            // the supplier may itself read the cache, so it runs outside any map update
            cached = supplier.get().cache(new CacheHint());
            CachedDataSet other = viewCache.putIfAbsent(cacheKey, cached);
            cached = other == null ? cached : other;
        }
        return cached.toDataSet(Algo.create(algoKey), false);
    }

    /** The rows of the set read once and served as a set that can be read again, named by the key. */
    public static DataSet rebuildCacheDataSet(String cacheKey, DataSet ds) {
        return ds.cache(new CacheHint()).toDataSet(Algo.create(cacheKey), false);
    }
}
