// Stand-in for the host platform's API: the field types of a Qing analysis column.
package kd.bos.entity.qing;

public enum QingFieldType {
    Int(1), Number(2), String(3), Date(4);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
