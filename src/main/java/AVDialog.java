/*
 * Pops up a modal dialog with a text label above a single Okay button. Because it is modal, the
 * constructor's show() call returns only after the Okay action hides and disposes it.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

public class AVDialog extends Dialog {
    public AVDialog(Frame parent, String title, String error) {
        super(parent, title, true);
        setLayout(new BorderLayout());
        add("Center", new Label(error));
        add("South", new Button("Okay"));
        pack();
        show();
    }

    public boolean action(Event e, Object arg) {
        if (arg == "Okay") {
            hide();
            dispose();
            return true;
        } else
            return super.action(e, arg);
    }
}
