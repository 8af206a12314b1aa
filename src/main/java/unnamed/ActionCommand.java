package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command whose label can be changed after it is built, with the flags the menus read: inline
 * (opens a sub menu in place), dividerBefore, hidden and highlighted.
 */
public class ActionCommand extends Command {
    public String label;
    public boolean inline;
    public boolean dividerBefore;
    public boolean hidden;
    public boolean highlighted;

    public ActionCommand(String label, int type, int priority) {
        super(label, type, priority);
        // Command's own label is fixed once it is built, so the changeable text is kept in this
        // field and read back through getLabel.
        this.label = label;
    }

    /**
     * Only this field changes; the label the platform Command was built with stays as it was.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
