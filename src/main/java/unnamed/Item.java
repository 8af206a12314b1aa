/*
 * Holds the shared state of one row in a ListPanel list and draws its icon and text. Subclasses
 * work out their size in updateLayout, which setText and setIcon call after changing the label or
 * icon, and draw themselves in paint. getHeight and drawLabel change behaviour by the numeric type
 * given at construction. Focus is tracked per item by highlighted, while inputPending and caseFlag
 * are static and shared by all items.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for list rows. Subclasses supply updateLayout and paint. type selects special cases in
 * getContentHeight and drawLabel.
 */
public abstract class Item {

   /**
    * Flipped by toggleFlag and shared by every item.
    */
   public static boolean caseFlag;
   public static boolean editing = false;
   public static boolean inputPending;

   public String label;
   public int anchor = Graphics.LEFT;
   public Image extra;
   public Font font = CommandSet.boldFont;
   public ActionCommand parentCommand;
   public SelectionListener listener;
   /**
    * Pre-wrapped label lines. drawContent prefers them to label, and drawLabel draws nothing else.
    */
   public Vector wrapped;

   public int height;
   public int width;
   public int type;

   public boolean enabled = true;
   public boolean highlighted;
   public boolean visible = false;
   public boolean shouldFocusOnShow = true;
   public boolean focusable = true;
   public ListPanel owner;
   public boolean dirty = true;
   public boolean multiline = false;
   public boolean widthForced = false;
   public boolean framed;
   public boolean mirrored;
   public boolean indented;
   public int textHeight;

   public Item(int type) {
      this.type = type;
   }

   public boolean isSelectable() {
      return false;
   }

   public boolean isEditable() {
      return false;
   }

   public boolean handleKey(int keyCode) {
      return false;
   }

   public abstract void updateLayout();

   public abstract void paint(Graphics g, int x, int y);

   public final int getHeight() {
      // Type 13 takes no height. Type 17 takes textHeight per line, so 3 wrapped lines with
      // textHeight 15 give 45. Every other type uses the stored height.
      return type == 13 ? 0 : (type == 17 ? (this.multiline ? (TextUtils.wrapText(this.label, this.font, BaseScreen.screenWidth - 6 - BaseScreen.scrollbarWidth)).size() * this.textHeight : this.textHeight) : this.height);
   }

   /**
    * Returns true only when the item is focusable; otherwise highlighted is left unchanged.
    */
   public final boolean focus() {
      if (focusable) {
         highlighted = true;
         return highlighted;
      }
      return false;
   }

   /**
    * Takes y before x. owner must be set whenever label or wrapped is non-null, because the
    * text colour comes from it.
    */
   public final void drawContent(int y, int x, Graphics g) {
      // Leaves 6 pixels plus the scrollbar, the same width getHeight wraps type 17 labels to.
      int maxTextW = BaseScreen.screenWidth - 6 - BaseScreen.scrollbarWidth;

      if (extra != null) {
         g.drawImage(extra, x, y, Graphics.TOP | Graphics.LEFT);
         x += extra.getWidth() + 3;
      }

      if (label != null || wrapped != null) {
         g.setColor(owner.getColors()[6]);
         g.setFont(font);

         // Pre-wrapped lines take precedence over multiline. The clip set here is left in place for
         // the caller.
         if (wrapped != null) {
            int lineCount = wrapped.size();
            g.setClip(x, y, maxTextW, height);

            for (int i = 0; i < lineCount; ++i) {
               g.drawString((String) wrapped.elementAt(i), x, y,
                     Graphics.TOP | Graphics.LEFT);
               // Each line advances by the font height plus 3 pixels of spacing.
               y += font.getHeight() + 3;
            }
         } else if (multiline) {
            // Wraps 6 pixels narrower than the pre-wrapped clip width, and wraps again on every
            // paint.
            Vector wrappedLines = TextUtils.wrapText(label, font,
                  maxTextW - 6);
            int lineCount = wrappedLines.size();

            for (int i = 0; i < lineCount; ++i) {
               g.drawString((String) wrappedLines.elementAt(i), x, y,
                     Graphics.TOP | Graphics.LEFT);
               y += font.getHeight() + 3;
            }
         } else {
            g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public void onSelect() {
      if (listener != null) {
         // Passes the fixed code 5 to the listener; nothing happens when there is no listener.
         listener.onItemSelected(this, 5);
      }
   }

   public String getDisplayText() {
      return "";
   }

   public void onFocus() {
   }

   public void tick() {
   }

   public void setText(String text) {
      this.label = text;
      // Lets the subclass recompute its layout for the new text.
      this.updateLayout();
   }

   public void setIcon(Image icon) {
      this.extra = icon;
      this.updateLayout();
   }

   /**
    * inputPending is static, so this ends editing for every item, not just this one.
    */
   public void blur() {
      highlighted = false;
      inputPending = false;
      TextUtils.setSource((Item) null);
   }

   public static void setLockInput(boolean value) {
      inputPending = value;
   }

   public static void toggleFlag() {
      caseFlag = !caseFlag;
   }

   /**
    * Draws only the icon and the wrapped lines, in the given font and colour; label is drawn only
    * once it has been wrapped into wrapped. owner must be set, because the selected item is looked
    * up on it.
    */
   public final void drawLabel(int y, int x, Graphics g, Font font, int color) {
      g.setFont(font);
      g.setColor(color);

      font.getHeight();
      if (owner.getItem(owner.findSelectedIndex()) instanceof TextInputField) {
         if (type != 17) {
            font.stringWidth(getDisplayText());
         }
      } else {
         owner.getItem(owner.findSelectedIndex());
      }
      int lines = wrapped != null ? wrapped.size() : 0;

      if (extra != null) {
         if (type == 12 && lines > 1) {
            // Type 12 anchors by the bottom. With more than one wrapped line, the icon is raised
            // to the top of the block: with a font height of 12 and 2 lines it is drawn at y - 30
            // + 3, that is y - 27.
            g.drawImage(
                  extra,
                  x,
                  y - lines * (this.font.getHeight() + 3) + 3,
                  Graphics.TOP | Graphics.LEFT);
         } else if (type == 12) {
            g.drawImage(extra, x, y, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            g.drawImage(extra, x, y, Graphics.TOP | Graphics.LEFT);
         }
         x += extra.getWidth() + 3;
      }

      if (wrapped != null) {
         for (int i = 0; i < lines; ++i) {
            // Lines are bottom-anchored and shifted up by all but one line's spacing. With a font
            // height of 12 and 2 lines, the first line ends at y - 15 and the last at y. Spacing
            // uses this.font, while drawing uses the font argument.
            g.drawString((String) wrapped.elementAt(i), x, y
                  - (lines - 1) * (this.font.getHeight() + 3),
                  Graphics.BOTTOM | Graphics.LEFT);
            y += this.font.getHeight() + 3;
         }
      }
   }
}
