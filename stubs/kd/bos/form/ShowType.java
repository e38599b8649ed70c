// Stand-in of the host platform API (kd.bos): how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal,
    NewWindow
}
