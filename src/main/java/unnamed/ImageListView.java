/*
 * Draws a scrollable, keypad-driven list of text rows, each with an optional icon and row number,
 * and tracks the selected row. Entries are stored as prefixed strings with a parallel vector of
 * keys. layout turns screen size, header height, font and icon sizes into row geometry and the
 * scroll bounds that moveUp and moveDown respect. drawList paints the visible rows and
 * marquee-scrolls the selected label when it is too wide, while updateScroll advances that marquee
 * on each tick and can start a background thread that loads icons from file URLs. Setters that
 * change the header, host or images re-run layout.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageListView extends BaseScreen {
    // entries are stored as "<state>:^%$<label>", state "1" marks a separator row
    private Vector items;
    /**
     * Parallel to items: each position holds the key of the entry at the same position, so the two
     * vectors must grow together.
     */
    private Vector keys;
    /**
     * itemHeight plus a 2-pixel gap; the step between drawn rows and the unit of scrollMax.
     */
    private int rowHeight = 0;
    /**
     * Copy of items.size(), refreshed by layout and by each add; drawing and navigation read this
     * rather than the vector.
     */
    public int itemCount = 0;
    /**
     * Number of whole rows that fit below the header, as counted by layout; 0 until the first
     * layout.
     */
    private int visibleRows = 0;
    private int itemHeight = 0;
    /**
     * Pixels left for a label after the icon, padding, number column and scroll bar; wider labels
     * are truncated or scrolled.
     */
    private int textWidth = 0;
    private int textOffset = 0;
    /**
     * Width of the icon cell: the widest image plus 4, or 4 with no images.
     */
    private int iconWidth = 0;
    private boolean hasImages = false;
    private Image defaultIcon;
    private Image fallbackIcon;
    /**
     * Icons for the selected row, indexed like items; entries may be Image objects or encoded
     * image bytes that toImage decodes at draw time.
     */
    private Vector selectedImages = new Vector();
    /**
     * Icons for unselected rows, with the same indexing and formats; layout measures these for the
     * row height.
     */
    private Vector imageData = new Vector();
    public boolean showNumbers;
    private boolean wrapAround = true;
    /**
     * Index of the top drawn row; the move methods shift it one step at a time so the selection
     * stays in view.
     */
    public int firstVisible = 0;
    /**
     * Pixels left under the last whole row; added to scrollMax so the scroll range reaches the
     * screen bottom.
     */
    private int bottomGap = 0;
    /**
     * itemCount - visibleRows + 1, floored at 0; e.g. 8 items and 5 rows give 4. Zero, as with 4
     * items and 5 rows, makes moveUp leave firstVisible alone.
     */
    private int scrollLimit = 0;
    /**
     * Largest icon width and height seen by any layout; they never shrink, and fitImage scales
     * loaded icons down to them.
     */
    private int maxIconWidth = 0;
    private int maxIconHeight = 0;
    /**
     * Length of the ":^%$" separator, 4, used to skip past it when extracting labels.
     */
    private static final int separatorLength;
    private int contentWidth = 0;
    /**
     * Sent to the messenger after each move when notifyOnMove is set.
     */
    public static ActionCommand UP_KEY;
    public static ActionCommand DOWN_KEY;
    public boolean notifyOnMove;
    /**
     * Palette read by index; see initColors for the slots drawItems uses.
     */
    private int[] colors;
    /**
     * Message shown in place of rows when the list is empty; centred if it fits, otherwise
     * scrolled like a long label.
     */
    public String scrollText = null;
    /**
     * Marquee offset of the scrolling text, 0 or negative; updateScroll decrements it and
     * resetScroll returns it to 0.
     */
    public int scrollX = 0;
    /**
     * Width of "0" in the list font, used as slack in the marquee tests.
     */
    private int digitWidth;
    /**
     * Tick counter for the marquee hold at the start and the pause at the end.
     */
    private int scrollDelay = 0;
    /**
     * Set by drawItems once the end of the label has scrolled into view; updateScroll then waits
     * before restarting.
     */
    private boolean scrollPaused = false;
    /**
     * Raw file contents read by loadImages, appended in load order.
     */
    private Vector imageBytes = new Vector();
    /**
     * File URLs read by loadImages; URL i fills icon slot i.
     */
    private Vector imageUrls = new Vector();
    /**
     * Position of the highlighted entry in items and keys.
     */
    public int selectedIndex;
    private Font font = CommandSet.defaultFont;
    private boolean scrollingText;
    public boolean showScrollBar;
    private boolean pendingScrollReset;
    /**
     * Extra pixels above the header that layout counts when fitting rows.
     */
    public int bodyTopMargin;

    static {
        separatorLength = ":^%$".length();
        UP_KEY = new ActionCommand("UP", 4, 1);
        DOWN_KEY = new ActionCommand("DOWN", 4, 1);
    }

    /**
     * The vectors are sized from visibleRows, which is still 0 here, so they start empty.
     */
    public ImageListView(int fontHeight) {
        super(fontHeight);
        items = new Vector(visibleRows, visibleRows);
        keys = new Vector(visibleRows, visibleRows);
        // Runs before any item exists, so itemCount and scrollLimit start at 0 and later adds
        // reuse the row sizes it sets.
        layout();
        BaseScreen.sharedMessageBox = MessageBox.getInstance();
        initColors();
    }

    /**
     * Builds the palette from resource colour names and publishes it to the base screen; drawItems
     * reads index 0 for the background, 4 and 5 for label text, 6 and 7 for unselected and
     * selected row fills, 8 for the icon cell and 9 to 12 for the number column.
     */
    private void initColors() {
        colors = new int[]{GameManager.resources.getColor("CLB"), 16777215, GameManager.resources.getColor("CLTH"), 16777215, GameManager.resources.getColor("CLF"), GameManager.resources.getColor("CLFS"), GameManager.resources.getColor("CLIB"), GameManager.resources.getColor("CLIS"), GameManager.resources.getColor("CLIC"), GameManager.resources.getColor("CLLBS"), GameManager.resources.getColor("CLLBUS"), GameManager.resources.getColor("CLLFS"), GameManager.resources.getColor("CLLFUS"), 16777215};
        paletteColors = colors;
    }

    /**
     * Stores the array itself for both the list and the base screen; drawItems indexes up to 12,
     * so it needs at least 13 entries.
     */
    public final void setColors(int[] colors) {
        this.colors = colors;
        paletteColors = colors;
    }

    private void layout() {
        int w;
        ImageListView imageListView;
        // Content width loses the scroll bar's width when the bar is shown.
        if (showScrollBar) {
            w = screenWidth - scrollbarWidth;
            imageListView = this;
        } else {
            w = screenWidth;
            imageListView = this;
        }
        imageListView.contentWidth = w;
        digitWidth = font.stringWidth("0");
        Image image = null;
        int maxHeight = 0;
        int maxWidth = 0;
        // Decodes every icon, including byte[] entries, only to measure it; the largest width and
        // height set the icon column and the row height.
        for (w = 0; imageData != null && w < imageData.size(); w++) {
            if (imageData != null && imageData.size() > 0) {
                image = imageData.elementAt(w) instanceof byte[] ? Image.createImage((byte[]) imageData.elementAt(w), 0, ((byte[]) imageData.elementAt(w)).length) : (Image) imageData.elementAt(w);
                if (image.getHeight() > maxHeight) {
                    maxHeight = image.getHeight();
                }
                if (image.getWidth() > maxWidth) {
                    maxWidth = image.getWidth();
                }
            }
        }
        // The stored maxima only grow, so icons loaded later are fitted to the largest size ever
        // measured.
        if (maxWidth > maxIconWidth) {
            maxIconWidth = maxWidth;
        }
        if (maxHeight > maxIconHeight) {
            maxIconHeight = maxHeight;
        }
        // With images, a row is as tall as the larger of text and icon, and the text loses the
        // icon width plus 8 pixels of padding; without images it loses 6.
        if (hasImages) {
            w = lineHeight > maxHeight ? lineHeight : maxHeight;
            iconWidth = maxWidth + 4;
            textWidth = contentWidth - 4;
            imageListView = this;
            imageListView.textWidth -= maxWidth;
            imageListView.textWidth -= 4;
        } else {
            w = lineHeight;
            iconWidth = 4;
            textWidth = contentWidth;
            imageListView = this;
            imageListView.textWidth -= 6;
        }
        // The number column fits the digit count of itemCount in 'M' widths plus 4, e.g. two 'M's
        // for 10 to 99 items.
        if (showNumbers) {
            textWidth -= (font.charWidth('M') * String.valueOf(itemCount).length()) + 4;
        }
        if (showScrollBar) {
            textWidth -= scrollbarWidth;
        }
        // Rows get 6 pixels of padding and a 2-pixel gap.
        itemHeight = w + 6;
        rowHeight = itemHeight + 2;
        visibleRows = 0;
        // Rows start under the margin, header and menu row, and one counts only if it ends
        // strictly above the screen bottom: with top 50, rowHeight 30 and height 200, rows end at
        // 80, 110, 140 and 170, while 200 is not below 200, giving 4 rows and a 30-pixel gap.
        int top = (bodyTopMargin + contentHeight) + (super.menu != null ? super.menu.rowHeight : 0);
        w = top;
        while (w + rowHeight < screenHeight) {
            w += rowHeight;
            visibleRows++;
        }
        bottomGap = (screenHeight - top) - (rowHeight * visibleRows);
        itemCount = items.size();
        // scrollMax spans all rows plus the gap; scrollLimit is the number of top-row positions,
        // floored at 0.
        scrollMax = (itemCount * rowHeight) + bottomGap;
        maxWidth = (itemCount - visibleRows) + 1;
        if (maxWidth < 0) {
            maxWidth = 0;
        }
        scrollLimit = maxWidth;
    }

    /**
     * Sets the height of the header block and re-runs layout, which moves the first row and
     * recounts visible rows.
     */
    public final void setHeaderHeight(int h) {
        contentHeight = h;
        layout();
    }

    /**
     * A null icon leaves no header height.
     */
    public final void setHeaderIcon(Image i) {
        icon = i;
        contentHeight = (short) (icon == null ? 0 : icon.getHeight());
        layout();
    }

    /**
     * Header height follows the content: icon height alone, font height plus 4 for text alone, or
     * both summed plus 4; with neither it keeps its previous value. The truncated text is used
     * only for that test.
     */
    public final void setHeader(Image i, String text) {
        icon = i;
        text = TextUtils.truncate(text, CommandSet.defaultFont, screenWidth);
        if (icon != null) {
            contentHeight = icon.getHeight();
        }
        if (!TextUtils.isEmpty(text)) {
            contentHeight = largeFontHeight + 4;
        }
        if (!(TextUtils.isEmpty(text) || icon == null)) {
            contentHeight = (icon.getHeight() + largeFontHeight) + 4;
        }
        layout();
    }

    /**
     * Re-runs layout after the base call so the geometry reflects the header it leaves.
     */
    public final void setImageTextAndIcon(Image i, String text, Image detail) {
        super.setImageTextAndIcon(i, text, detail);
        layout();
    }

    /**
     * Re-runs layout after the base call so rows are recounted against whatever menu and header
     * state it leaves.
     */
    public final void setHost(MenuList source, Messenger m) {
        super.setHost(source, m);
        layout();
    }

    /**
     * Both vectors are kept by reference and indexed like items. Only when both are non-null does
     * the list switch to icon layout and re-measure; otherwise the fields change without a layout.
     */
    public final void setImages(Vector s, Vector vector) {
        selectedImages = s;
        imageData = vector;
        if (!(selectedImages == null || vector == null)) {
            hasImages = true;
            layout();
        }
    }

    /**
     * Keys may be Integer positions from addItem or strings from addKeyedItem; a position is given
     * as its digits.
     */
    public final String getSelectedKey() {
        return String.valueOf(keys.elementAt(selectedIndex));
    }

    /**
     * Strips the state prefix: for "0:^%$Notes" the separator is at 1, so the label starts at 5.
     * idx must be a valid position.
     */
    public final String getLabel(int idx) {
        String s = (String) items.elementAt(idx);
        return s.substring(s.indexOf(":^%$") + separatorLength);
    }

    /**
     * Same extraction as getLabel for selectedIndex; on an empty list elementAt throws.
     */
    public final String getSelectedLabel() {
        String s = (String) items.elementAt(selectedIndex);
        return s.substring(s.indexOf(":^%$") + separatorLength);
    }

    /**
     * Adds a state-0 row keyed by its position; duplicate labels are allowed.
     */
    public final void addItem(String item) {
        addItemAt(item, 0);
    }

    /**
     * Updates counts and scroll bounds incrementally with the row sizes from the last layout,
     * without re-measuring.
     */
    private void addItemAt(String item, int iconIdx) {
        String s = new StringBuffer().append(iconIdx).append(":^%$").append(item).toString();
        items.addElement(s);
        keys.addElement(new Integer(items.size() - 1));
        itemCount = items.size();
        scrollMax = (itemCount * rowHeight) + bottomGap;
        int lim = (itemCount - visibleRows) + 1;
        if (lim < 0) {
            lim = 0;
        }
        scrollLimit = lim;
    }

    public final void addKeyedItem(String key, String item) {
        addUniqueItem(key, item);
    }

    /**
     * Does nothing when keys already holds an equal key; Integer keys from addItem never equal a
     * String, so a string key that spells a position still counts as new.
     */
    private void addUniqueItem(String key, String item) {
        if (!keys.contains(key)) {
            keys.addElement(key);
            String s = new StringBuffer().append("0:^%$").append(item).toString();
            items.addElement(s);
            itemCount = items.size();
            scrollMax = (itemCount * rowHeight) + bottomGap;
            int lim = (itemCount - visibleRows) + 1;
            if (lim < 0) {
                lim = 0;
            }
            scrollLimit = lim;
        }
    }

    /**
     * Draws rows first, then the menu, then the title, so later layers overlap earlier ones;
     * scrollTarget records the pixel offset of the top row for the base screen.
     */
    public final void drawList(Graphics g) {
        drawItems(g);
        if (super.menu != null) {
            super.menu.paint(g);
        }
        scrollTarget = firstVisible * rowHeight;
        paintTitle(g);
    }

    /**
     * True only for state "1"; relies on each entry containing the separator, which both add
     * methods always insert.
     */
    private boolean isMarked(int i) {
        String s = items.elementAt(i).toString();
        int sep = s.indexOf(":^%$");
        if (s.substring(0, sep).equals("1")) {
            return true;
        }
        return false;
    }

    private void drawItems(Graphics g) {
        int y = 0;
        int x = 0;
        // Rows start below the menu row and then below the header, which adds 2 pixels when an
        // icon or text is shown.
        if (super.menu != null) {
            y = 0 + super.menu.rowHeight;
        }
        paintBackground(g, colors[0]);
        if (!(icon == null && TextUtils.isEmpty(text))) {
            paintTextBlock(g, y);
            y += 2;
        }
        y += contentHeight;
        // End index of the visible window: firstVisible + visibleRows when more entries follow,
        // otherwise itemCount.
        int lastVisibleIndex = itemCount - firstVisible > visibleRows ? firstVisible + visibleRows : itemCount;
        Image i = null;
        int indexWidth = 0;
        g.setFont(font);
        // Zero means nothing to draw, as with an empty list. One selected-colour bar then shows
        // scrollText, centred (HCENTER|TOP) if it fits the command width, else drawn at scrollX as
        // a marquee. This branch also widens contentWidth to the full screen until the next
        // layout.
        if (lastVisibleIndex == 0) {
            contentWidth = screenWidth;
            g.setColor(colors[7]);
            g.fillRect(x, y, contentWidth, itemHeight);
            g.setColor(colors[5]);
            if (scrollText != null) {
                if (font.stringWidth(scrollText) < CommandSet.getWidth()) {
                    g.drawString(scrollText, CommandSet.getWidth() >> 1, (y + 3) + textOffset, 17);
                    return;
                }
                scrollingText = true;
                needsRepaint = true;
                // Marquee end test: pause once the text has moved past its overflow plus x and one
                // digit. Text 150 wide, textWidth 100, x 30 and digit 6 give a limit of -86, so
                // scrollX -87 pauses.
                if ((scrollX < -((font.stringWidth(scrollText) - textWidth) + x + digitWidth)) && !scrollPaused) {
                    scrollPaused = true;
                    this.scrollDelay = 0;
                }
                g.drawString(scrollText, x + scrollX, (y + 3) + textOffset, 20);
                return;
            }
            return;
        }
        // One extra row is drawn when entries remain, so a partly visible row shows at the bottom.
        if (lastVisibleIndex < itemCount) {
            lastVisibleIndex++;
        }
        String item = null;
        // Same column width that layout subtracts from textWidth.
        if (showNumbers) {
            indexWidth = (font.charWidth('M') * String.valueOf(itemCount).length()) + 4;
        }
        for (int idx = firstVisible; idx < lastVisibleIndex; idx++) {
            boolean marked = isMarked(idx);
            String entry = (String) items.elementAt(idx);
            int sep = entry.indexOf(":^%$");
            String state = entry.substring(0, sep);
            // Any state other than "0" is drawn as a rule of underscores instead of its label.
            if (state.equals("0")) {
                item = entry.substring(separatorLength + sep);
            } else {
                item = "____________________________________";
            }
            x = 2;
            Image img;
            // The selected row is filled from the number column across and uses its selected icon,
            // or defaultIcon when that vector is too short.
            if (idx == selectedIndex) {
                if (showNumbers) {
                    g.setColor(colors[9]);
                    g.fillRect(0, y, indexWidth, itemHeight);
                }
                g.setColor(colors[7]);
                g.fillRect(indexWidth, y, contentWidth, itemHeight);
                if (selectedImages == null || selectedImages.size() <= idx) {
                    i = defaultIcon;
                } else {
                    img = toImage(selectedImages.elementAt(idx));
                    i = img;
                }
            } else {
                // Unselected rows use imageData or fallbackIcon; a row that has no icon, or is
                // marked, gets one plain fill, otherwise the icon cell gets its own colour.
                if (imageData == null || imageData.size() <= idx) {
                    img = fallbackIcon;
                    i = img;
                } else {
                    img = toImage(imageData.elementAt(idx));
                    i = img;
                }
                if (showNumbers) {
                    g.setColor(colors[10]);
                    g.fillRect(0, y, indexWidth, itemHeight);
                }
                if (i == null || marked) {
                    g.setColor(colors[6]);
                    g.fillRect(indexWidth, y, contentWidth, itemHeight);
                } else {
                    g.setColor(colors[8]);
                    g.fillRect(indexWidth, y, iconWidth, itemHeight);
                    g.setColor(colors[0]);
                    g.setColor(colors[6]);
                    g.fillRect(indexWidth + iconWidth, y, contentWidth, itemHeight);
                }
            }
            // Row numbers are 1-based and centred in the number column, and the text then starts
            // after it.
            if (showNumbers) {
                g.setColor(idx == selectedIndex ? colors[11] : colors[12]);
                g.drawString(String.valueOf(idx + 1), indexWidth / 2, y + 3, 17);
                x = indexWidth + 2;
            }
            // The icon is anchored LEFT|VCENTER at the row's middle, and the text moves past the
            // icon cell plus 4.
            if (!(i == null || marked)) {
                g.drawImage(i, x, y + (itemHeight / 2), 6);
                x += iconWidth + 4;
            }
            if (item != null) {
                g.setColor(idx == selectedIndex ? colors[5] : colors[4]);
                g.setFont(font);
                x += 4;
                int opt_w = textWidth;
                // Only the selected row scrolls, and only when its label exceeds textWidth less
                // two digits; the clip keeps the moving text inside the text area and is reset to
                // the full screen afterwards.
                if (font.stringWidth(item) > opt_w - (digitWidth * 2) && idx == selectedIndex) {
                    scrollingText = true;
                    needsRepaint = true;
                    if ((scrollX < -((font.stringWidth(item) - opt_w) + x + digitWidth)) && !scrollPaused) {
                        scrollPaused = true;
                        this.scrollDelay = 0;
                    }
                    g.setClip(x, (y + 3) + textOffset, textWidth, itemHeight);
                    g.drawString(item, x + scrollX, (y + 3) + textOffset, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    // A selected label that fits clears both marquee flags.
                    if (idx == selectedIndex) {
                        scrollingText = false;
                        needsRepaint = false;
                    }
                    // Normal labels are cut to textWidth, while marked rows are centred in grey.
                    if (!marked) {
                        g.drawString(TextUtils.truncate(item, font, textWidth), x, (y + 3) + textOffset, 20);
                    } else {
                        g.setColor(10066329);
                        g.drawString(item, contentWidth >> 1, (y + 3) + textOffset, 17);
                    }
                }
            }
            y += rowHeight;
        }
    }

    /**
     * Scales the icon to the largest size layout has recorded when either side is bigger; smaller
     * icons are returned unchanged.
     */
    private Image fitImage(Image img) {
        Image fittedImg = img;
        if (fittedImg.getWidth() > maxIconWidth || fittedImg.getHeight() > maxIconHeight) {
            return TextUtils.scaleImage(img, maxIconWidth, maxIconHeight);
        }
        return fittedImg;
    }

    /**
     * Empties the vectors in place, so vectors handed to setImages are emptied for their caller
     * too. Row geometry and icon maxima are kept for the next add.
     */
    public final void clear() {
        items.removeAllElements();
        keys.removeAllElements();
        if (selectedImages != null) {
            selectedImages.removeAllElements();
        }
        if (imageData != null) {
            imageData.removeAllElements();
        }
        itemCount = 0;
        selectedIndex = 0;
        firstVisible = 0;
        bottomGap = 0;
        scrollLimit = 0;
        if (imageUrls != null) {
            imageUrls.removeAllElements();
        }
        if (imageBytes != null) {
            imageBytes.removeAllElements();
        }
    }

    public final void moveUp() {
        ImageListView imageListView;
        if (this.selectedIndex > 0) {
            // Scrolls one row up only when the selection is already at the top of the window.
            if (this.selectedIndex <= this.firstVisible && scrollLimit > 0) {
                this.firstVisible = TextUtils.clamp(this.firstVisible - 1, scrollLimit);
            }
            this.selectedIndex = TextUtils.clamp(this.selectedIndex - 1, this.itemCount);
            // Landing on a state "1" entry recurses to skip it, and each recursive call sends its
            // own UP_KEY notice. A separator at index 0 leads into the wrap branch.
            String entry = items.elementAt(this.selectedIndex).toString();
            if (entry.substring(0, entry.indexOf(":^%$")).equals("1")) {
                moveUp();
            }
            imageListView = this;
            imageListView.resetScroll();
        } else if (this.wrapAround) {
            // Wraps to the last entry and moves the window toward itemCount - visibleRows, e.g. 3
            // for 8 items and 5 rows.
            if (scrollLimit > 0) {
                this.firstVisible = TextUtils.clamp(this.itemCount - this.visibleRows, this.itemCount);
            }
            this.selectedIndex = TextUtils.clamp(this.itemCount - 1, this.itemCount);
            imageListView = this;
            imageListView.resetScroll();
        }
        // Sent even when nothing moved, as at index 0 with wrapping off.
        if (this.messenger != null && this.notifyOnMove) {
            this.messenger.onCommand(UP_KEY, this);
        }
    }

    public final void moveDown() {
        ImageListView imageListView;
        if (this.selectedIndex < this.itemCount - 1) {
            // Scrolls one row down only when leaving the last visible row: with firstVisible 0 and
            // 5 rows, moving from 4 to 5 sets firstVisible to 1.
            if (this.selectedIndex == (this.firstVisible + this.visibleRows) - 1) {
                this.firstVisible = TextUtils.clamp(this.firstVisible + 1, scrollLimit);
            }
            this.selectedIndex = TextUtils.clamp(this.selectedIndex + 1, this.itemCount);
            // Separators are skipped by recursion, as in moveUp.
            String entry = items.elementAt(this.selectedIndex).toString();
            if (entry.substring(0, entry.indexOf(":^%$")).equals("1")) {
                moveDown();
            }
            imageListView = this;
            imageListView.resetScroll();
        } else if (this.wrapAround) {
            this.firstVisible = TextUtils.clamp(0, this.itemCount);
            this.selectedIndex = TextUtils.clamp(0, this.itemCount);
            imageListView = this;
            imageListView.resetScroll();
        }
        if (this.messenger != null && this.notifyOnMove) {
            this.messenger.onCommand(DOWN_KEY, this);
        }
    }

    public final boolean handleCustomKey(int keyCode) {
        // Keypad selection applies only while numbers are shown; false lets other handling take
        // the key.
        if (!this.showNumbers) {
            return false;
        }
        // Keys 1 to 9 map to rows 0 to 8.
        byte row = (byte) (BaseScreen.digitValue(keyCode) - 1);
        switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                // A key beyond the end of the list is consumed with no effect.
                if (row >= this.items.size()) {
                    return true;
                }
                // Steps one row at a time through the move methods, so the window scrolls and
                // notices fire as with arrow keys, then activates the row.
                while (row != this.selectedIndex) {
                    if (row < this.selectedIndex) {
                        moveUp();
                    } else {
                        moveDown();
                    }
                }
                activate();
                break;
        }
        // While numbers are shown, every key code is reported as handled, including ones outside 1
        // to 9.
        return true;
    }

    /**
     * Re-measures only when the base screen has marked the layout dirty.
     */
    public final void onLayoutChanged() {
        if (layoutDirty) {
            layout();
        }
        super.onLayoutChanged();
    }

    public final void updateScroll() {
        // Any exception during a tick is swallowed.
        try {
            // A pending reset starts the background icon loader once and stops the marquee.
            if (pendingScrollReset) {
                loadImages();
                scrollingText = false;
                pendingScrollReset = false;
            }
            // While not paused, 11 ticks pass with the label at its start before scrollX moves 1
            // pixel per tick. After drawItems pauses at the end, another 11 ticks pass before
            // resetScroll jumps back to the start.
            if (this.scrollPaused) {
                this.scrollDelay++;
                if (this.scrollDelay > 10) {
                    resetScroll();
                }
            } else if (this.scrollDelay > 10) {
                this.scrollX--;
            } else {
                this.scrollDelay++;
            }
            frameDelay = 50;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the marquee flags but keeps scrollX, unlike resetScroll.
     */
    public final void resetScrollState() {
        this.scrollingText = false;
        this.needsRepaint = false;
    }

    /**
     * Returns the marquee to its start and restarts the hold count; each selection change calls
     * it.
     */
    private void resetScroll() {
        this.scrollX = 0;
        this.scrollDelay = 0;
        this.scrollPaused = false;
    }

    private void loadImages() {
        new Thread() {
            private final ImageListView owner;

            {
                owner = ImageListView.this;
            }

            public final void run() {
                // Each URL i is read whole, kept raw in imageBytes, decoded, fitted and stored in
                // both icon vectors at i, so selected and unselected rows show the same image.
                // setElementAt needs both vectors to hold at least i + 1 entries already.
                if (owner.imageUrls.size() > 0) {
                    for (int i = 0; i < owner.imageUrls.size(); i++) {
                        try {
                            // Mode 1 is Connector.READ.
                            FileConnection con = (FileConnection) Connector.open((String) owner.imageUrls.elementAt(i), 1);
                            InputStream in = con.openInputStream();
                            // Reads the whole file into one buffer sized from the file length.
                            byte[] bytes = new byte[((int) con.fileSize())];
                            new java.io.DataInputStream(in).readFully(bytes);
                            // A decode or index failure is printed and the loop goes on, a memory
                            // failure skips the image silently, and the finally block closes the
                            // stream and connection and requests garbage collection after each
                            // file.
                            try {
                                owner.imageBytes.addElement(bytes);
                                Image imgToFit = Image.createImage(bytes, 0, bytes.length);
                                if (imgToFit != null) {
                                    Image img = owner.fitImage(imgToFit);
                                    owner.selectedImages.setElementAt(img, i);
                                    owner.imageData.setElementAt(img, i);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e2) {
                            } finally {
                                in.close();
                                con.close();
                                System.gc();
                            }
                        } catch (IOException ioe) {
                            // Open or read failures are printed and the next URL is tried.
                            ioe.printStackTrace();
                        }
                    }
                    // Requests one repaint after all URLs have been tried.
                    owner.needsRepaint = true;
                }
            }
        }.start();
    }

    /**
     * Image objects pass through; byte arrays are decoded on each call, and any exception or error
     * gives null, which drawItems treats as no icon.
     */
    private static Image toImage(Object o) {
        if (!(o instanceof byte[])) {
            return (Image) o;
        }
        Image image = null;
        byte[] imgData = (byte[]) o;
        try {
            return Image.createImage(imgData, 0, imgData.length);
        } catch (Exception e) {
            return image;
        } catch (Error e2) {
            return image;
        }
    }
}
