/*
 * Holds one labelled entry with an id, a selection flag, an optional tag and a row of icons, and
 * measures them for layout: the tallest icon's height, the label width in a given font, and the
 * total icon width, which counts 4 pixels after each icon.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ListEntry {
    public int itemId;
    public String label;
    public boolean selected;
    public Image[] icons;
    public Object tag;
    /** Marks the tab of an account that has unread chats. */
    public boolean dirty;

    public ListEntry(int id, String label, Image[] icons) {
        this.itemId = id;
        this.label = label;
        this.icons = icons;
        GameManager.resources.getColor("CTS");
    }

    public final int getIconHeight() {
        int h = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (h < icons[i].getHeight()) {
                    h = icons[i].getHeight();
                }
            }
        }
        return h;
    }

    public final int getLabelWidth(Font f) {
        return f.stringWidth(label);
    }

    /**
     * A null icon array gives 0; icons 16 and 20 wide give 44.
     */
    public final int getIconsWidth() {
        int w = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                w = w + (icons[i].getWidth() + 4);
            }
        }
        return w;
    }
}
