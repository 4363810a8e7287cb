/*
 * Turns picture paths into bitmaps. setPath parses a path into mode, tech type, colours, uri and
 * source, and every builder and loader works on those fields. One instance therefore holds the
 * state of the path it handled last, and calls on it overwrite each other. loadBitmap either
 * paints colour bands or decodes with a two-pass, power-of-two sampled read; checkImage vets a
 * picked picture against the size limits first.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds, reads and draws the image path of a country picture.
 *
 * A picture path has the form "mode;techType;colours;uri":
 * - mode 1 (colour slots): the picture is drawn from 1 to 4 colours ("#aarrggbb", comma
 *   separated) as equal bands, side by side for tech types 5 to 7 and stacked otherwise;
 * - mode 2 (bitmaps), and any other mode: the picture is decoded from the uri.
 * For example "1;2;#ffffffff,#ffff0000;" is a white band over a red one, and
 * "2;8;;content://media/external/images/1" a picked picture. Any other text is a plain source:
 * an absolute file path, a uri ("content:", "file:", "android.resource:") or an asset name.
 */
public class ResourceBitmapDecoder {

    public static final int MODE_COLORS = 1;
    public static final int MODE_BITMAPS = 2;

    /** checkImage status: the picture can be used. */
    public static final int STATUS_OK = 0;
    /** checkImage status: the picture could not be read. */
    public static final int STATUS_READ_ERROR = -1;
    /** checkImage status: the picture could not be decoded. */
    public static final int STATUS_LOAD_ERROR = -2;
    /** checkImage status: the picture is larger than MAX_WIDTH x MAX_HEIGHT. */
    public static final int STATUS_SIZE_ERROR = -3;

    /** Largest picture accepted by checkImage, in pixels. */
    public static final int MAX_WIDTH = 800;
    public static final int MAX_HEIGHT = 500;

    private static final String SEPARATOR = ";";
    private static final String COLOR_SEPARATOR = ",";

    /**
     * Result of checkImage; status is one of the STATUS_ values.
     */
    public static class ImageCheck {
        public int status;

        public ImageCheck(int status) {
            this.status = status;
        }
    }

    private final Context context;
    private String path = "";
    private int mode = 0;
    private int techType = 0;
    private String[] colors = new String[0];
    private String uri = "";
    // what a picture that is not drawn from colours is decoded from: the uri of a picture
    // path, or the whole text of a plain source
    private String source = "";

    public ResourceBitmapDecoder(Context context) {
        this.context = context;
    }

    /**
     * Reads a picture path. Text that is not a picture path leaves mode and tech type 0 and no
     * colours.
     */
    public void setPath(String path) {
        this.path = path != null ? path : "";
        mode = 0;
        techType = 0;
        colors = new String[0];
        uri = "";
        source = this.path;
        // The limit of 4 keeps any ';' inside the uri and keeps a trailing empty uri:
        // "1;2;#ffffffff,#ffff0000;" gives four parts, the last one "". Text with fewer than three
        // separators, such as "flag.png", stays a plain source.
        String[] parts = this.path.split(SEPARATOR, 4);
        if (parts.length == 4) {
            try {
                // Both numbers are parsed before any field is set, so "x;2;;a" leaves the reset
                // values and the whole text as source.
                int pathMode = Integer.parseInt(parts[0]);
                int pathType = Integer.parseInt(parts[1]);
                mode = pathMode;
                techType = pathType;
                // An empty colour part gives no slots; split alone would return one empty slot.
                colors = parts[2].equals("") ? new String[0] : parts[2].split(COLOR_SEPARATOR);
                uri = parts[3];
                source = uri;
            } catch (NumberFormatException e) {
                // a plain source, not a picture path
            }
        }
    }

    public String getPath() {
        return path;
    }

    public int getMode() {
        return mode;
    }

    public int getTechType() {
        return techType;
    }

    public int getColorCount() {
        return colors.length;
    }

    /**
     * Colour of slot index, or white for a slot the path does not have.
     */
    public int getColor(int index) {
        // Malformed slot text makes Color.parseColor throw; inside loadBitmap that ends as a null
        // picture.
        if (index >= 0 && index < colors.length) return Color.parseColor(colors[index]);
        return Color.WHITE;
    }

    /**
     * Path of a colour picture; it has no uri.
     */
    public String buildColorsPath(int mode, int techType, String[] colors) {
        this.mode = mode;
        this.techType = techType;
        // The array is cloned, so later changes by the caller, or by setSlotColor, do not reach
        // the other copy.
        this.colors = colors != null ? colors.clone() : new String[0];
        this.uri = "";
        return composePath();
    }

    /**
     * Path with this mode, tech type and uri, keeping the colours of the path read last.
     */
    public String buildPath(int mode, int techType, String uri) {
        this.mode = mode;
        this.techType = techType;
        this.uri = uri != null ? uri : "";
        return composePath();
    }

    /**
     * Reads path and sets the colour of slot index (0..3); getPath gives the new path. An index
     * the path has no slot for leaves it unchanged.
     */
    public void setSlotColor(String path, int index, int color) {
        setPath(path);
        if (index >= 0 && index < colors.length) {
            // %08x prints the int as unsigned hex, so 0xFFFF0000, negative as an int, becomes
            // "#ffff0000", which Color.parseColor reads back.
            colors[index] = String.format("#%08x", color);
            composePath();
        }
    }

    private String composePath() {
        StringBuilder colorText = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) colorText.append(COLOR_SEPARATOR);
            colorText.append(colors[i]);
        }
        // Mode 1, tech type 2, slots white and red and no uri give "1;2;#ffffffff,#ffff0000;",
        // which setPath parses back to the same fields.
        path = mode + SEPARATOR + techType + SEPARATOR + colorText + SEPARATOR + uri;
        source = uri;
        return path;
    }

    /**
     * Picture of a path at about width x height, or null. A colour picture is drawn from its
     * colours. Otherwise the picked uri comes first, then current (the picture already held for
     * this path), then the path's own uri or source.
     */
    public Bitmap loadBitmap(String path, Bitmap current, Uri picked, int width, int height) {
        setPath(path);
        Bitmap bitmap = null;
        try {
            // Every mode other than MODE_COLORS, including 0 for a plain source, takes the decode
            // branch.
            if (mode == MODE_COLORS) {
                bitmap = drawColors(width, height);
            } else {
                if (picked != null) bitmap = decodeUri(picked, width, height);
                // current is returned as it is, without resizing to width x height.
                if (bitmap == null) bitmap = current;
                if (bitmap == null) bitmap = decodeSource(source, width, height);
            }
        } catch (OutOfMemoryError | Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * decode, decodeAsset and decodeBitmap all return exactly what loadBitmap returns.
     */
    public Bitmap decode(String path, Bitmap current, Uri picked, int width, int height) {
        return loadBitmap(path, current, picked, width, height);
    }

    public Bitmap decodeAsset(String path, Bitmap current, Uri picked, int width, int height) {
        return loadBitmap(path, current, picked, width, height);
    }

    public Bitmap decodeBitmap(String path, Bitmap current, Uri picked, int width, int height) {
        return loadBitmap(path, current, picked, width, height);
    }

    /**
     * Checks a picked picture: STATUS_READ_ERROR when it cannot be opened, STATUS_SIZE_ERROR
     * when it is larger than MAX_WIDTH x MAX_HEIGHT, STATUS_LOAD_ERROR when it does not decode
     * (also at width x height), else STATUS_OK.
     */
    public ImageCheck checkImage(Uri picked, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so an oversized picture is rejected without
        // allocating its pixels.
        options.inJustDecodeBounds = true;
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(picked);
            if (stream == null) return new ImageCheck(STATUS_READ_ERROR);
            BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception e) {
            return new ImageCheck(STATUS_READ_ERROR);
        } finally {
            close(stream);
        }
        // A stream that is not an image leaves the size at zero or below. The limits are
        // inclusive: 800 x 500 passes, 801 x 500 is a size error.
        if (options.outWidth <= 0 || options.outHeight <= 0) return new ImageCheck(STATUS_LOAD_ERROR);
        if (options.outWidth > MAX_WIDTH || options.outHeight > MAX_HEIGHT) return new ImageCheck(STATUS_SIZE_ERROR);
        Bitmap bitmap = null;
        try {
            bitmap = decodeUri(picked, width, height);
        } catch (OutOfMemoryError | Exception e) {
            bitmap = null;
        }
        if (bitmap == null) return new ImageCheck(STATUS_LOAD_ERROR);
        return new ImageCheck(STATUS_OK);
    }

    /**
     * PNG bytes of a bitmap, for storing it.
     */
    public byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Power-of-two sample size that keeps a picture of sourceWidth x sourceHeight at least
     * width x height; 1 when no size is asked for.
     */
    public static int sampleSize(int sourceWidth, int sourceHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) return sample;
        // Doubles while the halved picture still covers the request. For 2000 x 1200 asked at 400
        // x 300: 2 gives 1000 x 600, 4 gives 500 x 300, 8 would give 250 wide, so 4 is returned.
        while (sourceWidth / (sample * 2) >= width && sourceHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private Bitmap drawColors(int width, int height) {
        if (colors.length == 0) return null;
        // Sizes below 1 are raised to 1 because createBitmap needs positive dimensions.
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Tech types 5, 6 and 7 split the width; every other type splits the height.
        boolean sideBySide = techType >= 5 && techType <= 7;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(getColor(i));
            if (sideBySide) {
                // Band edges are computed in float so the remainder is spread: width 100 with 3
                // colours gives edges at 0, 33.3, 66.7 and 100.
                canvas.drawRect((float) w * i / colors.length, 0, (float) w * (i + 1) / colors.length, h, paint);
            } else {
                canvas.drawRect(0, (float) h * i / colors.length, w, (float) h * (i + 1) / colors.length, paint);
            }
        }
        return bitmap;
    }

    private Bitmap decodeSource(String source, int width, int height) throws IOException {
        if (source == null || source.equals("")) return null;
        // A leading slash means a file path, checked for existence first. Otherwise any colon
        // makes the text a uri, and the rest is opened as an asset, which throws when the asset is
        // missing.
        if (source.startsWith("/")) {
            File file = new File(source);
            if (!file.exists()) return null;
            // Two streams are opened because the size pass uses up the first one.
            return decodeStreams(new FileInputStream(file), new FileInputStream(file), width, height);
        }
        if (source.contains(":")) return decodeUri(Uri.parse(source), width, height);
        return decodeStreams(context.getAssets().open(source), context.getAssets().open(source), width, height);
    }

    private Bitmap decodeUri(Uri source, int width, int height) throws IOException {
        InputStream first = context.getContentResolver().openInputStream(source);
        InputStream second = context.getContentResolver().openInputStream(source);
        return decodeStreams(first, second, width, height);
    }

    /**
     * Reads the size from the first stream and decodes the second, sampled down to about
     * width x height. Both streams are closed.
     */
    private Bitmap decodeStreams(InputStream first, InputStream second, int width, int height) {
        try {
            if (first == null || second == null) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(first, null, options);
            // The sample size is chosen from the real size before the second, full decode.
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeStream(second, null, options);
        } finally {
            close(first);
            close(second);
        }
    }

    private static void close(InputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
