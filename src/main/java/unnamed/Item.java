package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for list rows. Subclasses supply updateLayout and paint. itemType selects special cases in
 * getContentHeight and drawLabel.
 */
public abstract class Item {

   public static boolean toggle;
   public static boolean globalFlag = false;
   public static boolean isEditing;

   public String label;
   public int anchor = Graphics.LEFT;
   public Image extra;
   public Font font = Fonts.boldFont;
   public ActionCommand parentCommand;
   public ListCallback changeListener;
   public Vector wrapped;

   public int height;
   public int width;
   public int itemType;

   public boolean visFlag = true;
   public boolean highlighted;
   public boolean uiHidden = false;
   public boolean shouldFocusOnShow = true;
   public boolean uiActive = true;
   public ListPanel listOwner;
   public boolean dirty = true;
   private boolean autoWrap = false;
   public boolean widthForced = false;
   public int textOffset;

   public Item(int type) {
      itemType = type;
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

   public final int getContentHeight() {
      // Type 13 takes no height. Type 17 takes textOffset per line, so 3 wrapped lines with
      // textOffset 15 give 45. Every other type uses the stored height.
      return itemType == 13 ? 0 : (itemType == 17 ? (this.autoWrap ? (StringUtil.wrapText(this.label, this.font, AppCanvas.screenWidth - 6 - AppCanvas.scrollbarWidth)).size() * this.textOffset : this.textOffset) : this.height);
   }

   /**
    * Has a side effect: an active item is marked highlighted when asked.
    */
   public final boolean visible() {
      if (uiActive) {
         highlighted = true;
         return highlighted;
      }
      return false;
   }

   /**
    * Takes y before x. listOwner must be set whenever label or wrapped is non-null, because the
    * text colour comes from it.
    */
   public final void drawContent(int y, int x, Graphics g) {
      int maxTextW = AppCanvas.screenWidth - 6 - AppCanvas.scrollbarWidth;

      if (extra != null) {
         g.drawImage(extra, x, y, Graphics.TOP | Graphics.LEFT);
         x += extra.getWidth() + 3;
      }

      if (label != null || wrapped != null) {
         g.setColor(listOwner.getColors()[6]);
         g.setFont(font);

         // Pre-wrapped lines take precedence over autoWrap. The clip set here is left in place for
         // the caller.
         if (wrapped != null) {
            int lineCount = wrapped.size();
            g.setClip(x, y, maxTextW, height);

            for (int i = 0; i < lineCount; ++i) {
               g.drawString((String) wrapped.elementAt(i), x, y,
                     Graphics.TOP | Graphics.LEFT);
               // Each line advances by the font height plus a 3 pixel gap, the same spacing
               // drawLabel uses.
               y += font.getHeight() + 3;
            }
         } else if (autoWrap) {
            Vector wrappedLines = StringUtil.wrapText(label, font,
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

   public void notifyChanged() {
      if (changeListener != null) {
         changeListener.onItemSelected(this, 5);
      }
   }

   public String getDisplayText() {
      return "";
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public void refresh() {
   }

   /**
    * Layout is recomputed straight away, so height and wrapped follow the new text.
    */
   public final void setText(String text) {
      this.label = text;
      this.updateLayout();
   }

   public final void setIcon(Image icon) {
      this.extra = icon;
      this.updateLayout();
   }

   /**
    * isEditing is static, so this ends editing for every item, not just this one.
    */
   public void deselect() {
      highlighted = false;
      isEditing = false;
      StringUtil.setSource((Item) null);
   }

   public static void setLockInput(boolean value) {
      isEditing = value;
   }

   public static void flipToggle() {
      toggle = !toggle;
   }

   /**
    * y is the bottom of the last line. Lines are drawn upwards from it with BOTTOM anchoring.
    */
   public final void drawLabel(int y, int x, Graphics g, Font font, int color) {
      g.setFont(font);
      g.setColor(color);

      font.getHeight();
      if (listOwner.getItem(listOwner.findSelectedIndex()) instanceof TextInputField) {
         if (itemType != 17) {
            font.stringWidth(getDisplayText());
         }
      } else {
         listOwner.getItem(listOwner.findSelectedIndex());
      }
      int lines = wrapped != null ? wrapped.size() : 0;

      if (extra != null) {
         if (itemType == 12 && lines > 1) {
            // Lines the icon up with the top of the first line. With a font height of 12 and 3
            // lines, the icon goes at y - 45 + 3 = y - 42.
            g.drawImage(
                  extra,
                  x,
                  y - lines * (this.font.getHeight() + 3) + 3,
                  Graphics.TOP | Graphics.LEFT);
         } else if (itemType == 12) {
            g.drawImage(extra, x, y, Graphics.BOTTOM | Graphics.LEFT);
         } else {
            g.drawImage(extra, x, y, Graphics.TOP | Graphics.LEFT);
         }
         x += extra.getWidth() + 3;
      }

      if (wrapped != null) {
         for (int i = 0; i < lines; ++i) {
            g.drawString((String) wrapped.elementAt(i), x, y
                  - (lines - 1) * (this.font.getHeight() + 3),
                  Graphics.BOTTOM | Graphics.LEFT);
            y += this.font.getHeight() + 3;
         }
      }
   }
}
