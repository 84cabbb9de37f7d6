// Stand-in for the host platform's API: options for DataSet.cache (none are needed here).
package kd.bos.algo;

public class CacheHint {
}
