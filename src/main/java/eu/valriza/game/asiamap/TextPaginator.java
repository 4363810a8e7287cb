/*
 * Lays text out into lines that fit a pixel width and a maximum height, then draws those lines on
 * a Canvas. layout stores each line as start and end indices into the text, in two fixed arrays of
 * MAX_LINES entries, and returns the total height. draw reads that stored state, so layout must
 * run first, and each layout call replaces the previous one. Lines break at newlines, then at the
 * last space or hyphen, and otherwise by dropping characters; when the text is cut off, draw ends
 * the last line with an ellipsis.
 */
package eu.valriza.game.asiamap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TextPaginator {
    private static int MAX_LINES = 256;
    private Paint paint = null;
    private Paint.FontMetricsInt fontMetrics = null;
    /**
     * lineStarts[i] is inclusive and lineEnds[i] is exclusive, both indices into text, for the
     * first lineCount lines.
     */
    private int[] lineStarts = new int[MAX_LINES];
    private int[] lineEnds = new int[MAX_LINES];
    private int lineCount = 0;
    private int totalHeight = 0;
    private Rect textBounds = new Rect();
    private String text = null;
    private boolean truncated = false;

    public TextPaginator(Paint paint) {
        fontMetrics = paint.getFontMetricsInt();
        this.paint = paint;
    }

    /**
     * Draws the layout from the last layout call, with y as the top of the first line. Draws
     * nothing if that layout had no height.
     */
    public void draw(Canvas canvas, int x, int y) {
        int startX, startY, textHeight;
        int i;
        String subText, line;

        if (totalHeight == 0) {
            return;
        }
        startX = x;
        // Subtracting the negative ascent moves from the top y to the first baseline; for ascent
        // -20 and y 100, the baseline is at 120.
        startY = y - fontMetrics.ascent;
        // distance between the baselines of two lines
        textHeight = fontMetrics.leading + fontMetrics.descent - fontMetrics.ascent;
        for (i = 0; i < lineCount; i++) {
            if (truncated && i == lineCount - 1) {
                // On a cut-off last line the final three characters give way to ..., so abcdefg
                // draws as abcd...; lines of three or fewer characters are drawn unchanged.
                if ((lineEnds[i] - lineStarts[i]) > 3) {
                    subText = text.substring(lineStarts[i], lineEnds[i] - 3);
                    line = subText + "...";
                } else {
                    subText = text.substring(lineStarts[i], lineEnds[i]);
                    line = subText;
                }
            } else {
                subText = text.substring(lineStarts[i], lineEnds[i]);
                line = subText;
            }
            canvas.drawText(line, startX, startY, paint);
            startY += textHeight;
        }
    }

    public int layout(String source, int width, int maxHeight) {
        int textHeight, horizontalLimit, length;
        int startOfLine, limitOfLine, previousLimitOfLine, lastCharIndex, tearOfLine, trimmedLimitOfLine;
        int lastSpaceIndex, lastHyphenIndex;
        boolean onTrailSpace;
        char ch;

        lineCount = 0;
        totalHeight = 0;
        text = source;
        truncated = false;

        paint.getTextBounds("i", 0, 1, textBounds);
        // Dividing by the width of i, a narrow glyph, gives a first upper guess of characters per
        // line, used only for the first line: width 300 with an i 5 pixels wide allows 60.
        horizontalLimit = width / textBounds.width();

        length = text.length();
        if (length > 0) {
            // Height of one line without leading; ascent is negative, so ascent -20 and descent 5
            // give 25.
            textHeight = fontMetrics.descent + (-fontMetrics.ascent);
            if (horizontalLimit > length) {
                horizontalLimit = length;
            }
            startOfLine = 0;
            limitOfLine = horizontalLimit;
            while (true) {
                // skip white space at the start of the line
                if (startOfLine < length) {
                    ch = text.charAt(startOfLine);
                    if (ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ') {
                        startOfLine++;
                        continue;
                    }
                }
                // shorten the line until it fits the width and holds no line break
                previousLimitOfLine = limitOfLine + 1;
                // The loop stops once limitOfLine fails to shrink, so a range that cannot be cut
                // further is kept even if it is wider than width. When no break point is found,
                // one character is dropped per pass.
                while (limitOfLine < previousLimitOfLine && limitOfLine > startOfLine) {
                    tearOfLine = text.indexOf("\n", startOfLine);
                    paint.getTextBounds(text, startOfLine, limitOfLine, textBounds);
                    if ((tearOfLine < startOfLine || tearOfLine >= limitOfLine) && textBounds.width() <= width) {
                        break;
                    }
                    lastCharIndex = limitOfLine - 1;
                    // Without a newline in range, the break goes at the last space, or at the last
                    // hyphen when that hyphen lies after the space or there is no usable space.
                    if (tearOfLine < startOfLine || tearOfLine > lastCharIndex) {
                        lastSpaceIndex = text.lastIndexOf(" ", lastCharIndex);
                        // a hyphen that already ends the range gives no shorter line
                        lastHyphenIndex = text.lastIndexOf("-", lastCharIndex - 1);
                        if (lastSpaceIndex > startOfLine
                                && (lastHyphenIndex < startOfLine || lastSpaceIndex > lastHyphenIndex)) {
                            tearOfLine = lastSpaceIndex;
                        } else if (lastHyphenIndex > startOfLine) {
                            tearOfLine = lastHyphenIndex;
                        }
                    }
                    // Example: if ab cd ef is too wide but ab cd fits, the last char is f and the
                    // last space is at 5. tearOfLine moves to 6, the range becomes ab cd with its
                    // space, the trim below stores ab cd, and the next line starts at ef.
                    if (tearOfLine >= startOfLine && tearOfLine <= lastCharIndex) {
                        ch = text.charAt(lastCharIndex);
                        if (ch != '\n' && ch != ' ') {
                            tearOfLine++;
                        }
                        previousLimitOfLine = limitOfLine;
                        limitOfLine = tearOfLine;
                        continue;
                    }
                    previousLimitOfLine = limitOfLine;
                    limitOfLine = lastCharIndex;
                }
                if (startOfLine >= limitOfLine) {
                    break;
                }
                onTrailSpace = false;
                // The final line of the text is not trimmed, since only limits before the end are
                // checked.
                if (limitOfLine < length) {
                    ch = text.charAt(limitOfLine - 1);
                    onTrailSpace = ch == '\n' || ch == ' ';
                }
                trimmedLimitOfLine = limitOfLine;
                if (onTrailSpace)
                    trimmedLimitOfLine = trimmedLimitOfLine - 1;

                // The line that would exceed maxHeight, or come after MAX_LINES lines, is not
                // stored, and the text counts as truncated.
                if ((totalHeight + (totalHeight > 0 ? fontMetrics.leading : 0) + textHeight) > maxHeight
                        || lineCount >= MAX_LINES) {
                    // break loop, text is truncated
                    truncated = true;
                    break;
                }
                lineStarts[lineCount] = startOfLine;
                lineEnds[lineCount] = trimmedLimitOfLine;
                lineCount++;
                if (lineCount > MAX_LINES) {
                    // break loop, text is truncated
                    truncated = true;
                    break;
                }
                // Leading goes only between lines: with ascent -20, descent 5 and leading 3 the
                // heights are 25, 53 and 81, so maxHeight 60 keeps two lines.
                if (totalHeight > 0) {
                    totalHeight += fontMetrics.leading;
                }
                totalHeight += textHeight;
                if (limitOfLine >= length) {
                    break;
                }
                // Each later line starts with the whole remainder as its candidate, which is then
                // shrunk to fit.
                startOfLine = limitOfLine;
                limitOfLine = length;
            }
        }
        return totalHeight;
    }
}
