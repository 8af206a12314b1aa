/*
 * Draws and drives a numbered pop-up command menu on a MIDP canvas, with optional one-level sub
 * menus that open beside the selected row. Commands and their optional icons are kept in parallel
 * vectors, and sub menu lists and their icon lists live in two static tables keyed by the parent
 * command. Callers add or remove commands, route input through handleKey, moveUp, moveDown,
 * selectCurrent and the open/close methods, then call paint. paint recomputes the layout when
 * dirty and draws the main list, the sub menu and the soft key labels. Selection, scroll offsets
 * and geometry are static and shared through the single instance from getInstance, and chosen
 * commands go to listener.onCommand.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandMenu {
    /**
     * Main menu commands; itemImages holds one entry per command at the same index, null when the
     * command has no icon.
     */
    private Vector items;
    private Vector itemImages;
    /**
     * Icon list of the sub menu most recently looked up; setSubMenu uses its first image for width
     * and drawItems draws the sub rows from it.
     */
    private Vector currentImages;
    public ActionHandler listener;
    /**
     * When set, the next paint first repaints the owning canvas content and title, erasing
     * whatever the menu previously covered.
     */
    public static boolean repaintPending = false;
    /**
     * Forces paint to redraw the main list even while a sub menu is open; cleared at the end of
     * each paint.
     */
    public static boolean repaintAll = true;
    private final Font font = CommandSet.defaultFont;
    /**
     * Index of the selected main row, shared statically; handleKey, moveSelection and
     * removeCommand keep it within the item list.
     */
    public static int selectedIndex = 0;
    private static Vector subMenu;
    /**
     * Sub menu command lists keyed by the parent Command; subMenuImages holds the matching icon
     * lists under the same key, and both are created on the first sub command added.
     */
    private static Hashtable subMenus;
    private static Hashtable subMenuImages;
    public int itemCount = 0;
    private static int originX = 0;
    private static int viewTop = 0;
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    private static int rowHeight = 0;
    private static int digitWidth = 0;
    private int maxLabelWidth = 0;
    public boolean dirty = true;
    /**
     * Indexes into palette; the order of getColor calls in initPalette must match these values,
     * since each slot is read by its constant.
     */
    private static final int O_BG = 0;
    private static final int O_LABEL = 1;
    private static final int O_SEL_LABEL = 2;
    private static final int O_SEL_BG_TOP = 3;
    private static final int O_NUM_BG_TOP = 4;
    private static final int O_SEL_NUM_BG_TOP = 5;
    private static final int O_SEL_NUMBER = 6;
    private static final int O_NUMBER = 7;
    private static final int O_SHADOW = 8;
    private static final int O_DIVIDER = 9;
    private static final int O_INLINE_FG = 10;
    private static final int O_ITEM_BG_TOP = 11;
    private static final int O_ITEM_BG_BOTTOM = 12;
    private static final int O_SEL_BG_BOTTOM = 13;
    private static final int O_NUM_BG_BOTTOM = 14;
    private static final int O_SEL_NUM_BG_BOTTOM = 15;
    private static int[] palette;
    public boolean subMenuOpen;
    private static int subX = 0;
    private static int subY = 0;
    private static int subWidth = 0;
    private static int subHeight = 0;
    private static int subCount = 0;
    private int subSelected = 0;
    private int labelPad = 0;
    private int textStart = 0;
    private static int scrollTop = 0;
    private static int subScrollTop = 0;
    private static int visibleRows;
    /**
     * Main row for which the sub menu geometry was last computed; -1 forces paint to call
     * setSubMenu again.
     */
    private int lastSelected;
    private static Image arrowIcon;
    private static Image subArrowIcon;
    /**
     * Sideways scroll offset in pixels of an over-long selected label, plus the tick counter that
     * times its pauses; both reset whenever the selection moves.
     */
    private static int labelScrollX = 0;
    private static int labelScrollTicks = 0;
    /**
     * When non-null, main menu rows are numbered from "#" instead of "1"; drawItems and handleKey
     * both switch scheme on it.
     */
    public ActionCommand leftCommand;
    private static CommandMenu instance = null;
    private boolean labelTruncated;
    private CellPainter itemBackground;
    private CellPainter selectedBackground;
    private CellPainter scrollBackground;
    private CellPainter selectedScrollBackground;
    public int menuWidth = 0;
    public int contentWidth = 0;
    private int fontRowHeight = 0;
    public int reservedHeight = 0;
    public boolean scrollReset = false;
    /**
     * Requests a full background and shadow fill on the next drawItems; paint clears it after
     * drawing.
     */
    private boolean needsLayout = true;
    /**
     * Lets drawItems refill the background while a sub menu is open; moveUp and moveDown clear it
     * so plain moves redraw only the rows.
     */
    public boolean redrawAll = true;
    private int thumbHeight = 0;
    private int thumbTop = 0;
    private int trackHeight = 0;

    private CommandMenu() {
        this.items = new Vector(9, 1);
        this.itemImages = new Vector(9, 1);
        this.currentImages = new Vector();
        initPalette();
        initLayout();
    }

    /**
     * Lazily creates the single instance; the constructor reads colours and font metrics from
     * GameManager.resources, so those must be loaded before the first call.
     */
    public static CommandMenu getInstance() {
        if (instance == null) instance = new CommandMenu();
        return instance;
    }

    private static void initPalette() {
        palette = new int[]{
            GameManager.resources.getColor(22),
            GameManager.resources.getColor(25),
            GameManager.resources.getColor(26),
            GameManager.resources.getColor(27),
            GameManager.resources.getColor(29),
            GameManager.resources.getColor(31),
            GameManager.resources.getColor(33),
            GameManager.resources.getColor(34),
            GameManager.resources.getColor(35),
            GameManager.resources.getColor(36),
            GameManager.resources.getColor(152),
            GameManager.resources.getColor(23),
            GameManager.resources.getColor(24),
            GameManager.resources.getColor(28),
            GameManager.resources.getColor(30),
            GameManager.resources.getColor(32),
        };
    }

    public static final void setArrowImages(Image arrow, Image subArrow) {
        arrowIcon = arrow;
        subArrowIcon = subArrow;
    }

    /**
     * Derives row and column geometry from the font and screen. With screenWidth 240 and a
     * percentage of 90, menuWidth is 216, contentWidth 213 and originX 12; with a digit 6 px wide,
     * textStart is 18 and labelPad 8. The four painters draw two-colour backgrounds for normal and
     * selected rows and for their number columns.
     */
    public final void initLayout() {
        rowHeight = this.font.getHeight() + 4;
        updateRowCount();
        int pct = GameManager.resources.getInt(155, 10);
        this.menuWidth = (BaseScreen.screenWidth * pct) / 100;
        this.contentWidth = this.menuWidth - 3;
        originX = (BaseScreen.screenWidth - this.menuWidth) / 2;
        digitWidth = this.font.stringWidth("0");
        textStart = 4 + digitWidth + 4 + 4;
        labelPad = 4 + digitWidth / 2 + 1;
        this.itemBackground = new CellPainter(palette[O_ITEM_BG_TOP], palette[O_ITEM_BG_BOTTOM], 0, false, true);
        this.selectedBackground = new CellPainter(palette[O_SEL_BG_TOP], palette[O_SEL_BG_BOTTOM], 0, false, true);
        this.scrollBackground = new CellPainter(palette[O_NUM_BG_TOP], palette[O_NUM_BG_BOTTOM], 0, false, true);
        this.selectedScrollBackground = new CellPainter(palette[O_SEL_NUM_BG_TOP], palette[O_SEL_NUM_BG_BOTTOM], 0, false, true);
    }

    /**
     * Sizes the main box to at most visibleRows rows and places it so its bottom plus the 3 px
     * shadow sits just above the footer. With screenHeight 320, footerHeight 30, rowHeight 20 and
     * 4 items, viewHeight is 80 and viewTop is 207; a box too tall for the screen is pinned to 0.
     */
    private void recalcBounds() {
        this.needsLayout = true;
        this.itemCount = this.items.size();
        if (this.itemCount > visibleRows) {
            viewHeight = rowHeight * visibleRows;
        } else {
            viewHeight = rowHeight * this.itemCount;
        }
        viewTop = BaseScreen.screenHeight - (viewHeight + 3 + BaseScreen.footerHeight);
        if (viewTop < 0) viewTop = 0;
        this.maxLabelWidth = this.contentWidth - (textStart + 4);
        viewWidth = this.contentWidth;
    }

    /**
     * Computes sub menu geometry from the list's widest label: subWidth is textStart plus that
     * width plus 4, widened when currentImages starts with an image, and capped near the screen
     * width. The box opens at viewWidth, or is pulled left so it ends 3 px before the right edge
     * when it would overflow.
     */
    private void setSubMenu(Vector subItems) {
        subCount = subItems.size();
        subMenu = subItems;
        if (subCount > visibleRows) {
            subHeight = rowHeight * visibleRows;
        } else {
            subHeight = rowHeight * subCount;
        }
        int widest = 0;
        Image firstImage;
        int bottom = 0;
        Command command;
        for (int i = 0; i < subCount; i++) {
            command = (Command) subItems.elementAt(i);
            int labelWidth;
            if ((labelWidth = this.font.stringWidth(command.getLabel())) > widest) widest = labelWidth;
        }
        subWidth = textStart + widest + 4;
        if (this.currentImages != null && this.currentImages.size() > 0 && (firstImage = (Image) this.currentImages.firstElement()) != null) {
            subWidth += 4 + firstImage.getHeight() + 4;
        }
        if (subWidth > BaseScreen.screenWidth) subWidth = BaseScreen.screenWidth - 6;
        subX = viewWidth + subWidth > BaseScreen.screenWidth ? BaseScreen.screenWidth - subWidth - 3 : viewWidth;
        // Bottom of the sub menu lines up with the bottom of the selected row
        if ((bottom = viewTop + rowHeight * (selectedIndex - scrollTop + 1)) - subHeight > 0) {
            subY = bottom - subHeight;
        } else {
            subY = 0;
        }
    }

    public final void addCommand(Command command) {
        addItemWithImage(command, null);
    }

    private void addItemWithImage(Command command, Image image) {
        // Icons larger than 16 px on either side that are at least as tall as a row raise
        // rowHeight to the icon height, and visibleRows is recomputed to match.
        if (image != null && (image.getWidth() > 16 || image.getHeight() > 16) && rowHeight <= image.getHeight()) {
            rowHeight = image.getHeight();
            updateRowCount();
        }
        this.items.addElement(command);
        this.itemImages.addElement(image);
        int labelWidth = 0;
        String label = command.getLabel();
        if ((labelWidth = this.font.stringWidth(label)) > this.maxLabelWidth) this.maxLabelWidth = labelWidth;
        this.itemCount = this.items.size();
        // dirty makes the next paint rerun recalcBounds, and lastSelected -1 makes it recompute
        // the sub menu geometry.
        this.dirty = true;
        this.lastSelected = -1;
    }

    public final void addCommand(Command command, int index) {
        insertItemWithImage(command, index, null);
    }

    /**
     * Same as addItemWithImage but at a position; index must lie within 0..size, since
     * Vector.insertElementAt throws otherwise.
     */
    private void insertItemWithImage(Command command, int index, Image image) {
        if (image != null && (image.getWidth() > 16 || image.getHeight() > 16) && rowHeight <= image.getHeight()) {
            rowHeight = image.getHeight();
            updateRowCount();
        }
        this.items.insertElementAt(command, index);
        this.itemImages.insertElementAt(image, index);
        this.itemCount = this.items.size();
        this.dirty = true;
        this.lastSelected = -1;
    }

    public final void addSubCommand(Command command, Command parent) {
        insertSubCommand(command, parent, -1, null);
    }

    public final void addSubCommand(Command command, Command parent, Image image) {
        if (image != null && (image.getWidth() > 16 || image.getHeight() > 16) && rowHeight <= image.getHeight()) {
            rowHeight = image.getHeight();
            updateRowCount();
        }
        insertSubCommand(command, parent, -1, image);
    }

    /**
     * Appends when index is negative, otherwise inserts at index; the first child of a parent
     * creates its command and icon lists and forces index 0. currentImages is left pointing at
     * this parent's icon list so setSubMenu sizes the box from it.
     */
    private void insertSubCommand(Command command, Command parent, int index, Image image) {
        if (subMenus == null) {
            subMenus = new Hashtable(5);
            subMenuImages = new Hashtable(5);
        }
        Vector subItems = (Vector) subMenus.get(parent);
        this.currentImages = (Vector) subMenuImages.get(parent);
        if (subItems == null) {
            index = 0;
            subItems = new Vector(5);
            subMenus.put(parent, subItems);
            this.currentImages = new Vector(5);
            subMenuImages.put(parent, this.currentImages);
        }
        if (index < 0) {
            subItems.addElement(command);
            this.currentImages.addElement(image);
        } else {
            subItems.insertElementAt(command, index);
            this.currentImages.insertElementAt(image, index);
        }
        this.lastSelected = -1;
        setSubMenu(subItems);
    }

    /**
     * Removes the child and the icon at the same position. When the list becomes empty the parent
     * loses its sub menu entries, and if that list was the one on screen the sub menu closes.
     */
    synchronized public final void removeSubCommand(Command command, Command parent) {
        if (subMenus != null) {
            Vector subItems = (Vector) subMenus.get(parent);
            this.currentImages = (Vector) subMenuImages.get(parent);
            if (subItems != null) {
                int index;
                if ((index = subItems.indexOf(command)) >= 0) {
                    subItems.removeElementAt(index);
                    if (this.currentImages != null && this.currentImages.size() > index) this.currentImages.removeElementAt(index);
                }
                if (subItems.size() == 0) {
                    if (subMenu == subItems) this.subMenuOpen = false;
                    subMenus.remove(parent);
                    subMenuImages.remove(parent);
                    this.lastSelected = -1;
                }
                setSubMenu(subItems);
            }
        }
    }

    /**
     * Removes the command, its icon at the same index and any sub menu keyed by it, then pulls
     * selectedIndex back to the last row if it fell past the end.
     */
    synchronized public final void removeCommand(Command command) {
        int index = this.items.indexOf(command);
        this.items.removeElement(command);
        if (index != -1) this.itemImages.removeElementAt(index);
        if (subMenus != null) subMenus.remove(command);
        this.dirty = true;
        this.lastSelected = -1;
        this.itemCount = this.items.size();
        if (selectedIndex >= this.itemCount && this.itemCount > 0) selectedIndex = this.itemCount - 1;
    }

    /**
     * A dirty list is re-laid out and fully repainted first. With no sub menu open the main list
     * is drawn every time; with one open it is redrawn only when repaintAll is set, so sub menu
     * navigation repaints just the sub box over the existing main list.
     */
    synchronized public final void paint(Graphics g, BaseScreen canvas) {
        if (this.dirty) {
            recalcBounds();
            this.dirty = false;
            repaintAll = true;
        }
        if (repaintPending) {
            canvas.paintContent(g);
            canvas.paintTitle(g);
            // The clip is reset to the full screen after the canvas repaint so the menu is drawn
            // unclipped.
            g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
            repaintPending = false;
        }
        if (!this.subMenuOpen) {
            drawItems(g, this.items, originX, viewTop, viewWidth, viewHeight, true, selectedIndex, scrollTop, this.itemImages);
            if (this.itemCount > visibleRows) {
                drawScrollbar(g, this.itemCount, scrollTop, originX + viewWidth, viewTop);
            }
        }
        if (this.subMenuOpen) {
            if (repaintAll) {
                drawItems(g, this.items, originX, viewTop, viewWidth, viewHeight, true, selectedIndex, scrollTop, this.itemImages);
                if (this.itemCount > visibleRows) {
                    drawScrollbar(g, this.itemCount, scrollTop, originX + viewWidth, viewTop);
                }
            }
            Vector subItems = getSubItems(selectedIndex);
            // Sub menu geometry is recomputed only when the selected main row changed or a caller
            // set scrollReset.
            if (this.lastSelected != selectedIndex || this.scrollReset) {
                this.scrollReset = false;
                setSubMenu(subItems);
                this.lastSelected = selectedIndex;
            }
            drawItems(g, subItems, subX, subY, subWidth, subHeight, false, this.subSelected, subScrollTop, this.currentImages);
            if (subCount > visibleRows) {
                drawScrollbar(g, subCount, subScrollTop, subX + subWidth, subY);
            }
        }
        BaseScreen.paintFooter(g);
        // Soft keys always show the select and back labels; 8 is Graphics.RIGHT, right-aligning
        // the back label.
        BaseScreen.paintSoftKeyLabel(g, BaseScreen.leftCmdX, BaseScreen.leftCmdY, BaseScreen.leftCmdPad, BaseScreen.leftCmdHeight, CommandSet.selectCommand.label, Graphics.LEFT);
        BaseScreen.paintSoftKeyLabel(g, BaseScreen.rightCmdX, BaseScreen.rightCmdY, BaseScreen.rightCmdPad, BaseScreen.rightCmdHeight, CommandSet.backCommand.label, 8);
        this.needsLayout = false;
        repaintAll = false;
    }

    /**
     * Looks up the non-empty sub menu list of a main row and, as a side effect, points
     * currentImages at its icon list. Returns null for rows without children, and also for an
     * index out of range, since the exception is swallowed.
     */
    private Vector getSubItems(int index) {
        try {
            Command command;
            if ((command = (Command) this.items.elementAt(index)) == null || subMenus == null) return null;
            Vector subItems;
            if ((subItems = (Vector) subMenus.get(command)) != null && subItems.size() != 0) {
                this.currentImages = (Vector) subMenuImages.get(command);
                return subItems;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Draws up to visibleRows rows of list from firstRow inside the box at x, y. mainMenu selects
     * the numbering scheme, the arrow icons and the divider extent; selected is the highlighted
     * index within list and images supplies per-row icons.
     */
    private void drawItems(Graphics g, Vector list, int x, int y, int width, int height, boolean mainMenu, int selected, int firstRow, Vector images) {
        Image image = null;
        int count = list.size();
        boolean dividerFound = false;
        // The box height is capped so it never runs into the footer.
        if (height > BaseScreen.screenHeight - BaseScreen.footerHeight) {
            height = BaseScreen.screenHeight - BaseScreen.footerHeight;
        }
        // The shadow, offset 3 px down and right, and the plain background are filled only on a
        // layout change or a full sub menu redraw; otherwise rows are painted over the existing
        // box.
        if (this.needsLayout || this.subMenuOpen && this.redrawAll) {
            g.setColor(palette[O_SHADOW]);
            g.fillRect(x + 3, y + 3, width, height);
            g.setColor(palette[O_BG]);
            g.fillRect(x, y, width, height);
        }
        int rowY = y;
        int textX = x + this.textStart;
        g.setFont(this.font);
        int numberX = x + this.labelPad;
        int dividerRow = 0;
        for (int row = firstRow; row < count && row - firstRow < visibleRows; row++) {
            if (images != null) {
                if (images.size() > row) image = (Image) images.elementAt(row);
            }
            Command command = (Command) list.elementAt(row);
            boolean isAction = command instanceof ActionCommand;
            if (row == selected) {
                // Each row gets a full-width background and a number column digitWidth plus 8 px
                // wide, using the selected painters for the highlighted row.
                this.selectedBackground.paint(x, rowY + 1, width, rowHeight, g);
                this.selectedScrollBackground.paint(x, rowY + 1, digitWidth + 8, rowHeight, g);
            } else {
                this.itemBackground.paint(x, rowY + 1, width, rowHeight, g);
                this.scrollBackground.paint(x, rowY + 1, digitWidth + 8, rowHeight, g);
            }
            if (isAction && ((ActionCommand) command).inline) {
                g.setColor(palette[O_INLINE_FG]);
            } else if (row == selected) {
                g.setColor(palette[O_SEL_NUMBER]);
            } else {
                g.setColor(palette[O_NUMBER]);
            }
            // Numbers use anchor 33, Graphics.BOTTOM | HCENTER, centred on numberX and lifted by
            // half the difference between rowHeight and fontRowHeight.
            int numberY = rowY + rowHeight - 2;
            numberY -= rowHeight - this.fontRowHeight >> 1;
            // With a leftCommand on the main menu, row 0 is labelled "#", rows 1 to 9 show their index,
            // row 10 shows "0" and row 11 shows "*". Otherwise rows show 1 to 9, then "0" and "*".
            // Later rows get no number. handleKey maps the keys back with the same scheme.
            if (this.leftCommand != null && mainMenu) {
                if (row == 0) g.drawString("#", numberX, numberY, 33); else if (row <= 9) g.drawString(String.valueOf(row), numberX, numberY, 33); else if (row == 10) g.drawString("0", numberX, numberY, 33); else if (row == 11) g.drawString("*", numberX, numberY, 33);
            } else {
                if (row < 9) g.drawString(String.valueOf(row + 1), numberX, numberY, 33);
                 else if (row == 9) g.drawString("0", numberX, numberY, 33); else if (row == 10) g.drawString("*", numberX, numberY, 33);
            }
            if (isAction && ((ActionCommand) command).inline) {
                g.setColor(palette[O_INLINE_FG]);
            } else if (row == selected) {
                g.setColor(palette[O_SEL_LABEL]);
            } else {
                g.setColor(palette[O_LABEL]);
            }
            String label = command.getLabel();
            if (mainMenu && hasSubItems(row)) {
                // Called only for its side effect of pointing currentImages at this row's icons.
                getSubItems(row);
            }
            int arrowWidth = 0;
            int imageWidth = image == null ? 0 : image.getWidth() + 4;
            int imageY = rowY + (rowHeight >> 1) + rowHeight % 2;
            Image arrow;
            // Rows with children get an arrow at the right, left of the scrollbar: subArrowIcon
            // for inline commands, arrowIcon otherwise. Anchor 6 is Graphics.LEFT | VCENTER.
            if (mainMenu && hasSubItems(row) && (arrow = !isInlineCommand((Command) this.items.elementAt(row)) ? arrowIcon : subArrowIcon) != null) {
                arrowWidth = arrow.getWidth();
                g.drawImage(arrow, x + viewWidth - (arrow.getWidth() + 3) - BaseScreen.scrollbarWidth, rowY + rowHeight / 2, 6);
            }
            int labelWidth = this.font.stringWidth(label);
            // Width left for the label after the number column, padding, twice the arrow width,
            // the icon and the scrollbar.
            int available = width + x - (numberX + 3 + 8 + (arrowWidth << 1) + imageWidth) - BaseScreen.scrollbarWidth;
            if (row == selected && labelWidth > available) {
                // The selected label is too long: scroll it sideways inside a clip
                if (image != null) g.drawImage(image, textX, imageY, 6);
                g.setClip(textX + imageWidth, rowY + 1, width - (numberX + 3) + x - 4 - 4 - arrowWidth - imageWidth - BaseScreen.scrollbarWidth, rowHeight);
                g.drawString(label, textX + imageWidth - labelScrollX, rowY + rowHeight - 2, 36);
                g.setClip(x, y, width, height);
                // Marquee timing: the tick counter pauses the label for 11 paints, then it moves 3
                // px per paint until its end passes the visible area; there the counter runs back
                // down to 0 and the offset jumps back to the start.
                if (labelScrollX > labelWidth - width + (numberX + 3) - x + 12 + arrowWidth + imageWidth + 8) {
                    labelScrollTicks = labelScrollTicks > 0 ? labelScrollTicks - 1 : (labelScrollX = 0);
                } else if (labelScrollTicks > 10) {
                    labelScrollX += 3;
                } else {
                    ++labelScrollTicks;
                }
                // labelTruncated makes notifyPending call SplashScreen.refresh, which keeps the
                // scrolling going between paints.
                this.labelTruncated = true;
            } else {
                // Unselected over-long labels are cut by TextUtils.truncate to the remaining
                // width, less the scrollbar width when the main list scrolls.
                if (labelWidth > width - (numberX + 3) + x - 12 - arrowWidth) {
                    if (image != null) g.drawImage(image, textX, imageY, 6);
                    int textLeft = textX + imageWidth;
                    int maxWidth = width - (numberX + 3) + x - 8 - imageWidth - arrowWidth;
                    if (this.itemCount > visibleRows) maxWidth -= BaseScreen.scrollbarWidth;
                    String shortened = TextUtils.truncate(label, this.font, maxWidth);
                    g.drawString(shortened, textLeft, rowY + rowHeight - 2, 36);
                } else {
                    if (row == selected) this.labelTruncated = false;
                    int baseline = rowY + rowHeight - 2;
                    baseline -= rowHeight - this.fontRowHeight >> 1;
                    if (image != null) g.drawImage(image, textX, imageY, 6);
                    g.drawString(label, textX + imageWidth, baseline, 36);
                }
            }
            rowY += rowHeight;
            // Looks ahead: when the next row is an ActionCommand with dividerBefore, the line
            // under this row becomes a double line in resource colour 37, otherwise a single line
            // in resource colour 36. Sub menu lines run to 4 px before the screen edge instead of
            // the box width.
            if (row != count - 1) {
                Command next = (Command) list.elementAt(row + 1);
                ActionCommand nextAction = null;
                if (next instanceof ActionCommand) nextAction = (ActionCommand) next;
                if (nextAction != null && nextAction.dividerBefore) {
                    dividerFound = true;
                    dividerRow = row;
                }
            }
            if (dividerFound && row == dividerRow) {
                palette[O_DIVIDER] = GameManager.resources.getColor(37);
                g.setColor(palette[O_DIVIDER]);
                if (mainMenu) {
                    g.drawLine(x, rowY - 1, x + width, rowY - 1);
                    g.drawLine(x, rowY, x + width, rowY);
                } else {
                    g.drawLine(x, rowY - 1, BaseScreen.screenWidth - 3 - 1, rowY - 1);
                    g.drawLine(x, rowY, BaseScreen.screenWidth - 3 - 1, rowY);
                }
            } else {
                palette[O_DIVIDER] = GameManager.resources.getColor(36);
                g.setColor(palette[O_DIVIDER]);
                if (mainMenu) g.drawLine(x, rowY, width + x, rowY); else {
                    g.drawLine(x, rowY, BaseScreen.screenWidth - 3 - 1, rowY);
                }
            }
        }
        // The clip is reset after any marquee clipping, and the box gets a black outline.
        g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
        g.setColor(0);
        g.drawRect(x, y, width, height);
    }

    /**
     * Schedules a full repaint: the canvas behind the menu, the box background and the main rows.
     */
    public final void requestRedraw() {
        repaintAll = true;
        this.needsLayout = true;
        repaintPending = true;
    }

    /**
     * Returns selection, scroll offsets and marquee to the top and closes any sub menu, then
     * schedules a full repaint.
     */
    public final void resetState() {
        labelScrollX = 0;
        labelScrollTicks = 0;
        selectedIndex = 0;
        scrollTop = 0;
        subScrollTop = 0;
        this.subMenuOpen = false;
        this.subSelected = 0;
        requestRedraw();
    }

    /**
     * Empties the menu and every sub menu and resets state; dirty makes the next paint recompute
     * bounds for the empty list.
     */
    synchronized public final void clear() {
        BaseScreen.overlayShown = false;
        this.items.removeAllElements();
        this.itemImages.removeAllElements();
        if (this.currentImages != null) this.currentImages.removeAllElements();
        if (subMenus != null) {
            subMenus.clear();
            subMenuImages.clear();
        }
        resetState();
        this.dirty = true;
    }

    /**
     * Maps number keys to rows with the same scheme drawItems uses for labels: with leftCommand on
     * the main menu, # is row 0, 1 to 9 are rows 1 to 9, 0 is row 10 and * row 11; otherwise 1 is
     * row 0, 0 is row 9 and * row 10. Returns true for other keys, false for a missing row or one
     * that opens a sub menu, else whether a command was dispatched.
     */
    public final boolean handleKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
            byte index = 0;
            if (this.leftCommand != null && !this.subMenuOpen) {
                if (keyCode == Canvas.KEY_STAR) index = 11; else if (keyCode == Canvas.KEY_POUND) index = 0; else if (keyCode == Canvas.KEY_NUM0) index = 10; else index = (byte) BaseScreen.digitValue(keyCode);
            } else {
                if (keyCode == Canvas.KEY_STAR) index = 10; else if (keyCode == Canvas.KEY_NUM0) index = 9; else index = (byte) (BaseScreen.digitValue(keyCode) - 1);
                if (index < 0) {
                    return false;
                }
            }
            if (this.subMenuOpen) {
                if (index >= subMenu.size()) return false;
                this.subSelected = index;
                return dispatchSubCommand();
            }
            if (index >= this.items.size()) return false;
            if (hasSubItems(index)) {
                selectedIndex = index;
                if (!isInlineCommand((Command) this.items.elementAt(index))) {
                    // moveSelection(0) runs before the sub menu flag is set, so it scrolls the
                    // main list to show the chosen row.
                    moveSelection(0);
                    this.subMenuOpen = true;
                    repaintAll = true;
                    this.redrawAll = true;
                    this.needsLayout = true;
                    subScrollTop = 0;
                    this.subSelected = 0;
                }
                return false;
            }
            selectedIndex = index;
            return dispatchCommand();
        }
        return true;
    }

    /**
     * A sub menu row dispatches its child, a main row with children opens them unless it is
     * inline, and anything else is dispatched. Returns true only when the listener was called.
     */
    public final boolean selectCurrent() {
        if (this.subMenuOpen) {
            return dispatchSubCommand();
        }
        if (hasSubItems(selectedIndex)) {
            if (!isInlineCommand((Command) this.items.elementAt(selectedIndex))) {
                this.subMenuOpen = true;
                requestRedraw();
                this.redrawAll = true;
                this.subSelected = 0;
                subScrollTop = 0;
            }
            return false;
        }
        return dispatchCommand();
    }

    public final void moveUp() {
        this.redrawAll = false;
        moveSelection(-1);
    }

    public final void moveDown() {
        this.redrawAll = false;
        moveSelection(1);
    }

    /**
     * Moves the highlight by delta in the open sub menu or the main list, bounded by
     * TextUtils.clamp against the row count, then scrolls so it stays visible. With visibleRows 5
     * and a new index of 7 the top row becomes 3; moving above the top makes the selected row the
     * new top.
     */
    private void moveSelection(int delta) {
        labelScrollX = 0;
        labelScrollTicks = 0;
        if (this.subMenuOpen) {
            this.subSelected += delta;
            this.subSelected = TextUtils.clamp((byte) this.subSelected, (byte) subCount);
            if (subScrollTop + visibleRows <= this.subSelected) {
                subScrollTop = this.subSelected - visibleRows + 1;
                this.redrawAll = true;
                this.needsLayout = true;
            }
            if (this.subSelected >= subScrollTop) return;
            subScrollTop = this.subSelected;
            this.redrawAll = true;
        } else {
            selectedIndex += delta;
            selectedIndex = TextUtils.clamp(selectedIndex, this.itemCount);
            if (scrollTop + visibleRows <= selectedIndex) {
                scrollTop = selectedIndex - visibleRows + 1;
                this.needsLayout = true;
            }
            if (selectedIndex >= scrollTop) return;
            scrollTop = selectedIndex;
        }
        this.needsLayout = true;
    }

    public final void closeSubMenu() {
        if (this.subMenuOpen) {
            // dirty and repaintPending make the next paint redo the bounds and repaint the canvas,
            // erasing the sub menu box.
            this.dirty = true;
            repaintPending = true;
            this.subMenuOpen = false;
        }
    }

    public final void openSubMenu() {
        // Opens only for a non-inline row that has children, starting at its first child.
        if (hasSubItems(selectedIndex) && !isInlineCommand((Command) this.items.elementAt(selectedIndex))) {
            this.subMenuOpen = true;
            this.redrawAll = true;
            this.needsLayout = true;
            subScrollTop = 0;
            this.subSelected = 0;
        }
    }

    public final void notifyPending() {
        if (this.labelTruncated) SplashScreen.refresh();
    }

    /**
     * Rows that fit between reservedHeight and the footer with 6 px spare: with screenHeight 320,
     * footerHeight 30, no reserved height and rowHeight 20, that is 284 / 20 = 14 rows.
     */
    public final void updateRowCount() {
        this.fontRowHeight = rowHeight;
        visibleRows = (BaseScreen.screenHeight - this.reservedHeight - (6 + BaseScreen.footerHeight)) / rowHeight;
    }

    /**
     * True only when the row has a non-empty sub menu list.
     */
    private boolean hasSubItems(int index) {
        Vector subItems;
        return subMenus == null ? false : (subItems = (Vector) subMenus.get(this.items.elementAt(index))) != null && subItems.size() != 0 ? true : false;
    }

    /**
     * Inline commands are never dispatched; returns false for them and when no listener is set.
     * The target passed is the current screen's selectedTarget.
     */
    private boolean dispatchCommand() {
        Command command = (Command) this.items.elementAt(selectedIndex);
        if (this.listener != null && !isInlineCommand(command)) {
            this.listener.onCommand(command, ScreenManager.current().selectedTarget);
            return true;
        }
        return false;
    }

    /**
     * Looks up the children of the selected main row and dispatches the highlighted one unless it
     * is inline.
     */
    private boolean dispatchSubCommand() {
        Vector subItems = (Vector) subMenus.get(this.items.elementAt(selectedIndex));
        Command command;
        if (!isInlineCommand(command = (Command) subItems.elementAt(this.subSelected))) {
            this.listener.onCommand(command, ScreenManager.current().selectedTarget);
            return true;
        }
        return false;
    }

    private static boolean isInlineCommand(Command command) {
        return command instanceof ActionCommand && ((ActionCommand) command).inline ? true : false;
    }

    /**
     * Draws a track visibleRows rows tall whose right edge is at right, with a thumb sized and
     * placed in proportion. With visibleRows 5 and rowHeight 20 the track is 100 px; for 20 rows
     * with first row 8, the thumb is 25 px tall and starts 40 px down.
     */
    private void drawScrollbar(Graphics g, int total, int first, int right, int top) {
        this.trackHeight = visibleRows * rowHeight;
        this.thumbHeight = visibleRows * this.trackHeight / total;
        this.thumbTop = first * this.trackHeight / total;
        g.setColor(GameManager.resources.getColor("CST"));
        g.fillRect(right - BaseScreen.scrollbarWidth, top + 1, BaseScreen.scrollbarWidth, this.trackHeight - 1);
        g.setColor(GameManager.resources.getColor("CSC"));
        g.fillRect(right - BaseScreen.scrollbarWidth, this.thumbTop + top + 1, BaseScreen.scrollbarWidth, this.thumbHeight - 1);
        g.setColor(GameManager.resources.getColor("CSB"));
        g.drawLine(right - BaseScreen.scrollbarWidth, top + 1, right - BaseScreen.scrollbarWidth, top + this.trackHeight - 1);
        g.drawLine(right - 1, top + 1, right - 1, top + this.trackHeight - 1);
    }
}
