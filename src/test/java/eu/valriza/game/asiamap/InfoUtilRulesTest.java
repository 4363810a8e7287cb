/*
 * Checks rules of TrackPath, ImageUtils, ResourceBitmapDecoder and TextPaginator that need only an
 * application context. Each test builds these objects straight from the context field, so no
 * activity or fragment is started and the tests share no state beyond that context. The first test
 * swaps the JVM's default locale and restores it in a finally block, because the default is global
 * and any test run after it in the same process would otherwise see the Polish locale.
 */
package eu.valriza.game.asiamap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.track.Border;
import app.track.BorderPoint;
import app.track.TrackPath;
import image.ResourceBitmapDecoder;
import util.ImageUtils;

/**
 * Rules of util.ImageUtils and image.ResourceBitmapDecoder that the
 * map, the splash and the country editor rest on. Only a context is needed, not the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoUtilRulesTest {

    /**
     * The context that TrackPath and ResourceBitmapDecoder are built with; nothing else from the
     * app is used.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numberTextReadsBackUnderAnyLocaleAndBadIntegersThrow() {
        Locale saved = Locale.getDefault();
        // Polish writes 12.5 as 12,5, so the assertions in this block pass only if the code
        // formats and parses its numbers the same way whatever the default locale is.
        Locale.setDefault(new Locale("pl", "PL"));
        try {
            // TrackPath writes the last x or y back into "V" and "H" entries and reads them again
            TrackPath path = new TrackPath(context, "M10.5,20.25 V30.5 H40.75", "1.5,2", "");
            path.parse("", 0, 1);
            Border border = (Border) path.contours.get(0);
            // The expected points show the offset "1.5,2" added to every point: M gives 10.5+1.5,
            // 20.25+2 = 12.0,22.25; V keeps that x and sets y to 30.5+2 = 32.5; H keeps that y and
            // sets x to 40.75+1.5 = 42.25.
            assertEquals("12.0,22.25 12.0,32.5 42.25,32.5", points(border));
            assertEquals("12.5%", ImageUtils.formatFloat(12.5f, "%.1f") + "%");
        } finally {
            Locale.setDefault(saved);
        }
        // MapView falls back to automatic zoom levels when a stored level does not parse
        for (String bad : new String[] {"", "1.5", "x", " 2"}) {
            try {
                ImageUtils.parseInt(bad);
                // Reached only when parseInt accepted the string.
                fail("parsed '" + bad + "'");
            } catch (NumberFormatException expected) {
                // falls back
            }
        }
        // A leading minus is still accepted, so the rule is about format, not sign.
        assertEquals(-3, ImageUtils.parseInt("-3"));
    }

    @Test
    public void colourPathsKeepTheirSlotsAndDrawTheirBands() {
        ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(context);
        // tech type 2: two white bands, stacked; the picker sets slot 2 (index 1) to red
        String stacked = decoder.buildColorsPath(1, 2, new String[] {"#ffffffff", "#ffffffff"});
        // setSlotColor leaves its result in the decoder, so getPath must be read to get the path
        // with slot 1 set to red.
        decoder.setSlotColor(stacked, 1, Color.RED);
        stacked = decoder.getPath();
        // Slot 3 lies past the two colours, so the path must come back unchanged, neither grown
        // nor failing.
        decoder.setSlotColor(stacked, 3, Color.BLUE);
        assertEquals(stacked, decoder.getPath());
        decoder.setPath(stacked);
        assertEquals(1, decoder.getMode());
        assertEquals(2, decoder.getTechType());
        assertEquals(2, decoder.getColorCount());
        assertEquals(Color.WHITE, decoder.getColor(0));
        assertEquals(Color.RED, decoder.getColor(1));
        // Tech type 2 stacks the bands: in a 10 by 10 bitmap the first colour fills the top half
        // (y 2) and the second colour fills the bottom half (y 7).
        Bitmap bands = decoder.loadBitmap(stacked, null, null, 10, 10);
        assertEquals(Color.WHITE, bands.getPixel(5, 2));
        assertEquals(Color.RED, bands.getPixel(5, 7));

        // a checked picture keeps the colours of the path
        decoder.setPath(stacked);
        // The mode and tech type are taken from the held path, and both colours survive adding the
        // picture URI.
        String picked = decoder.buildPath(decoder.getMode(), decoder.getTechType(), "content://pictures/1");
        decoder.setPath(picked);
        assertEquals(2, decoder.getColorCount());
        assertEquals(Color.RED, decoder.getColor(1));

        // tech type 5: the bands side by side
        String sideBySide = decoder.buildColorsPath(1, 5, new String[] {"#ffffffff", "#ffffffff"});
        // This result is read back through getPath inside loadBitmap, so sideBySide itself still
        // holds the all-white path.
        decoder.setSlotColor(sideBySide, 0, Color.BLUE);
        bands = decoder.loadBitmap(decoder.getPath(), null, null, 10, 10);
        // Type 5 splits along x: x 2 falls in the left band, now blue, and x 7 falls in the right
        // band, still white.
        assertEquals(Color.BLUE, bands.getPixel(2, 5));
        assertEquals(Color.WHITE, bands.getPixel(7, 5));

        // tech type 8 switches to a bitmap path: the held picture stays until one is picked
        String bitmaps = decoder.buildPath(2, 8, "");
        assertNull(decoder.loadBitmap(bitmaps, null, null, 10, 10));
        assertSame(bands, decoder.loadBitmap(bitmaps, bands, null, 10, 10));
        assertEquals(2, decoder.getMode());
        assertEquals(8, decoder.getTechType());
    }

    @Test
    public void tutorialTextKeepsItsLinesOnRedrawFitsItsWidthAndStopsAtTheLineCap() {
        Paint paint = new Paint();
        paint.setTextSize(20);
        List<String> drawn = new ArrayList<>();
        // Records each drawText string instead of drawing, so the laid-out lines can be compared
        // as text.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint p) {
                drawn.add(text);
            }
        };
        // MapView redraws the panel from one layout: every draw shows the same lines
        TextPaginator pag = new TextPaginator(paint);
        // At width 1000 the whole string fits on one line; drawing twice must repeat it, so draw
        // leaves the layout as it is.
        pag.layout("one two three", 1000, 1000);
        pag.draw(canvas, 0, 0);
        pag.draw(canvas, 0, 0);
        assertEquals("[one two three, one two three]", drawn.toString());

        // a range that ends just after a hyphen and is still too wide is shortened further
        Rect bounds = new Rect();
        // The width of "abcde" at text size 20 is the limit, which forces "abcdefghij-k" onto
        // several lines.
        paint.getTextBounds("abcde", 0, 5, bounds);
        int width = bounds.width();
        drawn.clear();
        pag.layout("abcdefghij-k", width, 1000);
        pag.draw(canvas, 0, 0);
        for (String line : drawn) {
            paint.getTextBounds(line, 0, line.length(), bounds);
            assertTrue(line, bounds.width() <= width);
        }

        // text of more than 256 lines keeps 256, the last one cut off
        StringBuilder text = new StringBuilder();
        // 300 lines of "abcde" exceed the cap; only 256 lines are drawn, and the last one is
        // shortened to "ab...".
        for (int i = 0; i < 300; i++) text.append("abcde\n");
        drawn.clear();
        pag.layout(text.toString(), 1000, 100000);
        pag.draw(canvas, 0, 0);
        assertEquals(256, drawn.size());
        assertEquals("ab...", drawn.get(255));
    }

    /**
     * Joins each point's baseX and baseY as "x,y", separated by spaces in border order, so a whole
     * contour can be compared as one string.
     */
    private static String points(Border border) {
        StringBuilder text = new StringBuilder();
        for (BorderPoint point : border.points) {
            if (text.length() > 0) text.append(' ');
            text.append(point.baseX).append(',').append(point.baseY);
        }
        return text.toString();
    }
}
