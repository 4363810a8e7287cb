/*
 * Static helpers shared across the app. Number helpers write ints, longs and floats as Locale.US
 * text that the parse helpers read back. formatDate turns stored "yyyy-MM-dd" dates into display
 * text. Other helpers look up resources, adjust colours and decode resource bitmaps. The heap
 * check in isMemoryLow uses a budget that initialize narrows to the device's memory class, so
 * initialize should run first. The dialog, toast, keyboard and intent helpers all route starts and
 * errors through launch and log.
 */
package util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import image.BitmapResult;
import image.ResourceBitmapDecoder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for number text, resources, bitmaps, dialogs and intents. Numbers are written
 * without grouping and with a '.' decimal point, so every text here parses back unchanged.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    // heap budget used by isMemoryLow; initialize replaces it by the device's memory class
    private static long memoryLimit = Runtime.getRuntime().maxMemory();

    /**
     * Takes the heap budget of the device (its memory class) for the memory checks.
     */
    public static void initialize(Activity activity) {
        // getMemoryClass is in megabytes, so a class of 192 gives 192 * 1024 * 1024 = 201326592
        // bytes. Taking the minimum with maxMemory keeps the budget within what the runtime can
        // give. Any failure, such as a missing service, falls back to maxMemory alone.
        try {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            long limit = manager.getMemoryClass() * 1024L * 1024L;
            memoryLimit = Math.min(limit, Runtime.getRuntime().maxMemory());
        } catch (Exception e) {
            memoryLimit = Runtime.getRuntime().maxMemory();
        }
    }

    // ---------------------------------------------------------------- numbers

    /**
     * Whole number as plain digits, for example 1200 gives "1200" and -5 gives "-5".
     */
    public static String formatNumber(int value) {
        return Integer.toString(value);
    }

    /**
     * This and the following int formatters all return formatNumber's plain digits unchanged.
     */
    public static String formatCount(int value) {
        return formatNumber(value);
    }

    public static String formatBadge(int value) {
        return formatNumber(value);
    }

    public static String formatProgress(int value) {
        return formatNumber(value);
    }

    public static String toIdString(int value) {
        return formatNumber(value);
    }

    public static String toText(int value) {
        return formatNumber(value);
    }

    public static String formatAmount(int value) {
        return formatNumber(value);
    }

    /**
     * Long as plain digits.
     */
    public static String longToString(long value) {
        return Long.toString(value);
    }

    public static String formatNumber(long value) {
        return longToString(value);
    }

    /**
     * Two-digit id text, for example 7 gives "07" and 42 gives "42", as in region keys "L_07".
     */
    public static String formatId(long value) {
        // %02d pads to at least two digits: 7 gives "07", while 123 stays "123" because width is
        // only a minimum.
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Float with a '.' decimal point and no grouping (Float.toString), so toFloat reads it back.
     */
    public static String floatToString(float value) {
        return Float.toString(value);
    }

    /**
     * Float in a format pattern such as "%.1f", always with a '.' decimal point.
     */
    public static String formatFloat(float value, String format) {
        return String.format(Locale.US, format, value);
    }

    /**
     * Reads a float written with a '.' decimal point. Throws NumberFormatException on bad text.
     */
    public static float toFloat(String text) {
        return Float.parseFloat(text);
    }

    /**
     * Reads a whole number. Throws NumberFormatException on bad or empty text.
     */
    public static int parseInt(String text) {
        return Integer.parseInt(text);
    }

    public static int parseNumber(String text) {
        return parseInt(text);
    }

    /**
     * Tech type from a tech option id such as "3". An id that is not a number gives 0, no type.
     */
    public static int toTechType(String techId) {
        // Integer.parseInt throws NumberFormatException for null as well as for empty or
        // non-numeric text. So "3" gives 3, while "abc", "" and null all give 0.
        try {
            return parseInt(techId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- dates

    /**
     * Stored date ("yyyy-MM-dd") in the default locale's medium form. Text in another form is
     * returned as it is.
     */
    public static String formatDate(String date) {
        if (date == null) return "";
        try {
            // DateFormat.parse(String) reads from the start and may ignore trailing text. A string
            // that does not begin as yyyy-MM-dd throws ParseException and is returned unchanged.
            // In a US default locale "2024-03-15" comes out as "Mar 15, 2024".
            Date parsed = new SimpleDateFormat(DateFormats.DATE_PATTERN, Locale.US).parse(date);
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Time of day as "HH:mm:ss".
     */
    public static String formatTime(long time) {
        return DateFormats.formatTime(time);
    }

    // ---------------------------------------------------------------- resources and colours

    /**
     * Id of the drawable with this name, or 0 when there is none.
     */
    public static int getResourceId(Context context, String drawableName) {
        // Null and empty names are answered directly with 0. getIdentifier also returns 0 when no
        // drawable has the name, so callers only need to test for 0.
        if (drawableName == null || drawableName.equals("")) return 0;
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    public static int getDrawableId(Context context, String drawableName) {
        return getResourceId(context, drawableName);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Multiplies the red, green and blue parts by factor (clamped to 0..255) and keeps alpha, so
     * 0.8 darkens a colour by a fifth.
     */
    public static int adjustBrightness(int color, double factor) {
        // Math.round on a double returns a long, so the value is clamped before the cast to int.
        // For example, red 200 with factor 0.8 gives 160, and with factor 1.5 gives 300, which is
        // clamped to 255.
        int red = (int) Math.min(255, Math.max(0, Math.round(Color.red(color) * factor)));
        int green = (int) Math.min(255, Math.max(0, Math.round(Color.green(color) * factor)));
        int blue = (int) Math.min(255, Math.max(0, Math.round(Color.blue(color) * factor)));
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    // ---------------------------------------------------------------- bitmaps

    /**
     * Decodes a bitmap resource for the size width x height. The picture is first sampled down
     * to about that size; with scaleMode 1 it is then scaled to exactly width x height, otherwise
     * it keeps its proportions. filter smooths the scaling. tag names the picture in the log when
     * the decode fails. The result is never null; its bitmap is null on failure.
     */
    public static BitmapResult decodeResource(Resources resources, int resId, int scaleMode, int width, int height, String tag, boolean filter) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass returns no bitmap and only fills outWidth and outHeight. The
            // sample size for the real decode comes from ResourceBitmapDecoder.sampleSize, using
            // those bounds and the requested size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = ResourceBitmapDecoder.sampleSize(options.outWidth, options.outHeight, width, height);
            // This flag must be reset before the second decode, or that decode would again return
            // no bitmap.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(resources, resId, options);
            // Scaling happens only for scaleMode 1 with a positive target that differs from the
            // decoded size. A bitmap already at width x height is returned as decoded.
            if (bitmap != null && scaleMode == 1 && width > 0 && height > 0
                    && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);
            }
        } catch (OutOfMemoryError | Exception e) {
            bitmap = null;
        }
        // Every failure, including a null result from BitmapFactory without an exception, is
        // logged as an error with the caller's tag. The result is still wrapped, so callers always
        // receive a BitmapResult.
        if (bitmap == null) {
            log(TAG, "decodeResource failed " + tag + " id=" + resId, true);
        }
        return new BitmapResult(bitmap);
    }

    public static BitmapResult loadBitmap(Resources resources, int resId, int scaleMode, int width, int height, String tag, boolean filter) {
        return decodeResource(resources, resId, scaleMode, width, height, tag, filter);
    }

    public static BitmapResult loadResourceBitmap(Resources resources, int resId, int scaleMode, int width, int height, String tag, boolean filter) {
        return decodeResource(resources, resId, scaleMode, width, height, tag, filter);
    }

    /**
     * True when less than an eighth of the heap budget is left.
     */
    public static boolean isMemoryLow() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated heap minus its free part. With a 256 MB budget and 230 MB
        // used, 26 MB is left, which is below 256 / 8 = 32 MB, so memory counts as low.
        long used = runtime.totalMemory() - runtime.freeMemory();
        return memoryLimit - used < memoryLimit / 8;
    }

    public static boolean isLowMemory() {
        return isMemoryLow();
    }

    // ---------------------------------------------------------------- dialogs, toasts, keyboard

    /**
     * Message dialog with a title and an OK button.
     */
    public static void showDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showErrorDialog(Activity activity, String title, String message) {
        showDialog(activity, title, message);
    }

    public static void showMessage(Activity activity, String title, String message) {
        showDialog(activity, title, message);
    }

    public static void showAlert(Activity activity, String title, String message) {
        showDialog(activity, title, message);
    }

    /**
     * Toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static void showToast(Context context, int duration, String text) {
        // duration is passed straight to Toast.makeText, so other values are not mapped here.
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Offers the app's share text through the system chooser, titled with the given text.
     */
    public static void showText(Activity activity, String chooserTitle) {
        // The share intent from createIntent(activity, false) is wrapped in a system chooser.
        // Because launch receives an Activity, no new-task flag is added.
        launch(activity, Intent.createChooser(createIntent(activity, false), chooserTitle));
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused the decor view still supplies a window token, so the hide request
        // always has a window to name.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ---------------------------------------------------------------- intents

    /**
     * With market false: a text/plain ACTION_SEND with the app name and its store link, to share
     * the app. With market true: an ACTION_VIEW of the app's store page.
     */
    public static Intent createIntent(Context context, boolean market) {
        String packageName = context.getPackageName();
        Intent intent;
        // The market: scheme opens the store app's page for this package. The share branch instead
        // sends an https store link inside plain text.
        if (market) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        } else {
            String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, appName);
            intent.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + packageName);
        }
        return intent;
    }

    /**
     * Starts the intent; from a context that is not an activity it starts in a new task. An
     * intent no app can handle is only logged.
     */
    public static void launch(Context context, Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. The
        // flag is added to the caller's intent object itself.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(TAG, "launch: no activity for " + intent.getAction(), true);
        }
    }

    // ---------------------------------------------------------------- misc

    /**
     * Writes to the Android log, as an error when isError is set, else as debug.
     */
    public static void log(String tag, String message, boolean isError) {
        // Every error path in this class, including decode and launch failures, reports through
        // here with isError set.
        if (isError) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public static String getAndroidId(Context context) {
        // Returns the secure-settings ANDROID_ID value for this device as Settings gives it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
