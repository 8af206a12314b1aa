/*
 * Shows a grid of image cells, columns by rows per page, with a movable cursor; each cell is
 * decoded from image bytes in items. setMask hides cells: cellMap keeps the mask, indexMap lists
 * the visible positions and skipCount counts the hidden ones. cursor and firstIndex therefore
 * count visible cells, while getRealIndex maps back to the mask position that items and elements
 * use. Moves update cursor, call adjustWindow to keep its row on screen and set needsRepaint for
 * an outline-only redraw. With pendingAction set, stepping down from the last row selects that
 * action instead of a cell.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PagedGrid extends BaseScreen {
   public int gap = 2;
   public Vector items;
   public Vector marks;
   public Vector elements;
   public Hashtable imageCache;
   public int itemCount;
   public int pageSize = 0;
   /**
    * Visible-cell index drawn in the top-left cell; adjustWindow keeps it a multiple of columns.
    */
   public int firstIndex = 0;
   public int total = 0;
   public boolean loop = false;
   public int columns;
   public int rows;
   public Image background = null;
   public int imageHeight = 0;
   public int cellWidth;
   public int cellHeight;
   public int prevCursor = 0;
   public int skipCount = 0;
   public int selectColor = 16711680;
   public int borderColor = 16777215;
   public int fillColor = 16777215;
   public int textColor = 0;
   public Font font;
   public byte[] cellMap;
   public byte[] indexMap;
   public int state;
   public static int mode;
   private boolean stopAtEnd;
   public boolean[] checked;
   public int bottomOffset;
   public boolean multiSelect;
   public boolean scrolling;
   public boolean lastPage;
   public ActionCommand pendingAction;
   public boolean repaintPending;
   public boolean hasFocus;

   public PagedGrid(int type) {
      super(type);
      this.bottomOffset = 0;
      this.multiSelect = false;
      this.state = 0;
      this.scrolling = false;
      this.lastPage = false;
      this.repaintPending = false;
      this.font = CommandSet.defaultFont;
      this.items = new Vector();
      this.columns = 2;
      this.rows = 2;
      this.setGridSize(2, 2);
      sharedMessageBox = MessageBox.getInstance();
   }

   /**
    * Zero in either dimension falls back to 2 by 2. elements is allocated only on the first call,
    * with room for one page; the methods that change header heights call this again.
    */
   public final void setGridSize(int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
      if(this.rows == 0 || this.columns == 0) {
         this.columns = 2;
         this.rows = 2;
      }

      this.pageSize = this.columns * this.rows;
      // Horizontal space is scrollbarWidth less than the screen width, and gap is paid columns+1
      // times. Width 176, reserved 0, gap 2, 2 columns: (176-6)/2 = 85.
      this.cellWidth = (screenWidth - scrollbarWidth - (this.columns + 1) * this.gap) / this.columns;
      // bottomOffset is reserved only in multi-select or scrolling mode. Example: height 208, no
      // header or image, footer 20, 2 rows, gap 2 gives (208-20-6)/2 = 91.
      if(this.multiSelect || this.scrolling) {
         this.cellHeight = (screenHeight - contentHeight - footerHeight - this.imageHeight - (this.rows + 1) * this.gap - this.bottomOffset) / this.rows;
      } else {
         this.cellHeight = (screenHeight - contentHeight - footerHeight - this.imageHeight - (this.rows + 1) * this.gap) / this.rows;
      }

      if(this.elements == null) {
         this.elements = new Vector(this.pageSize, 1);
      }

   }

   public final void setBackground(Image background) {
      this.background = background;
      // The image must not be null, and cell sizes pick up its height only at the next setGridSize
      // call.
      this.imageHeight = this.background.getHeight();
   }

   /**
    * Lowers itemCount to the stored item count, never raises it, then sets the shared timeout and
    * calls SplashScreen.refresh.
    */
   public final void refresh() {
      if(this.items.size() < this.itemCount) {
         this.itemCount = this.items.size();
      }

      timeout = 2500;
      SplashScreen.refresh();
   }

   // Zero entries in the mask hide a cell; indexMap lists the positions of the visible ones.
   public final void setMask(byte[] mask) {
      this.skipCount = 0;
      this.cellMap = new byte[mask.length];

      for(byte index = 0; index < mask.length; ++index) {
         this.cellMap[index] = mask[index];
         if(mask[index] == 0) {
            ++this.skipCount;
         }
      }

      // Example: mask {1,0,1,1} gives skipCount 1 and indexMap {0,2,3}, so visible cell 1 shows
      // mask position 2.
      this.indexMap = new byte[mask.length - this.skipCount];
      byte count = 0;

      for(byte index = 0; index < mask.length; ++index) {
         if(mask[index] != 0) {
            this.indexMap[count++] = index;
         }
      }

      // Cell sizes are recomputed and itemCount is reset to 0 for each new mask.
      this.setGridSize(this.columns, this.rows);
      this.itemCount = 0;
   }

   public final void setGrid(int columns, int rows) {
      this.initGrid(columns, rows);
   }

   public final void initGrid(int columns, int rows) {
      this.setGridSize(columns, rows);
      // The mask length comes from total, so total must be set first; at 0 the mask is empty and
      // no cell is visible.
      byte[] mask = new byte[this.total];

      for(int index = 0; index < this.total; ++index) {
         mask[index] = 1;
      }

      this.setMask(mask);
   }

   public final void setTopOffset(int offset) {
      contentHeight = offset;
      this.setGridSize(this.columns, this.rows);
   }

   /**
    * Header height becomes the image height, or 0 for null, and cells are resized to fit.
    */
   public final void setHeaderImage(Image image) {
      headerImage = image;
      contentHeight = (short)(headerImage == null?0:headerImage.getHeight());
      this.setGridSize(this.columns, this.rows);
   }

   public final void setTitledImage(Image image, String title) {
      super.setImageAndText(image, title);
      this.setGridSize(this.columns, this.rows);
   }

   public final void setColors(int selectColor, int borderColor, int fillColor, int textColor) {
      this.selectColor = selectColor;
      this.borderColor = borderColor;
      this.fillColor = fillColor;
      this.textColor = textColor;
   }

   public void paintContent(Graphics graphics) {
      if(this.state == 0) {
         this.font = CommandSet.boldFont;
         this.font = CommandSet.defaultFont;
      }

      // The outline-only path needs a move to have set needsRepaint, repaintPending to be on and
      // no message box to be active; any other paint redraws every cell and leaves needsRepaint
      // unchanged.
      if(this.repaintPending && needsRepaint && !MessageBox.isActive()) {
         this.paintCursor(graphics);
         needsRepaint = false;
      } else {
         this.paintItems(graphics);
         this.paintCursor(graphics);
      }
   }

   public static void setMode(int mode) {
      PagedGrid.mode = mode;
   }

   public void paintCursor(Graphics graphics) {
      // The offsets give the corner of the gap before a cell, so with gap 2 the two nested
      // rectangles fill that gap. Example: column 1, cellWidth 85: the cell fills x 89 to 173, and
      // the outer rectangle spans 87 to 175.
      int prevY = this.rowOffset(this.prevCursor) + contentHeight;
      int prevX = this.columnOffset(this.prevCursor);
      int border = 2 * this.gap;
      // The old outline is redrawn in borderColor to erase it, except under a message box.
      if(!MessageBox.isActive()) {
         graphics.setColor(this.borderColor);
         graphics.drawRect(prevX, prevY, this.cellWidth + border - 1, this.cellHeight + border - 1);
         graphics.drawRect(prevX + 1, prevY + 1, this.cellWidth + border - 3, this.cellHeight + border - 3);
      }

      int y = this.rowOffset(cursor) + contentHeight;
      int x = this.columnOffset(cursor);
      graphics.setColor(this.selectColor);
      // A rounded three-line outline is used only when the class-wide mode equals CommandSet.mode.
      if(mode == CommandSet.mode) {
         graphics.drawRoundRect(x, y, this.cellWidth + border - 1, this.cellHeight + border - 1, 10, 10);
         graphics.drawRoundRect(x, y, this.cellWidth + border, this.cellHeight + border, 10, 10);
         graphics.drawRoundRect(x, y, this.cellWidth + border + 1, this.cellHeight + border + 1, 10, 10);
      } else {
         graphics.drawRect(x, y, this.cellWidth + border - 1, this.cellHeight + border - 1);
         graphics.drawRect(x + 1, y + 1, this.cellWidth + border - 3, this.cellHeight + border - 3);
      }

   }

   public void paintItems(Graphics graphics) {
      this.paintBackground(graphics, this.borderColor);
      this.paintTitle(graphics);
      int y = this.gap + contentHeight;
      int x = this.gap;
      int position = this.firstIndex;
      int drawn = 0;
      if(this.skipCount == 0 && this.indexMap == null) {
         this.indexMap = new byte[this.total];

         for(byte index = 0; index < this.total; ++index) {
            this.indexMap[index] = index;
         }
      }

      // Draws at most one page, starting from firstIndex. Example: total 10, none hidden,
      // firstIndex 4, a 2 by 2 page draws cells 4 to 7.
      while(drawn < this.total - this.skipCount - this.firstIndex && drawn < this.pageSize) {
         if(!MessageBox.isActive()) {
            graphics.setColor(this.fillColor);
            graphics.fillRect(x, y, this.cellWidth, this.cellHeight);
         }

         if(this.indexMap[position] < this.items.size()) {
            byte[] content = (byte[])this.items.elementAt(this.indexMap[position]);
            Image image;
            if((image = this.getCachedImage(String.valueOf(this.indexMap[position]), content)) != null) {
               graphics.drawImage(image, x + this.cellWidth / 2, y + this.cellHeight / 2, 3);
            }
         }

         x = x + this.cellWidth + this.gap;
         ++drawn;
         int completedRows;
         if((completedRows = drawn / this.columns) > 0 && completedRows * this.columns == drawn) {
            x = this.gap;
            y = y + this.cellHeight + this.gap;
         }

         ++position;
      }
   }

   public final int columnOffset(int index) {
      int column = index - index / this.columns * this.columns;
      return column * (this.cellWidth + this.gap);
   }

   /**
    * Rows count from firstIndex's row. Example: 2 columns, firstIndex 4, index 5 gives row 2 - 2 =
    * 0, the top row.
    */
   public final int rowOffset(int index) {
      int row = index / this.columns;
      if(this.firstIndex > 0) {
         row -= this.firstIndex / this.columns;
      }

      return row * (this.cellHeight + this.gap);
   }

   public void resetRepaint() {
      needsRepaint = false;
      this.repaintPending = false;
   }

   /**
    * Does nothing while the action below the grid is selected; in multi-select mode the scroll
    * event fires even when stopAtEnd keeps the cursor in place.
    */
   public final void goPrevious() {
      if(!this.lastPage) {
         if(!this.stopAtEnd || cursor > 0) {
            this.prevCursor = cursor;
            cursor = TextUtils.clamp((byte)(cursor - 1), (byte)(this.total - this.skipCount));
            needsRepaint = true;
            this.adjustWindow();
         }

         if(this.multiSelect) {
            actionHandler.onCommand(CommandSet.EVENT_SCROLL, this);
         }

      }
   }

   public final void goNext() {
      if(!this.lastPage) {
         if(!this.stopAtEnd || cursor < this.total - this.skipCount - 1) {
            this.prevCursor = cursor;
            cursor = TextUtils.clamp((byte)(cursor + 1), (byte)(this.total - this.skipCount));
            needsRepaint = true;
            this.adjustWindow();
         }

         if(this.multiSelect) {
            actionHandler.onCommand(CommandSet.EVENT_SCROLL, this);
         }

      }
   }

   public final void moveUp() {
      if(this.pendingAction != null) {
         // With a pending action, the cursor rises only from below the first row, and leaving the
         // action restores the cell that moveDown saved in prevCursor.
         if(!this.lastPage) {
            this.prevCursor = cursor;
            if(cursor + 1 > this.columns && cursor / this.columns + 1 > 1) {
               this.prevCursor = cursor;
               cursor -= this.columns;
            }
         } else {
            cursor = this.prevCursor;
            this.lastPage = false;
         }

         actionHandler.onCommand(CommandSet.EVENT_SCROLL, this);
      } else {
         this.prevCursor = cursor;
         int step;
         if(this.columns > this.total) {
            step = this.total;
         } else {
            step = this.columns;
         }

         cursor = TextUtils.clamp((byte)(cursor - step), (byte)(this.total - this.skipCount));
         if(this.stopAtEnd && cursor > this.prevCursor) {
            cursor = this.prevCursor;
            return;
         }

         needsRepaint = true;
         this.adjustWindow();
      }

   }

   public final void moveDown() {
      this.prevCursor = cursor;
      if(this.pendingAction != null) {
         // Example, 3 columns, 3 rows, 8 visible cells: from 6 (last row) the action is selected;
         // from 5, cell 8 is past the end, so the cursor settles on 7.
         if(cursor / this.columns + 1 == this.rows) {
            this.lastPage = true;
         } else {
            cursor += this.columns;
            if(cursor / this.columns + 1 > this.rows) {
               cursor = this.prevCursor;
            } else if(cursor + 1 > this.total - this.skipCount) {
               cursor = this.total - this.skipCount - 1;
            }
         }

         actionHandler.onCommand(CommandSet.EVENT_SCROLL, this);
      } else {
         cursor = TextUtils.clamp((byte)(cursor + this.columns), (byte)(this.total - this.skipCount));
         if(this.stopAtEnd && cursor < this.prevCursor) {
            cursor = this.prevCursor;
            return;
         }

         needsRepaint = true;
         this.adjustWindow();
      }

   }

   /**
    * Calls BaseScreen's activate directly, skipping the pending-action and multi-select handling
    * in this class's activate.
    */
   public final void onActivate() {
      if(hasFocus) {
         actionHandler.onCommand(CommandSet.EVENT_SCROLL, this);
      }

      super.activate();
   }

   public final void adjustWindow() {
      if(cursor + 1 > this.total - this.skipCount) {
         cursor = 0;
      } else if(cursor >= this.pageSize && cursor - this.firstIndex >= this.pageSize) {
         this.firstIndex = cursor / this.columns * this.columns + this.columns - this.pageSize;
      }

      // Above the window, including after a wrap to 0, the cursor's row becomes the top row.
      if(cursor < this.firstIndex) {
         this.firstIndex = cursor / this.columns * this.columns;
      }

   }

   public final int getRealIndex() {
      int index = cursor;
      if(this.cellMap == null) {
         this.skipCount = 0;
      }

      // Counts non-zero mask entries until cursor+1 are found. Example: cellMap {1,0,1,1}, cursor
      // 1 ends at position 3, giving mask position 2.
      if(this.skipCount > 0) {
         int position = 0;
         int found = 0;
         while(found <= cursor) {
            if(this.cellMap[position++] != 0) {
               ++found;
            }
         }

         index = position - 1;
      }

      return index;
   }

   public final Object getSelectedItem() {
      return this.elements.elementAt(this.getRealIndex());
   }

   public final Image getCachedImage(String key, byte[] data) {
      Image image = null;
      if(this.imageCache == null) {
         this.imageCache = new Hashtable(this.itemCount);
      } else {
         image = (Image)this.imageCache.get(key);
      }

      // A failed decode returns null without caching, so it is retried on each paint; since the
      // key is only the position, new data at a cached position is not decoded here.
      if(image == null) {
         try {
            image = Image.createImage(data, 0, data.length);
            this.imageCache.put(key, image);
         } catch (Exception e) {
         }
      }

      return image;
   }

   /**
    * On the action row it runs pendingAction and returns focus to the grid. In multi-select it
    * flips checked at the visible cursor, so checked needs one entry per visible cell. Otherwise
    * the base activation runs.
    */
   public final void activate() {
      if(this.lastPage && this.pendingAction != null && actionHandler != null) {
         actionHandler.onCommand(this.pendingAction, this);
         this.lastPage = false;
      } else if(this.multiSelect) {
         this.checked[cursor] = !this.checked[cursor];
         actionHandler.onCommand(CommandSet.EVENT_TOGGLE, this);
      } else {
         super.activate();
      }
   }

   public final Object getItem(int index) {
      return this.elements.elementAt(index);
   }
}
