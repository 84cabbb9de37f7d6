// Stand-in for the host platform's API: marks a Qing analysis control.
package kd.bos.form.control;

public interface IQingAnalysis {
}
