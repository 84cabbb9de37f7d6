// Stand-in for the host platform's API: the text field type.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** The text type; equal to {@code DataType.StringType}. */
public class StringType extends DataType {

    public StringType() {
        super("String");
    }
}
