// Stand-in for the host platform's API: extension point of the synthesis analysis table.
package kd.sdk.tmc.tda.extpoint.synthesis;

public interface ISynthesisLoadDataInterface {
    /** The display name of a project value, or an empty value to keep the default name. */
    String getExtendProjectName(String projectValue);
}
