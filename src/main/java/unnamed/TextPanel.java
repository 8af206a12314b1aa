package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling screen showing a title, an optional image and wrapped text lines, with an optional
 * action button at the end of the content.
 */
public final class TextPanel extends BaseScreen {
    private Object current; // Current item being processed
    private int width = 0; // Available text width
    public Vector lines; // All text lines
    private Vector items; // Wrapped text items
    private byte[] imageBytes; // Raw image data
    private Image image; // Decoded image
    private boolean scaled = false; // Whether image is scaled
    private int imageAlign = 1; // Image alignment (0=left, 1=right, 2=centered)
    private int visibleCount = 0; // Number of items to draw next to image
    private int imageWidth = 0; // Image display width
    private int imageHeight = 0; // Image display height

    // Scrolling variables
    private int firstVisible = 0; // Number of lines that fit on screen
    private int scrollY = 0; // Current Y scroll position
    private int scrollLimit = 0; // Lowest scroll position

    /**
     * Any value other than 4 or 1 right-aligns plain lines, but label:value lines are only centred
     * for 1 and are otherwise drawn from the left.
     */
    public int textAlign = 4; // Text alignment (4=left, 1=center, else right)
    public int frame = 0; // Animation frame index
    public int scale = 0; // Number of frames in a sliced image
    public boolean sliced; // Whether image is sliced into frames

    private String title = null;
    private Image titleIcon = null;
    private Vector titleLines = null;
    private int titleBottom = 0; // Bottom Y position of title area

    private CellPainter background;
    public Image overlay = null;
    public StatusBar topBar;

    private int[] colors; // Color palette for rendering
    private String label = ""; // Action button label
    private int labelWidth = 0; // Button width in pixels
    private int labelHeight = 0; // Button height in pixels
    private boolean selected = false; // Whether action button is selected

    private ActionCommand action; // Callback for action button

    /**
     * width here is the full display width; layoutContent later subtracts the scroll bar width.
     */
    public TextPanel(int bgMode) {
        super(bgMode);
        items = new Vector();
        BaseScreen.sharedMessageBox = MessageBox.getInstance();
        initColors(); // Initialize default colors
        width = CommandSet.screenWidth;
        background = new CellPainter(GameManager.resources.getColor("FBARLG"),
                GameManager.resources.getColor("FBARDG"), 0, false, false);
    }

    // Set up color palette from predefined indices
    private void initColors() {
        // Indices used when painting: 0 background, 4 body text, 6 text up to and including a
        // colon, 9 action button selection border.
        int[] colorPalette = new int[17];
        int idx = 0;
        colorPalette[idx++] = GameManager.resources.getColor("CNB"); // Background
        colorPalette[idx++] = 0xFFFFFF;
        colorPalette[idx++] = GameManager.resources.getColor(202);
        colorPalette[idx++] = 0xFFFFFF;
        colorPalette[idx++] = GameManager.resources.getColor("CNF"); // Main text
        colorPalette[idx++] = 0xCCCCCC;
        colorPalette[idx++] = GameManager.resources.getColor("CNFH"); // Text before a colon
        colorPalette[idx++] = 0x000000;
        colorPalette[idx++] = 0xCCCCCC;
        colorPalette[idx++] = GameManager.resources.getColor("CLIS"); // Action button selection border
        colorPalette[idx++] = 0xFFFF99;
        colorPalette[idx++] = 0x000000;
        colorPalette[idx++] = 0xFF8200;
        colorPalette[idx++] = 0xFFFFFF;
        colorPalette[idx++] = 0xCCCCCC;
        colorPalette[idx++] = 0xBBBBBB;
        colorPalette[idx++] = 0xFFFFFF;

        colors = colorPalette;
        // The same array goes to the base screen's palette, so later changes to it show in both.
        paletteColors = colorPalette;
    }

    // Allow custom colors to be set
    public final void setColors(int[] colorPalette) {
        colors = colorPalette;
        paletteColors = colorPalette;
    }

    // Set an image for this screen with alignment and scaling options
    public final void setImage(Image img, int align, boolean autoScale) {
        // The alignment, flag and image sizes are kept here, and image becomes the scaled copy
        // when one is made.
        imageAlign = align;
        scaled = autoScale;

        try {
            image = img; // Original image
            Image scratch = img;

            if (scaled) {
                // Handle sliced (multi-frame) images
                imageWidth = sliced ? image.getWidth() / scale : image.getWidth();

                // If image is too wide, scale it down
                if (imageWidth > width) {
                    scratch = TextUtils.scaleImage(scratch, width, 0);
                    imageWidth = scratch.getWidth();
                    imageHeight = scratch.getHeight();
                } else {
                    imageHeight = image.getHeight();
                }
            } else {
                // Scale to fixed 1/3 of width
                imageWidth = width / 3;
                scratch = TextUtils.scaleImage(scratch, imageWidth, 0);
                imageHeight = scratch.getHeight();
            }
            image = scratch;
        } catch (Exception ex) {
            // Silently fail if image scaling breaks
        }
    }

    // Parse text input into lines, handling newlines and escaped \n sequences
    public final void setText(String input) {
        // null leaves the lines as they are; any other text is added to the existing lines.
        if (input == null) return;
        if (lines == null) lines = new Vector();

        int lastPos = 0;
        Object marker = null; // Unused
        StringBuffer sb = new StringBuffer(input);
        int len = input.length();

        for (int idx = 0; idx < len; ++idx) {
            char curr = sb.charAt(idx);

            if (curr == '\n') {
                // Real newline found → break here
                lines.addElement(input.substring(lastPos, idx));
                lastPos = idx + 1;
            } else if (curr == '\\' && idx + 1 < len && sb.charAt(idx + 1) == 'n') {
                // Escaped "\n" sequence found → break here
                lines.addElement(input.substring(lastPos, idx));
                lastPos = idx + 2; // Skip both chars
                ++idx;
            }
        }

        // Everything after the last break
        String tail = lastPos > 0 ? input.substring(lastPos) : input;
        lines.addElement(tail);
    }

    // Clears the currently loaded image and triggers garbage collection.
    private void releaseImage() {
        image = null;
        System.gc();
    }

    /**
     * Resets the screen for new content; setText and layoutContent must run again before painting
     * text. The title text, title icon and action are kept.
     */
    public final void clear() {
        lines = null;
        items.removeAllElements();
        overlay = null;

        if (titleLines != null) {
            titleLines.removeAllElements();
            titleLines = null;
        }

        imageBytes = null;

        imageAlign = 1;
        scaled = false;
        visibleCount = 0;
        imageWidth = 0;
        imageHeight = 0;

        firstVisible = 0;
        scrollY = 0;
        scrollLimit = 0;

        releaseImage();
    }

    // Main drawing logic: title, image, text, action button, and scroll bar
    public void paintContent(Graphics g) {
        // the title area above contentHeight is cleared too, or the screen before it shows through
        g.setColor(colors[0]);
        g.fillRect(0, 0, screenWidth, contentHeight);
        paintBackground(g, colors[0]); // Clear with background color

        // When mirrored the overlay sits left of the scroll bar instead of at the right edge.
        if (overlay != null) {
            if (mirrored) {
                g.drawImage(overlay, screenWidth - scrollbarWidth, screenHeight - footerHeight, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                g.drawImage(overlay, screenWidth, screenHeight - footerHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        // Restrict drawing to the content area below title
        g.setClip(0, titleBottom + 2, width, screenHeight - titleBottom - 2);
        // scrollY starts at titleBottom and goes down as content scrolls, so everything below is
        // drawn relative to it.
        int textY = scrollY;

        // Draw title if available
        if (titleIcon != null || title != null) {
            g.setColor(0); // Black text
            g.setFont(defaultFont);

            if (title != null) {
                if (titleIcon != null) {
                    // Fill background behind title icon for padding
                    g.fillRect(0, contentHeight - titleIcon.getHeight(), width, titleIcon.getHeight() + 1);
                }

                g.setColor(0x000000); // Reset to black

                if (titleLines != null) {
                    for (int i = 0; i < titleLines.size(); i++) {
                        String line = (String) titleLines.elementAt(i);
                        // Draw each line centered
                        textY += i * lineHeight;
                        g.drawString(line, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

            if (titleIcon != null) {
                g.drawImage(titleIcon, 15, contentHeight - titleIcon.getHeight() - 1, Graphics.LEFT | Graphics.TOP);
                textY += contentHeight - titleIcon.getHeight() - 1;
            }
        }

        // Sliced drawing expects image to be set and scale to be non-zero.
        if (sliced) {
            if (lines != null) {
                // Multi-frame image → draw specific frame above the text
                TextUtils.drawImage(g, image, width / 2 - image.getWidth() / scale / 2, textY, frame, scale);
                textY += image.getHeight();
            } else {
                // No text → center the frame on screen
                TextUtils.drawImage(g, image, width / 2, screenHeight / 2, frame, scale);
            }
        } else if (imageBytes != null || image != null) {
            // Decode and display normal image
            if (image == null) {
                // The image is decoded from imageBytes once and cached in image for later paints;
                // if decoding fails, nothing is drawn.
                try {
                    image = Image.createImage(imageBytes, 0, imageBytes.length);

                    // Resize if image exceeds screen size
                    if (image.getWidth() > width || image.getHeight() > screenHeight - lineHeight) {
                        // Leaves room for one text line below the image.
                        image = TextUtils.scaleImage(image, width, screenHeight - lineHeight);
                    }
                } catch (Exception ex) {
                    // Ignore image decoding errors
                }
            }

            if (image != null) {
                if (imageAlign == 1) {
                    // Align image right
                    g.drawImage(image, width, textY, Graphics.RIGHT | Graphics.TOP);
                } else if (imageAlign == 0) {
                    // Align image left
                    g.drawImage(image, 0, textY, Graphics.LEFT | Graphics.TOP);
                } else if (lines != null) {
                    // Center image horizontally
                    g.drawImage(image, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    // Only a centred image pushes the text down; left or right images sit beside
                    // the first visibleCount lines.
                    textY += image.getHeight();
                } else {
                    // Center image both horizontally & vertically
                    g.drawImage(image, width / 2, (screenHeight + lineHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Draw body text below image
        textY += 2;
        g.setColor(colors[4]); // Main text color
        int numItems = items.size();

        for (int i = 0; i < numItems; ++i) {
            // Determine text X start
            int padding = i < visibleCount && imageAlign == 0 ? imageWidth + 6 : 3;

            current = items.elementAt(i);

            if (current instanceof Image) {
                // Image item → draw centered horizontally
                Image itemImage = (Image) current;
                int imgX = (width - itemImage.getWidth()) / 2;
                if (imgX < 0) imgX = 0; // Prevent negative offset
                g.drawImage(itemImage, imgX, textY, Graphics.LEFT | Graphics.TOP);
                textY += itemImage.getHeight() + 2;
            } else if (current instanceof String) {
                // Text item → possibly has colon label
                String text = (String) current;
                int colonPos = text.indexOf(":");
                g.setFont(defaultFont);

                if (colonPos != -1) {
                    // String contains label:value
                    g.setColor(colors[6]); // Label color
                    if (textAlign == 1) {
                        g.drawSubstring(text, 0, colonPos + 1, (width - defaultFont.stringWidth(text)) / 2, textY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawSubstring(text, 0, colonPos + 1, padding, textY, Graphics.LEFT | Graphics.TOP);
                    }

                    g.setColor(colors[4]); // Value color
                    if (textAlign == 1) {
                        int valueStart = defaultFont.substringWidth(text, 0, colonPos + 1);
                        g.drawSubstring(text, colonPos + 1, text.length() - colonPos - 1, (width - defaultFont.stringWidth(text)) / 2 + valueStart, textY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int valueStart = defaultFont.substringWidth(text, 0, colonPos + 1);
                        g.drawSubstring(text, colonPos + 1, text.length() - colonPos - 1, padding + valueStart, textY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    // Plain text → draw with alignment
                    g.setColor(colors[4]);
                    if (textAlign == 4) {
                        g.drawString(text, padding, textY, Graphics.LEFT | Graphics.TOP);
                    } else if (textAlign == 1) {
                        // Centres the line within the width left after padding.
                        g.drawString(text, padding + (width - padding) / 2, textY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(text, width - padding, textY, Graphics.RIGHT | Graphics.TOP);
                    }
                }

                textY += lineHeight;
            }

            // Stop drawing if text exceeds screen bounds
            if (textY + lineHeight > screenHeight - footerHeight) break;
        }

        // Draw action button at bottom if available
        if (action != null && textY + lineHeight < screenHeight - footerHeight) {
            drawLabel(g, (screenWidth - labelWidth) >> 1, textY + 4);
        }

        // Draw top bar (if present)
        g.setClip(0, 0, screenWidth, screenHeight);
        textY = 0;
        if (topBar != null) {
            topBar.paint(g);
            textY = topBar.barHeight;
        }

        // The scroll bar, painted after the content, starts below the top bar
        scrollOffset = -textY;
    }

    // Assign an action button with label
    public final void setAction(ActionCommand handler, String text) {
        label = text;
        action = handler;
        // Adds 6 pixels of horizontal and 4 of vertical padding around the label text.
        labelWidth = CommandSet.defaultFont.stringWidth(label) + 6;
        labelHeight = CommandSet.defaultFont.getHeight() + 4;
    }

    // Draw the action button
    private void drawLabel(Graphics g, int x, int y) {
        // colors index 3 is the highlight colour and index 4 the label colour.
        background.setHighlight(true, 5, BaseScreen.colors[3]);
        background.paint(x + 1, y + 1, labelWidth - 2, labelHeight - 2, g);

        if (selected) {
            g.setColor(colors[9]);
            g.drawRect(x, y, labelWidth - 1, labelHeight);
            g.drawRect(x + 1, y + 1, labelWidth - 2, labelHeight - 2);
        }

        g.setColor(BaseScreen.colors[4]);
        g.drawString(label, x + labelWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    // Handle "select" event
    public final void activate() {
        if (action != null && selected) {
            // Selecting runs the action only when scrolling has reached the end and marked the
            // button selected; otherwise the base screen handles it.
            actionHandler.onCommand(action, this);
        } else {
            super.activate();
        }
    }

    // Scroll back towards the top of the content
    public final void moveUp() {
        // Moving back off the end unselects the action button.
        if (action != null) bindCommand(actionHandler, null);
        selected = false;

        if (scrollY != titleBottom) {
            scrollY += lineHeight;
            // Capped at titleBottom, the top of the content.
            scrollY = scrollY > titleBottom ? titleBottom : scrollY;
            scrollTarget = Math.abs(scrollY - titleBottom);
        }
    }

    // Scroll towards the end of the content; selects the action button there
    public final void moveDown() {
        if (scrollY > scrollLimit) {
            scrollY -= lineHeight;
            // Capped at scrollLimit, the lowest position.
            scrollY = scrollY < scrollLimit ? scrollLimit : scrollY;
            scrollTarget = Math.abs(scrollY - titleBottom);
        }
        // Reaching the end selects the action, even when the content needs no scrolling at all.
        if (action != null && scrollY <= scrollLimit) {
            bindCommand(actionHandler, action);
            selected = true;
        }
    }

    // Auto-layout text and compute scrolling boundaries
    public final void layoutContent() {
        width = CommandSet.screenWidth - scrollbarWidth;
        // Example: image 40 px high and lineHeight 14 gives 42 / 14 + 1 = 4 lines beside the
        // image.
        visibleCount = (imageHeight + 2) / lineHeight + 1; // Lines that fit in image height

        // Both widths keep a 12-pixel margin; the narrower one is used only for the lines beside
        // the image.
        int availableWidth = width - imageWidth - 12; // Text width when image is present
        int rightWidth = width - 12; // Normal text width

        // Decide wrapping based on image alignment
        if (lines != null) {
            if (imageAlign == 2) {
                items = TextUtils.wrapVector(lines, defaultFont, rightWidth);
            } else {
                // The first visibleCount lines are wrapped to the narrower width and the rest to
                // the full width.
                items = TextUtils.wrapLines(lines, defaultFont, availableWidth, visibleCount, rightWidth);
            }
        }

        titleBottom = contentHeight; // Start below title bar
        if (topBar != null) titleBottom += topBar.barHeight;
        int yPos = titleBottom + footerHeight;

        // Count lines that fit on screen
        firstVisible = 0;
        // Example: titleBottom 20, footerHeight 10, lineHeight 14, canvas 100 gives 4 lines, since
        // 86 + 14 is not below 100.
        while (yPos + lineHeight < screenHeight) {
            yPos += lineHeight;
            ++firstVisible;
        }

        // Calculate total content height (image + text)
        int overflowLines;
        if (imageAlign == 2) {
            // For a centred image, the lines the image takes count as part of the content.
            overflowLines = items.size() + visibleCount - firstVisible;
            contentHeight = (items.size() + visibleCount) * lineHeight;
        } else {
            int buttonLines = 0;
            if (action != null) {
                // Lines taken by the action button, rounded up with a 2-pixel gap.
                buttonLines = (labelHeight + 2) / lineHeight + 1;
            }
            overflowLines = items.size() + buttonLines - firstVisible;
            contentHeight = (items.size() + buttonLines) * lineHeight;
        }

        // Set scrolling range
        scrollTarget = 0;
        // Example: 3 lines past the screen with lineHeight 14 lets content scroll 42 px above
        // titleBottom; with no overflow it cannot scroll.
        scrollLimit = overflowLines < 0 ? titleBottom : titleBottom - overflowLines * lineHeight;
        scrollY = titleBottom;

        // Apply scroll range to scrollbar
        updateScrollGeometry();
    }

    public final void updateHeight() {
        // contentHeight is only set when there is a header image or icon; otherwise it keeps its
        // old value.
        if (headerImage != null) {
            contentHeight = headerImage.getHeight();
        } else if (icon != null) {
            contentHeight = lineHeight + 2;
        }
    }
}
