package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints cell in a spiffy manner.
 */
public final class CellPainter {

    private int color; // upper half color
    private int backgroundColor; // lower half color
    private final int strokeStyle; // see SOLID and DOTTED in Graphics
    private final int startValue; // indicates how fill is done from the top
    private final int endValue; // indicates how fill is done to the bottom
    private final boolean usePercent; // specifies whether startValue and endValue are percent or pixels

    public boolean bordered; // whether drawing rounded corners or not
    private int[] gradientColors; // saved colors array

    private int cachedHeight; // cached half cell height used with gradientColors

    private int startPixel; // gradient start row in pixels

    private int endPixel; // gradient end row in pixels

    private boolean inverted; // whether to draw from top or bottom

    private int edgeStyle = 2; // rounded edges - 0 top only, 1 bottom only, otherwise both

    private int midHeight;

    public int edgeWidth = 4;

    private int left;
    private int rowY;
    private int width;
    private int height;

    private int gradientStart; // first gradient row used in this paint
    private int gradientEnd; // end of gradient rows used in this paint

    private boolean highlighted = false; // whether highlighted or not
    private int state = 5; // highlight state, decides which separators are drawn

    private int highlightColor; // color of highlight

    private boolean hasTopLine = false; // whether needs to paint a separator at top
    private boolean hasBottomLine = false; // whether needs to paint a separator at bottom

    /**
     * Full gradient constructor.
     *
     * @param color           Color of the upper part.
     * @param backgroundColor Color of the lower part.
     * @param strokeStyle     Can be either Graphics.SOLID or Graphics.DOTTED.
     * @param bordered        Whether to draw a 'rounded rectangle'.
     * @param inverted        Whether to paint the progress downwards.
     */
    public CellPainter(int color, int backgroundColor, int strokeStyle, boolean bordered, boolean inverted) {
        this(color, backgroundColor, strokeStyle, 0, 0, false, bordered, inverted);
    }

    /**
     * Creates a painter with custom start and end values, border, and mode
     *
     * @param color           Color of the upper part.
     * @param backgroundColor Color of the lower part.
     * @param strokeStyle     See Graphics.
     * @param startValue      Row at which the gradient starts.
     * @param endValue        Row at which the gradient ends.
     * @param usePercent      If true, then values are given in percentage of half the cell height and converted to pixels.
     * @param bordered        Whether to draw a 'rounded rectangle'.
     * @param inverted        Whether to paint the progress downwards.
     */
    private CellPainter(int color, int backgroundColor, int strokeStyle, int startValue, int endValue, boolean usePercent,
                        boolean bordered, boolean inverted) {
        this.color = color;
        this.backgroundColor = backgroundColor;
        this.strokeStyle = strokeStyle;
        this.startValue = startValue;
        this.endValue = endValue;
        this.usePercent = usePercent;
        this.bordered = bordered;
        this.inverted = inverted;
    }

    /**
     * Whether to draw a highlight and otherwise.
     *
     * @param highlighted Whether to draw a highlight around border and bottom.
     * @param state Which separators to draw.
     * @param highlightColor Color of highlight.
     */
    public final void setHighlight(boolean highlighted, int state, int highlightColor) {
        this.highlighted = highlighted;
        this.highlightColor = highlightColor;
        this.state = state;

        // Each call sets the separators of its own state only.
        hasTopLine = false;
        hasBottomLine = false;
        switch (state) {
            case 1:
            case 3:
                hasTopLine = true;
            break;
            case 2:
            case 4:
                hasBottomLine = true;
            break;
            case 5:
                hasTopLine = true;
                hasBottomLine = true;
            break;
            default:
                // nothing
            break;
        }
    }

    /**
     * Paints the cell in an interesting way.
     *
     * @param x The x coordinate of the upper-left corner.
     * @param y The y coordinate of the upper-left corner.
     * @param w The width of the cell.
     * @param h The height of the cell.
     * @param g Graphics handle.
     */
    public final void paint(int x, int y, int w, int h, Graphics g) {
        // saving values

        this.left = x;
        // rowY is changed by the helpers during painting, so each call to paint must pass y again.
        this.rowY = y;
        this.width = w;
        this.height = h;

        // This is integer division, so for an odd height the lower half is one row taller. For
        // example, h = 21 gives midHeight 10, with 10 upper rows and 11 lower rows.
        midHeight = h / 2;

        // setting up before drawing
        g.setStrokeStyle(strokeStyle);

        // These are reset from the stored pixel range on every paint, so a cache hit still uses
        // the range computed when the gradient was last built.
        gradientStart = startPixel;
        gradientEnd = endPixel;

        // color patterns are always the same, so we dont recreate
        // unless the cell height has changed or the colors were reset
        if ((gradientColors == null) || (cachedHeight != midHeight)) {

            int gradientRange = midHeight;

            // When the start and end values are equal, the gradient spans rows 0 to midHeight.
            if (startValue != endValue) {

                gradientRange = endValue - startValue;

                if (usePercent) {
                    // Percentages are taken of half the cell height. For example, with start 20,
                    // end 80 and midHeight 10, the gradient uses rows 2 to 8, which is 6 entries.
                    startPixel = (startValue * midHeight) / 100;
                    endPixel = (endValue * midHeight) / 100;
                    gradientRange = endPixel - startPixel;
                } else {
                    startPixel = startValue;
                    endPixel = endValue;

                }

                gradientStart = startPixel;
                gradientEnd = endPixel;
            } else {
                endPixel = midHeight;
                gradientEnd = midHeight;
            }

            gradientColors = createGradient(color, backgroundColor, gradientRange);
            cachedHeight = midHeight;

        }

        g.setColor(color);

        // The helpers advance rowY as they draw, so the upper part must be painted before the
        // lower or reversed part. Both parts continue from the same rowY.
        if (!inverted) {

            if (bordered) {
                // Style 0 rounds only the top edge, style 1 only the bottom edge, and any other
                // value rounds both.
                switch (edgeStyle) {
                    case 0:
                             paintUpperBordered(g);
                             paintLower(g);
                    break;

                    case 1:
                            paintUpper(g);
                            paintLowerBordered(g);
                    break;

                    default:
                             paintUpperBordered(g);
                             paintLowerBordered(g);
                    break;
                }
            } else {
                paintUpper(g);
                paintLower(g);
            }
        } else {
            if (bordered) {
                switch (edgeStyle) {
                    case 1:
                            paintUpper(g);
                    break;

                    default:
                            paintUpperBordered(g);
                    break;
                }
            } else {
                paintUpper(g);
            }

            // This walks i down from midHeight to 1, which reads the gradient in reverse. It
            // always draws midHeight rows, so the two halves together cover 2 * midHeight rows.
            paintReversed(g);
        }
        g.setStrokeStyle(Graphics.SOLID);
    }

    private void paintUpperBordered(Graphics g) {
        int grColor = color;
        int i = 0;

        // The top separator takes row 0, so the fill loop starts at row 1.
        if (hasTopLine) {

            if ((0) < edgeWidth + 1) {

                if (bordered) {
                    g.setColor(highlightColor);
                    g.drawLine(left + (edgeWidth - 0), rowY, left + width - (edgeWidth - 0), rowY);
                }
            }

            // the separator takes the first row
            rowY++;
            i++;
        }

        for (; i < midHeight; i++, rowY++) {
            // initial row
            if (i >= gradientStart && i < gradientEnd) {
                // Outside the gradient rows, grColor keeps the last color it was given: the base
                // color before the range and the final gradient entry after it.
                grColor = gradientColors[i - gradientStart];
            }
            // Corner rows are inset by edgeWidth - i pixels on each side. With edgeWidth 4, rows 0
            // to 4 are inset by 4, 3, 2, 1 and 0 pixels, which forms the rounded edge.
            if (i < edgeWidth + 1) {

                if (bordered) {
                    if (highlighted) {
                        g.setColor(highlightColor);
                        // The highlight line is drawn first at full corner width, and then the
                        // fill is drawn over it one pixel in from the left and two from the right.
                        // This leaves a highlight outline on both sides.
                        g.drawLine(left + (edgeWidth - i), rowY, left + width - (edgeWidth - i), rowY);
                        g.setColor(grColor);
                        g.drawLine(left + (edgeWidth - i) + 1, rowY, left + width - (edgeWidth - i) - 2, rowY);
                        // color overlay should decrease by 2 pixels
                        // then restore for next row
                    } else {
                        g.setColor(grColor);
                        g.drawLine(left + (edgeWidth - i), rowY, left + width - (edgeWidth - i), rowY);
                    }

                    continue;
                }
            }

            if (highlighted) {
                g.setColor(highlightColor);
                // The highlight extends one pixel left of the cell.
                g.drawLine(left - 1, rowY, left + width, rowY);
                // color overlay should decrease by 2 pixels

                g.setColor(grColor);
                g.drawLine(left + 1, rowY, left + width - 2, rowY);
                // then restore for next row

                continue;
            }

            // below the rounded corners and non-highlighted, a full-width row
            g.setColor(grColor);
            g.drawLine(left, rowY, left + width, rowY);
        }


    }

    private void paintLowerBordered(Graphics g) {
        int grColor = backgroundColor;

        for (int i = midHeight; i < height; i++, rowY++) {
            // lower part
            if (i >= gradientStart && i < gradientEnd) {
                grColor = gradientColors[i - gradientStart];
            }

            // height - i counts the rows left to draw, including this one. On the last row the
            // inset is edgeWidth, and it shrinks by one pixel for each row upward.
            if (edgeWidth + 1 >= (height - i)) {

                if (bordered) {
                    if (highlighted) {
                        g.setColor(highlightColor);
                        g.drawLine(left + (edgeWidth + 1) - (height - i), rowY, left + width - (edgeWidth + 1 - (height - i)), rowY);
                        g.setColor(grColor);
                        g.drawLine(left + (edgeWidth + 1) - (height - i) + 1, rowY, left + width - (edgeWidth + 1 - (height - i)) - 2, rowY);
                        // color overlay should decrease by 2 pixels
                        // then restore for next row
                    } else {
                        g.setColor(grColor);
                        g.drawLine(left + (edgeWidth + 1) - (height - i), rowY, left + width - (edgeWidth + 1 - (height - i)), rowY);
                    }

                    continue;
                }
            }

            if (highlighted) {


                g.setColor(highlightColor);
                g.drawLine(left - 1, rowY, left + width, rowY);
                // color overlay should decrease by 2 pixels

                g.setColor(grColor);
                g.drawLine(left + 1, rowY, left + width - 2, rowY);
                // then restore for next row

                continue;
            }

            // above the rounded corners and non-highlighted, a full-width row
            g.setColor(grColor);
            g.drawLine(left, rowY, left + width, rowY);
        }

        // rowY has already moved past the last row, so it is stepped back and the separator is
        // drawn over that bottom row. The separator is inset by edgeWidth + 1 to stay inside the
        // rounded corners.
        if (hasBottomLine) {
            rowY--;
            g.setColor(highlightColor);

            g.drawLine(left + (edgeWidth + 1), rowY, left + width - (edgeWidth + 1), rowY);
        }
    }

    private void paintLower(Graphics g) {
        int grColor = backgroundColor;

        for (int i = midHeight; i < height; i++, rowY++) {
            // lower part
            if (i >= gradientStart && i < gradientEnd) {
                grColor = gradientColors[i - gradientStart];
            }

            // States 1 and 2 draw plain rows even while highlighted. Only the other states get the
            // outlined rows.
            if (!highlighted || (state == 2 || state == 1)) {
                // for normal rectangle
                g.setColor(grColor);
                g.drawLine(left, rowY, left + width, rowY);

                continue;
            }

            g.setColor(highlightColor);
            g.drawLine(left, rowY, left + width, rowY);
            // color overlay should decrease by 2 pixels

            g.setColor(grColor);
            g.drawLine(left + 1, rowY, left + width - 1, rowY);
            // then restore for next row
        }

        // This steps back one row so the bottom separator overwrites the last drawn row instead of
        // the row below the cell.
        if (hasBottomLine) {
            rowY--;
            g.setColor(highlightColor);
            g.drawLine(left, rowY, left + width, rowY);
        }
    }

    private void paintUpper(Graphics g) {
        int grColor = color;
        int i = 0;

        // The separator replaces the first row of the upper half rather than adding a row.
        if (hasTopLine) {
            g.setColor(highlightColor);
            g.drawLine(left, rowY, left + width, rowY);

            // the separator takes the first row
            rowY++;
            i++;
        }

        for (; i < midHeight; i++, rowY++) {
            // initial row
            if (i >= gradientStart && i < gradientEnd) {
                grColor = gradientColors[i - gradientStart];
            }

            if (!highlighted || (state == 2 || state == 1)) {
                // for normal rectangle
                g.setColor(grColor);
                g.drawLine(left, rowY, left + width, rowY);


                continue;
            }

            g.setColor(highlightColor);
            g.drawLine(left, rowY, left + width, rowY);
            // color overlay should decrease by 2 pixels

            g.setColor(grColor);
            g.drawLine(left + 1, rowY, left + width - 1, rowY);
            // then restore for next row
        }
    }

    private void paintReversed(Graphics g) {
        int grColor = backgroundColor;

        for (int i = midHeight; i > 0; i--, rowY++) {
            // lower part
            if (i >= gradientStart && i < gradientEnd) {
                grColor = gradientColors[i - gradientStart];
            }
            
            if (i < edgeWidth + 1) {

                // Rounded rows are skipped only when edgeStyle is 0. Because i counts down, the
                // rows with i below edgeWidth + 1 are the last ones drawn, at the bottom.
                if (bordered && edgeStyle != 0) {
                    if (highlighted) {
                        g.setColor(highlightColor);
                        g.drawLine(left + (edgeWidth - i) - 1, rowY, left + width - (edgeWidth - i), rowY);
                        g.setColor(grColor);
                        g.drawLine(left + (edgeWidth - i) + 1, rowY, left + width - (edgeWidth - i) - 2, rowY);
                        // color overlay should decrease by 2 pixels
                        // then restore for next row
                    } else {
                        g.setColor(grColor);
                        g.drawLine(left + (edgeWidth - i), rowY, left + width - (edgeWidth - i), rowY);
                    }

                    continue;
                }
            }

            if (!highlighted || (state == 2 || state == 1)) {
                // for normal rectangle
                g.setColor(grColor);
                g.drawLine(left, rowY, left + width, rowY);

                continue;
            }

            g.setColor(highlightColor);
            g.drawLine(left - 1, rowY, left + width, rowY);
            // color overlay should decrease by 2 pixels

            g.setColor(grColor);
            g.drawLine(left + 1, rowY, left + width - 2, rowY);
            // then restore for next row
        }
    }

    /**
     * Allocates one entry per gradient row. A length of zero or one is handled in fillGradient
     * without dividing.
     */
    private static int[] createGradient(int color1, int color2, int length) {
        int[] pixels = new int[length];
        fillGradient(color1, color2, pixels);
        return pixels;
    }

    /**
     * Fills an array with consecutively interpolated values between <code>color1</code> and <code>color2</code>.
     *
     * @param color1 Start color.
     * @param color2 End color.
     * @param array  Array to fill.
     */
    private static void fillGradient(int color1, int color2, int[] array) {

        final int length = array.length;
        // An empty array has nothing to fill.
        if (length == 0) {
            return;
        }

        // A single entry gets the start color, which also keeps length - 1 from being zero in the
        // step division.
        if (length == 1) {
            array[0] = color1;
            return;
        }

        // The unsigned shift keeps alpha in 0..255 even when the top bit of the color is set.
        int alpha1_8 = (color1 >>> 24);
        int red1_8 = ((color1 >>> 16) & 0xff);
        int green1_8 = ((color1 >>> 8) & 0xff);
        int blue1_8 = (color1 & 0xff);

        int alpha2_8 = (color2 >>> 24);
        int red2_8 = ((color2 >>> 16) & 0xff);
        int green2_8 = ((color2 >>> 8) & 0xff);
        int blue2_8 = (color2 & 0xff);

        // Dividing by length - 1 makes the last entry land on color2, apart from truncation. For
        // example, red going from 0 to 255 over 4 entries gives a step of (255 << 8) / 3 = 21760,
        // which is 85.0 per row, so the entries hold 0, 85, 170 and 255.
        int alphaStep_8 = ((alpha2_8 - alpha1_8) << 8) / (length - 1);
        int redStep_8 = ((red2_8 - red1_8) << 8) / (length - 1);
        int greenStep_8 = ((green2_8 - green1_8) << 8) / (length - 1);
        int blueStep_8 = ((blue2_8 - blue1_8) << 8) / (length - 1);

        int alpha_8 = (alpha1_8 << 8);
        int red_8 = (red1_8 << 8);
        int green_8 = (green1_8 << 8);
        int blue_8 = (blue1_8 << 8);

        array[0] = color1;

        for (int i = 1; i < length; i++) {
            alpha_8 += alphaStep_8;
            red_8 += redStep_8;
            green_8 += greenStep_8;
            blue_8 += blueStep_8;

            // Each channel is shifted back out of 8.8 form and masked into its byte of the ARGB
            // word.
            array[i] = ((alpha_8 << 16) & 0xff000000) | // 0xaa000000
                    ((red_8 << 8) & 0xff0000) | // 0x00rr0000
                    (green_8 & 0xff00) | // 0x0000gg00
                    (blue_8 >>> 8); // 0x000000bb
        }
    }

    /**
     * Sets new colors.
     *
     * @param color           Color of the upper part.
     * @param backgroundColor Color of the lower part.
     */
    public final void setColors(int color, int backgroundColor) {
        this.color = color;
        // Clearing the cache forces paint to rebuild the gradient with the new colors.
        this.backgroundColor = backgroundColor;
        // rebuild the gradient on next paint
        gradientColors = null;
    }
}
