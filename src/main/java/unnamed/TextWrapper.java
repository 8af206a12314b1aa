/*
 * Splits a string into lines that fit a pixel width in a given font, one line per call. Each
 * findBreak starts at the stored position pos, takes whole words while the measured line still
 * fits, breaks an oversized first word inside, and moves pos to where the next line starts,
 * returning it, or -1 once the text is used up. Lines must be taken in order because pos is the
 * only state.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrapper {
    private Font font;
    private int maxWidth = 0;
    private String text;
    private int pos = 0;

    public TextWrapper(Font font, String text, int maxWidth) {
        this.font = font;
        this.text = text;
        this.maxWidth = maxWidth;
    }

    public final int findBreak() {
        return findBreak(this.maxWidth);
    }

    public final int findBreak(int maxWidth) {
        int end = this.pos;
        int len = this.text.length();
        if (this.pos >= len) {
            return -1;
        } else {
            int lineStart = this.pos;

            while (true) {
                // Any char at or below space ends a word, so tabs and line breaks separate words
                // too.
                if (end < len && this.text.charAt(end) > ' ') {
                    ++end;
                    continue;
                }

                int lineWidth = this.font.substringWidth(this.text, lineStart, end - lineStart);
                if (this.pos == lineStart && lineWidth > maxWidth) {
                    // the first word alone is too wide, so it is broken inside
                    int breakPos = lineStart;
                    do {
                        ++breakPos;
                    } while (this.font.substringWidth(this.text, lineStart, breakPos - lineStart) < maxWidth && breakPos < len);

                    // Steps back to the last length that measured under maxWidth, keeping at
                    // least one character; the next line starts right there.
                    if (breakPos - lineStart > 1) {
                        --breakPos;
                    }
                    this.pos = breakPos;
                    return this.pos;
                }

                // pos advances only while the line still fits, so after an overflow it marks the
                // end of the last fitting word.
                if (lineWidth <= maxWidth) {
                    this.pos = end;
                }

                if (lineWidth > maxWidth || end >= len || this.text.charAt(end) == '\n' || this.text.charAt(end) == '\r') {
                    break;
                }

                ++end;
            }

            // pos sits on the separator after the last fitting word; stepping past it keeps that
            // separator off the next line.
            if (this.pos >= len) {
                return this.pos;
            } else {
                return ++this.pos;
            }
        }
    }
}
