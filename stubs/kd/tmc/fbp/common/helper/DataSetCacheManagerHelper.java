// Stand-in for the host platform's API: the settings of the DataSet caches.
package kd.tmc.fbp.common.helper;

public final class DataSetCacheManagerHelper {
    /** System property listing the prefixes of cache keys that are never cached, comma separated. */
    public static final String NO_CACHE_KEYS = "tmc.dataset.nocache";

    private DataSetCacheManagerHelper() {
    }

    /** Whether the cache key starts with one of the prefixes configured not to be cached. */
    public static boolean isNoCache(String cacheKey) {
        for (String prefix : System.getProperty(NO_CACHE_KEYS, "").split(",")) {
            if (!prefix.trim().isEmpty() && cacheKey.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }
}
