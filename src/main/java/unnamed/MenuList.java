/*
 * Draws a one-row strip of ListEntry items in which the selected item takes the widest cell and
 * its neighbours shrink toward the edges, and tracks which item is selected. addItem and
 * removeItem keep itemCount equal to the vector size and rerun layout, which derives the rowHeight
 * and contentWidth that every paint uses. addItem also sets scrollOffset, which limits how far the
 * outermost slots search for marked items. paint chooses a layout by item count and draws cells
 * through three CellPainter instances: one for the selected cell, one for marked neighbours and
 * one for unmarked ones. moveLeft and moveRight change the selection and hide the matching arrow
 * for a few paints, timed by a counter shared by both arrows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A horizontal scrollable menu list for classic J2ME displays.
 * Shows a row of items with left/right arrow images when more than one item is present.
 * Supports focus styling, item icons, and arrow key navigation.
 */
public final class MenuList {

    /**
     * Holds ListEntry objects; itemCount mirrors its size after every add or remove.
     */
    private Vector items;
    private int minHeight = 0;
    public int itemCount = 0;
    /**
     * Set by addItem to half the item overflow beyond visibleRows, rounded up; the marked-item
     * searches take at most this many extra steps.
     */
    private int scrollOffset = 0;
    private int verticalPadding = 2;
    /**
     * Padding plus a fixed margin added under the tallest content to give rowHeight;
     * getContentHeight subtracts it again.
     */
    private int extraHeight = 0;

    // Layout
    public int rowHeight = 0;
    public int width;
    /**
     * Space left for cells once the arrow margins and ellipsisWidth are taken from width.
     */
    public int contentWidth;
    public int itemHeight;
    public int textHeight;

    // State
    public boolean enabled = false;
    public boolean focused = true;
    public int selectedIndex = 0;
    /**
     * Running x of the next cell during paint; startX holds where each paint begins.
     */
    private int cursorX = 0;
    private int startX = 0;

    // Colors
    private int bgColor = 0xFFFFFF;
    private int bgColorFocused = 0xFFFFFF;
    private int textColor = 0xFFFFFF;
    private int borderColor = 0xFF0000;

    // Fonts
    private Font font = CommandSet.defaultFont;

    // Painters
    public CellPainter selectedPainter;
    public CellPainter normalPainter;
    public CellPainter markedPainter;
    private int borderSize;

    // Arrows
    private Image leftIcon;
    private Image rightIcon;

    // Behavior
    private int visibleRows = 5;
    /**
     * Taken out of contentWidth by layout; resetFrame zeroes it, which takes effect only at the
     * next layout.
     */
    private int ellipsisWidth = 0;
    public boolean highlighted = false;
    public boolean ellipsis = false;
    private boolean dirty = false;
    /**
     * A pending flag hides that side's arrow after a move; arrowTicks counts the paints it has
     * stayed hidden and is shared by both sides.
     */
    private boolean scrollLeftPending = false;
    private boolean scrollRightPending = false;
    private int arrowTicks = 0;

    public MenuList() {
        items = new Vector(visibleRows, 1);

        GameManager.resources.getColor("CTUS");
        textColor = GameManager.resources.getColor("CTBF");
        bgColor = GameManager.resources.getColor("CTBGF");
        bgColorFocused = GameManager.resources.getColor("CTBGNF");
        borderColor = GameManager.resources.getColor("CTBR");
        borderSize = 3;

        // Each painter gets the same border width and border colour as its highlight.
        selectedPainter = new CellPainter(
            GameManager.resources.getColor("TABFDG"),
            GameManager.resources.getColor("TABFLG"), 0, false, false);
        selectedPainter.setHighlight(true, borderSize, borderColor);

        normalPainter = new CellPainter(
            GameManager.resources.getColor("TABDG"),
            GameManager.resources.getColor("TABLG"), 0, false, false);
        normalPainter.setHighlight(true, borderSize, borderColor);

        markedPainter = new CellPainter(
            GameManager.resources.getColor("CTBL"),
            GameManager.resources.getColor("CTBL"), 0, false, false);
        markedPainter.setHighlight(true, borderSize, borderColor);

        // This width comes from the resource table and is subtracted from contentWidth in layout.
        ellipsisWidth = GameManager.resources.getInt(18, 10);
        width = BaseScreen.screenWidth;
        textHeight = font.getHeight();
    }

    public final void resetFrame() {
        ellipsisWidth = 0;
    }

    public final void setArrowImages(Image left, Image right) {
        leftIcon = left;
        rightIcon = right;
    }

    /**
     * Reruns layout at once so rowHeight follows the new minimum.
     */
    public final void setMinHeight(int h) {
        minHeight = h;
        layout();
    }

    private void layout() {
        // With no items nothing is recomputed, so the earlier rowHeight and contentWidth stay.
        if (itemCount == 0) return;
        int iconHeight = 0;
        ListEntry item = null;
        for (int i = 0; i < itemCount; i++) {
            item = (ListEntry) items.elementAt(i);
            if (item.getIconHeight() > iconHeight) {
                iconHeight = item.getIconHeight();
            }
        }
        // Only leftIcon's width is measured, and it is used for both margins. Example: with width
        // 240, a 10-pixel left icon and ellipsisWidth 10, cells start at x 14 and contentWidth is
        // 240 - (20 + 8 + 10) = 202.
        if (leftIcon != null) {
            cursorX = leftIcon.getWidth() + 4;
            contentWidth = width - (leftIcon.getWidth() * 2 + 8 + ellipsisWidth);
        } else {
            cursorX = 4;
            contentWidth = width - (8 + ellipsisWidth);
        }
        startX = cursorX;
        // The row is as tall as the largest of the tallest icon, the font height and minHeight,
        // plus extraHeight.
        if (iconHeight < textHeight) iconHeight = textHeight;
        if (iconHeight < minHeight) iconHeight = minHeight;
        extraHeight = verticalPadding + 6;
        rowHeight = iconHeight + extraHeight;
    }

    public final void addItem(ListEntry item) {
        items.addElement(item);
        itemCount = items.size();
        layout();
        scrollOffset = 0;
        // Example: 8 items give an overflow of 3 and scrollOffset 2; 10 items give 5 and 3; five
        // or fewer give 0. The selection is not changed.
        if (itemCount > visibleRows) {
            scrollOffset = itemCount - visibleRows;
            scrollOffset = (scrollOffset % 2 == 0) ? scrollOffset / 2 : scrollOffset / 2 + 1;
        }
    }

    public final int getContentHeight() {
        return rowHeight - extraHeight;
    }

    public final ListEntry getSelectedItem() {
        // Returns null when selectedIndex is past the end, as on an empty list.
        return (selectedIndex < itemCount) ? (ListEntry) items.elementAt(selectedIndex) : null;
    }

    public final ListEntry getItem(int index) {
        return (index < itemCount) ? (ListEntry) items.elementAt(index) : null;
    }

    /**
     * Clamps to 0..itemCount-1; with no items this sets 0.
     */
    public final void setSelectedIndex(byte i) {
        if (i < 0) i = 0;
        selectedIndex = (i < itemCount) ? (int) i : Math.max(itemCount - 1, 0);
    }

    /**
     * The first item with a matching itemId wins; with no match the selection stays as it was.
     */
    public final void selectItemById(int targetId) {
        ListEntry item = null;
        for (int i = 0; i < itemCount; i++) {
            item = (ListEntry) items.elementAt(i);
            if (targetId == item.itemId) {
                selectedIndex = i;
                return;
            }
        }
    }

    // ---- Painting ----

    public final void paint(Graphics g) {
        // The focused colour is used only when the list is both highlighted and focused.
        if (highlighted) {
            int c = focused ? bgColorFocused : bgColor;
            g.setColor(c);
        } else {
            g.setColor(bgColor);
        }
        g.fillRect(0, 0, BaseScreen.screenWidth, rowHeight);

        // Arrows appear only with two or more items and while focused.
        if (itemCount > 1 && focused) {
            // The left arrow is skipped while it is missing or a left move is pending; each such
            // paint asks the screen to repaint and counts a tick. With an icon present, a move
            // hides it for three paints: ticks go 0 to 1, then 1 to 2, then the third paint resets
            // the counter, clears the flag and counts again, and the fourth paint draws the arrow.
            if (leftIcon == null || scrollLeftPending) {
                if (arrowTicks >= 2) {
                    arrowTicks = 0;
                    scrollLeftPending = false;
                }
                ((BaseScreen) SplashScreen.getScreen()).needsRepaint = true;
                arrowTicks++;
            } else {
                // Anchor 20 is TOP|LEFT; the y centres itemHeight on the row.
                g.drawImage(leftIcon, 2, (rowHeight >> 1) - (itemHeight >> 1), 20);
            }
            if (rightIcon != null && !scrollRightPending) {
                // Drawn at contentWidth + 6 + its own width from the left edge.
                g.drawImage(rightIcon, contentWidth + 6 + rightIcon.getWidth(), (rowHeight >> 1) - (itemHeight >> 1), 20);
            } else {
                if (arrowTicks >= 2) {
                    arrowTicks = 0;
                    scrollRightPending = false;
                }
                ((BaseScreen) SplashScreen.getScreen()).needsRepaint = true;
                arrowTicks++;
            }
        }

        // Render items
        int cellWidth = 0;
        int prevPrevIdx = 0;
        int prevIdx = 0;
        int nextIdx = 0;
        int nextNextIdx = 0;
        // compositionPaintWidth and cellWidth mark the selected cell; the bottom border line leaves a
        // gap under it so the selected cell appears open to the content below.
        int compositionPaintWidth = cursorX;
        if (itemCount <= 0) return;
        // cursorX is advanced cell by cell below, so each paint restarts it from startX.
        cursorX = startX;
        ListEntry item = null;
        int paintWidth;
        switch (itemCount) {
            // One item fills all of contentWidth, and the bottom border below is not drawn.
            case 1:
                item = (ListEntry) items.elementAt(selectedIndex);
                paintItem(item, g, cursorX, verticalPadding, contentWidth, rowHeight - verticalPadding);
                break;
            case 2:
                // With two items the selected cell always comes first at 70%, and the other gets
                // the rest minus one pixel; 202 gives 141 and 60.
                prevIdx = selectedIndex == 0 ? 1 : 0;
                item = (ListEntry) items.elementAt(selectedIndex);
                cellWidth = paintWidth = (contentWidth * 70) / 100;
                paintItem(item, g, cursorX, verticalPadding, paintWidth, rowHeight - verticalPadding);
                paintSecondaryItem((ListEntry) items.elementAt(prevIdx), g, cursorX + paintWidth, 2 * verticalPadding, contentWidth - paintWidth - 1, rowHeight - 2 * verticalPadding);
                break;
            case 3:
                // With three items the cells are 20/60/20, with neighbour indices from
                // TextUtils.clamp; 202 gives 40, 121 and 40.
                prevIdx = TextUtils.clamp(selectedIndex - 1, itemCount);
                nextIdx = TextUtils.clamp(selectedIndex + 1, itemCount);
                item = (ListEntry) items.elementAt(prevIdx);
                cellWidth = (contentWidth * 20) / 100;
                // result is not used
                if (roundsUp(20)) {
                }
                paintWidth = cellWidth;
                paintSecondaryItem(item, g, cursorX, 2 * verticalPadding, paintWidth, rowHeight - 2 * verticalPadding);
                cursorX += paintWidth;
                item = (ListEntry) items.elementAt(selectedIndex);
                cellWidth = (contentWidth * 60) / 100;
                compositionPaintWidth = cursorX;
                paintItem(item, g, cursorX, verticalPadding, cellWidth, rowHeight - verticalPadding);
                cursorX += cellWidth;
                item = (ListEntry) items.elementAt(nextIdx);
                paintSecondaryItem(item, g, cursorX, 2 * verticalPadding, paintWidth, rowHeight - 2 * verticalPadding);
                break;
            default:
                // With four or more items the outer slots get 4%, the neighbours 16% and the
                // selected cell 60%; 202 gives 8, 32, 121, 32 and 8, using 201 pixels.
                prevPrevIdx = TextUtils.clamp(selectedIndex - 2, itemCount);
                prevIdx = TextUtils.clamp(selectedIndex - 1, itemCount);
                nextIdx = TextUtils.clamp(selectedIndex + 1, itemCount);
                nextNextIdx = TextUtils.clamp(selectedIndex + 2, itemCount);
                cellWidth = (contentWidth * 4) / 100;
                // result is not used
                if (roundsUp(4)) {
                }
                int outerWidth = cellWidth;
                // The far-left slot may move further left to a marked item; it is painted as a
                // bare slot with no icon or label.
                prevPrevIdx = findPreviousMarked(prevPrevIdx);
                paintWidth = outerWidth;
                paintSlot((ListEntry) items.elementAt(prevPrevIdx), g, cursorX, 3 * verticalPadding, paintWidth, rowHeight - 3 * verticalPadding);
                cursorX += paintWidth;
                cellWidth = (contentWidth * 16) / 100;
                // result is not used
                if (roundsUp(60)) {
                }
                paintWidth = cellWidth;
                paintSecondaryItem((ListEntry) items.elementAt(prevIdx), g, cursorX, 2 * verticalPadding, paintWidth, rowHeight - 2 * verticalPadding);
                cursorX += paintWidth;
                item = (ListEntry) items.elementAt(selectedIndex);
                cellWidth = (contentWidth * 60) / 100;
                compositionPaintWidth = cursorX;
                paintItem(item, g, cursorX, verticalPadding, cellWidth, rowHeight - verticalPadding);
                cursorX += cellWidth;
                item = (ListEntry) items.elementAt(nextIdx);
                // The right neighbour reuses the 16% width still held in paintWidth.
                paintSecondaryItem(item, g, cursorX, 2 * verticalPadding, paintWidth, rowHeight - 2 * verticalPadding);
                cursorX += paintWidth;
                nextNextIdx = findNextMarked(nextNextIdx);
                paintWidth = outerWidth;
                paintSlot((ListEntry) items.elementAt(nextNextIdx), g, cursorX, 3 * verticalPadding, paintWidth, rowHeight - 3 * verticalPadding);
                break;
        }

        if (itemCount > 1) {
            g.setColor(borderColor);
            g.drawLine(0, rowHeight - 1, compositionPaintWidth, rowHeight - 1);
            g.drawLine(compositionPaintWidth + cellWidth, rowHeight - 1, BaseScreen.screenWidth, rowHeight - 1);
        }
    }

    /**
     * Searches only when there are more than visibleRows + 1 items. It returns index if that item
     * is marked; otherwise it steps back through TextUtils.clamp up to scrollOffset times and
     * returns the first marked item, or the last index reached if none is marked. With 8 items,
     * scrollOffset is 2, so at most two steps.
     */
    private int findPreviousMarked(int index) {
        if (itemCount > visibleRows + 1) {
            ListEntry item = (ListEntry) items.elementAt(index);
            if (item.selected) return index;
            for (int i = 0; i < scrollOffset; i++) {
                index = TextUtils.clamp(index - 1, itemCount);
                item = (ListEntry) items.elementAt(index);
                if (item.selected) return index;
            }
        }
        return index;
    }

    /**
     * The same search stepping forward, but it starts at more than visibleRows items, so with
     * exactly six items only this side searches, and then scrollOffset is 1.
     */
    private int findNextMarked(int index) {
        if (itemCount > visibleRows) {
            ListEntry item = (ListEntry) items.elementAt(index);
            if (item.selected) return index;
            for (int i = 0; i < scrollOffset; i++) {
                index = TextUtils.clamp(index + 1, itemCount);
                item = (ListEntry) items.elementAt(index);
                if (item.selected) return index;
            }
        }
        return index;
    }

    private boolean roundsUp(int percent) {
        // True when contentWidth * percent / 100 leaves a remainder of 50 or more; 202 at 20%
        // leaves 40 and gives false.
        return (contentWidth * percent) % 100 > 49;
    }

    private void paintItem(ListEntry item, Graphics g, int x, int y, int width, int height) {
        // The selected background is painted first, so a disabled or blank item still shows its
        // cell.
        paintSelection(g, x, y, width, height);
        int innerX = x + 1;
        int innerW = width - 2;

        String text = item.label;
        Image icons[] = item.icons;
        int iconsWidth = item.getIconsWidth();
        int textWidth = item.getLabelWidth(font);

        if (icons != null) {
            // With icons but no label, or while disabled, only icons are drawn: the first one, or
            // the first two with a 4-pixel gap, centred when they fit.
            if (TextUtils.isEmpty(text) || !enabled) {
                if (icons != null) {
                    int totalWidth = icons[0].getWidth() + 4;
                    if (icons.length > 1) {
                        totalWidth += icons[1].getWidth();
                        if (innerW > totalWidth) {
                            innerX += (innerW - totalWidth) / 2;
                        }
                        g.drawImage(icons[0], innerX, y + (height - icons[0].getHeight()) / 2, 20);
                        g.drawImage(icons[1], innerX + icons[0].getWidth() + 4, y + (height - icons[1].getHeight()) / 2, 20);
                    } else {
                        if (innerW > totalWidth) {
                            innerX += (innerW - totalWidth) / 2;
                        }
                        g.drawImage(icons[0], innerX, y + (height - icons[0].getHeight()) / 2, 20);
                    }
                }
                return;
            }
            int totalTextWidth = iconsWidth + textWidth + 1;
            // When icons and label together are wider than the cell, the label is cut to the space
            // the icons leave, ending in "..." when ellipsis is set; otherwise the pair is
            // centred.
            if (totalTextWidth > innerW) {
                if (ellipsis) {
                    text = TextUtils.truncateWithSuffix(font, text, innerW - 2 - iconsWidth, "...");
                } else {
                    text = TextUtils.truncate(text, font, innerW - 2 - iconsWidth);
                }
                textWidth = font.stringWidth(text);
            } else if (innerW > totalTextWidth + 2) {
                innerX += (innerW - totalTextWidth - 2) / 2;
            }
            // Anchor 6 is VCENTER|LEFT: only the first icon is drawn, centred on the cell's
            // middle, while the text is drawn from the cell's top.
            g.drawImage(icons[0], innerX, y + height / 2, 6);
            g.setFont(font);
            g.setColor(textColor);
            g.drawString(text, innerX + 1 + iconsWidth, y, 20);
        } else {
            if (TextUtils.isEmpty(text) || !enabled) return;
            int textWidthWithPadding = font.stringWidth(text) + 2;
            if (textWidthWithPadding > innerW) {
                if (ellipsis) {
                    text = TextUtils.truncateWithSuffix(font, text, innerW - 2, "...");
                } else {
                    text = TextUtils.truncate(text, font, innerW - 2);
                }
                textWidthWithPadding = font.stringWidth(text) + 2;
            }
            // Example: an inner width of 119 and a 40-pixel label (42 with padding) shift x right
            // by 38; when the label fills the width, x moves right by only one.
            if (innerW - textWidthWithPadding > 0) {
                innerX += (innerW - textWidthWithPadding) / 2;
            } else {
                innerX++;
            }
            g.setFont(font);
            g.setColor(textColor);
            g.drawString(text, innerX, y + (height - textHeight) / 2, 20);
        }
    }

    private void paintSecondaryItem(ListEntry item, Graphics g, int x, int y, int width, int height) {
        // A neighbour cell shows only its first icon if it has icons; otherwise it shows its
        // label, cut to innerW - 4 when too wide and then centred.
        paintSlot(item, g, x, y, width, height);
        int innerX = x + 1;
        int innerW = width - 1;

        Image icons[] = item.icons;
        if (icons != null) {
            int iconW = icons[0].getWidth();
            if (innerW > iconW) {
                innerX += (innerW - iconW) / 2;
            }
            g.drawImage(icons[0], innerX, y + (height - icons[0].getHeight()) / 2, 20);
            return;
        }

        String text = item.label;
        if (TextUtils.isEmpty(text) || !enabled) return;
        int textW = font.stringWidth(text) + 2;
        if (textW > innerW) {
            text = TextUtils.truncate(text, font, innerW - 4, false);
        }
        int totalW = font.stringWidth(text) + 2;
        innerX += (innerW - totalW) >> 1;
        g.setFont(font);
        g.setColor(textColor);
        g.drawString(text, innerX, y + (height - textHeight) / 2, 20);
    }

    private void paintSelection(Graphics g, int x, int y, int w, int h) {
        if (dirty) {
            selectedPainter.setHighlight(true, borderSize, borderColor);
        }
        selectedPainter.paint(x, y, w, h, g);
    }

    private void paintSlot(ListEntry item, Graphics g, int x, int y, int w, int h) {
        CellPainter painter;
        // Items flagged selected are drawn as marked; all others use the normal painter.
        if (item.selected) {
            if (dirty) {
                markedPainter.setHighlight(true, borderSize, borderColor);
            }
            painter = markedPainter;
        } else {
            if (dirty) {
                normalPainter.setHighlight(true, borderSize, borderColor);
            }
            painter = normalPainter;
        }
        painter.paint(x, y, w, h, g);
    }

    // ---- Navigation ----

    public final void moveLeft() {
        // The flag is set even with one item, so the arrow hides although the index does not move;
        // with more items the new index goes through TextUtils.clamp with itemCount.
        scrollLeftPending = true;
        arrowTicks = 0;
        if (itemCount > 1) {
            selectedIndex--;
            selectedIndex = TextUtils.clamp(selectedIndex, itemCount);
        }
    }

    public final void moveRight() {
        scrollRightPending = true;
        arrowTicks = 0;
        if (itemCount > 1) {
            selectedIndex++;
            selectedIndex = TextUtils.clamp(selectedIndex, itemCount);
        }
    }

    // ---- Utility ----

    public final void clear() {
        // Does not rerun layout or reset scrollOffset, so rowHeight and contentWidth keep their
        // last values until an item is added.
        items.removeAllElements();
        itemCount = 0;
        selectedIndex = 0;
    }

    /**
     * Removes the first item with that id; if the selection is now past the end it moves back one,
     * so 3 items with index 2 selected become 2 with index 1. Removing the only item leaves
     * selectedIndex and the sizes unchanged, and scrollOffset is never recomputed here.
     */
    public final void removeItem(int id) {
        ListEntry item;
        for (int i = 0; i < itemCount; i++) {
            item = (ListEntry) items.elementAt(i);
            if (item.itemId == id) {
                items.removeElementAt(i);
                itemCount = items.size();
                if (selectedIndex >= itemCount && itemCount > 0) {
                    selectedIndex--;
                }
                layout();
                return;
            }
        }
    }

    public final void setStyle(int style) {
        // All three painters get the same edge width.
        selectedPainter.edgeWidth = style;
        normalPainter.edgeWidth = style;
        markedPainter.edgeWidth = style;
    }

    public final void resetSelectionIfFits() {
        // Only lists with at most visibleRows items go back to the first entry.
        if (itemCount <= visibleRows) {
            selectedIndex = 0;
        }
    }

    public final ListEntry findItem(Object tag) {
        for (int i = 0; i < itemCount; i++) {
            ListEntry item = (ListEntry) items.elementAt(i);
            // Compares with the stored item's tag.equals, and the first match is returned.
            if (item.tag.equals(tag)) return item;
        }
        return null;
    }

    public final void setCellSize(int w, int h) {
        // Forwarded to the selected painter only.
        selectedPainter.setColors(w, h);
    }

    public final void setArrowHeld(boolean left, boolean right) {
        // Unlike moveLeft and moveRight this leaves arrowTicks alone, so a hidden arrow comes back
        // on the paint after the shared counter reaches 2.
        scrollLeftPending = left;
        scrollRightPending = right;
    }
}
