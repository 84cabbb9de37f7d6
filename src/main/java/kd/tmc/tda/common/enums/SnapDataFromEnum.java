/*
 * Where the data of a report run came from, as recorded in the run log's description: a real-time query, a
 * stored snapshot, or a snapshot lookup that found none.
 */
package kd.tmc.tda.common.enums;

public enum SnapDataFromEnum {
    REALTIME("realtime", "实时取数"),
    SNAPDATA("snapdata", "快照取数"),
    NOSNAPDATA("nosnapdata", "无快照数据");

    private final String value;
    private final String name;

    SnapDataFromEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The source with this code; an unknown code throws IllegalArgumentException. */
    public static SnapDataFromEnum getEnumByValue(String value) {
        for (SnapDataFromEnum from : values()) {
            if (from.value.equals(value)) {
                return from;
            }
        }
        throw new IllegalArgumentException("unknown data source: " + value);
    }
}
