/*
 * Callback receiving a command together with the item it was fired on.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface ActionHandler {
    public void onCommand(Command c, Object item);
}
