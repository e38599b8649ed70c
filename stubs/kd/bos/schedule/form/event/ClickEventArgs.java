// Stand-in of the host platform API (kd.bos): the click on a scheduled task's entry (progress or result) of a form.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClickEventArgs(Object source) {
        super(source);
    }
}
