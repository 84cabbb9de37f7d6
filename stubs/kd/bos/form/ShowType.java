// Stand-in for the host platform's API: how a form is opened.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Floating
}
