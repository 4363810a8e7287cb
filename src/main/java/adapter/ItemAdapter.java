/*
 * Shows a list of Country records as rows with a flag and four text fields, and decodes the flags
 * on a single background thread so the UI thread never waits on images. getView fills the texts at
 * once and shows the country's cached thumbnail or a placeholder; a missing thumbnail queues
 * loadImage. loadImage decodes a large flag and a small thumbnail through decodeFlag, stores both
 * on the Country and messages an ImageHandler bound to the calling thread. The handler applies the
 * result only if the ImageView's Integer tag still equals the queued position, so a recycled row
 * never shows another country's flag. The Country objects are the cache that both threads share.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import model.Country;

import eu.valriza.game.asiamap.DimenIds;
import eu.valriza.game.asiamap.DrawableIds;
import eu.valriza.game.asiamap.TMApplication;
import eu.valriza.game.asiamap.ViewIds;

import image.BitmapResult;
import image.ResourceBitmapDecoder;

import util.BitmapLoader;
import util.ImageUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Binds Country rows (flag, name, label, city and capital) and loads their flags off the UI
 * thread, the twin of MapItemAdapter. A built-in country (kind 0) has a bundled flag drawable; a
 * user-made one has its image stored with the country.
 */
public class ItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference, not copied; getView casts every element to Country.
     */
    private ArrayList items;
    /**
     * Set while the list scrolls; rows bound meanwhile show the placeholder and load nothing.
     * The country list sets isScrolling, the city list scrolling.
     */
    public boolean isScrolling = false;
    public boolean scrolling = false;
    /**
     * Row layout to inflate; it must contain the five view ids that getView looks up.
     */
    private int layoutId;
    private TMApplication app;
    private LayoutInflater inflater;
    private Drawable placeholder = null;
    /**
     * Pixel sizes read from dimension resources: the large pair sizes the flag image, the small
     * pair the thumbnail and the placeholder.
     */
    private int largeWidth = 0;
    private int largeHeight = 0;
    private int smallWidth = 0;
    private int smallHeight = 0;
    /**
     * One thread only, so flag loads run one at a time in the order rows queue them.
     */
    private ThreadPoolExecutor executor;

    public ItemAdapter(Context context, Activity activity, int layoutId, ArrayList items) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.largeWidth = this.context.getResources().getDimensionPixelSize(DimenIds.list_large_width);
        this.largeHeight = this.context.getResources().getDimensionPixelSize(DimenIds.list_large_height);
        this.smallWidth = this.context.getResources().getDimensionPixelSize(DimenIds.list_small_width);
        this.smallHeight = this.context.getResources().getDimensionPixelSize(DimenIds.list_small_height);

        this.app = (TMApplication) activity.getApplication();
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

        // Decoded once at thumbnail size from the resource, since country is null; if that decode
        // fails it stays null and rows show no image until their flag arrives.
        this.placeholder = decodeFlag(null, DrawableIds.list_placeholder, smallWidth, smallHeight);
    }

    /**
     * Decodes the flag of a country, or the drawable resId when country is null, at the given
     * pixel size converted to density-independent units. Returns null when nothing decodes.
     */
    private Drawable decodeFlag(Country country, int resId, int widthPx, int heightPx) {
        Drawable drawable = null;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Example: a 96 px width on a density 2.0 screen asks for 48; the cast drops any
            // fraction.
            int width = (int) (widthPx / metrics.density);
            int height = (int) (heightPx / metrics.density);
            Bitmap bitmap = null;

            // Countries of kind 0 use a bundled drawable found by flag name; any other kind reads
            // its stored image by id.
            if (country != null && country.getKind() != 0) {
                bitmap = BitmapLoader.loadCountryImage(app, country.getId(), width, height, true);
                if (bitmap == null) {   // a colour flag has no stored bytes
                    bitmap = new ResourceBitmapDecoder(context).decodeBitmap(country.getImagePath(), null, null, width, height);
                }
            } else {
                // For a country the resId argument is ignored and replaced by the lookup; only the
                // null-country call, as for the placeholder, uses it.
                if (country != null) {
                    resId = ImageUtils.getDrawableId(context, country.getFlagName());
                }
                // 0 means no drawable was found, so nothing is decoded and null is returned.
                if (resId != 0) {
                    BitmapResult result = ImageUtils.decodeResource(context.getResources(), resId, 1, width, height, "", true);
                    if (result != null) {
                        bitmap = result.bitmap;
                    }
                }
            }

            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (OutOfMemoryError ime) {

        } catch (Exception ex) {

        }
        // Out-of-memory errors and exceptions during the decode are swallowed above, so a null
        // return is the only failure signal callers see.
        return drawable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int p) {
        return items.get(p);
    }

    @Override
    public long getItemId(int p) {
        return p;
    }

    @Override
    public View getView(int p, View c, ViewGroup g) {
        View v = c;
        try {
            ViewHolder holder = null;
            // A recycled view is reused only if its tag holds a ViewHolder; otherwise a fresh row
            // is inflated.
            if (c != null && c.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) c.getTag();
            }

            Country country = (Country) items.get(p);

            if (holder == null) {
                // attachToRoot is false because the list adds the returned row itself.
                v = inflater.inflate(layoutId, g, false);
                holder = new ViewHolder((ImageView) v.findViewById(ViewIds.item_icon),
                        (TextView) v.findViewById(ViewIds.item_title),
                        (TextView) v.findViewById(ViewIds.item_subtitle),
                        (TextView) v.findViewById(ViewIds.country_city),
                        (TextView) v.findViewById(ViewIds.country_capital));
                v.setTag(holder);
            }
            holder.country = country;

            holder.titleView.setText(country.getName());
            holder.labelView.setText(country.getLabel());
            holder.cityView.setText(country.getCityName());
            // The capital field shows the country's region name.
            holder.capitalView.setText(country.getRegionName());

            // The thumbnail is shown when loaded; otherwise the placeholder, and a load is queued
            // unless the list is scrolling.
            if (country.getThumbnail() != null) {
                holder.imageView.setImageDrawable(country.getThumbnail());
            } else {
                holder.imageView.setImageDrawable(placeholder);
                // Either flag set by the lists suppresses the load; the row keeps the placeholder
                // until it is bound again after scrolling stops.
                if (!isScrolling && !scrolling) {
                    loadImage(p, holder.imageView, country);
                }
            }
            // ImageHandler compares this Integer tag with the position it was created for.
            holder.imageView.setTag(p);

        } catch (Exception ex) {
            // A failure while binding is only printed, and the view is returned as far as it got;
            // if the item lookup or cast failed, that is the recycled view unchanged.
            ex.printStackTrace();
        }

        return v;
    }

    public class ViewHolder {
        public ImageView imageView;
        /** The same view as imageView. */
        public ImageView icon;
        public TextView titleView;
        public TextView labelView;
        public TextView cityView;
        public TextView capitalView;
        public Country country;

        private ViewHolder(ImageView imageView, TextView titleView, TextView labelView, TextView cityView, TextView capitalView) {
            this.imageView = imageView;
            this.icon = imageView;
            this.titleView = titleView;
            this.labelView = labelView;
            this.cityView = cityView;
            this.capitalView = capitalView;
        }
    }

    /**
     * Decodes the flag (large) and the thumbnail (small) of the country on the worker thread,
     * stores them on the country and posts it to a handler bound to the calling thread.
     */
    public void loadImage(final int p, final ImageView iv, final Country country) {

        // Created here, so the handler runs on the thread that calls loadImage, normally the UI
        // thread; that thread needs a Looper or the Handler constructor throws.
        final Handler handler = new ItemAdapter.ImageHandler(p, iv);
        executor.execute(new Runnable() {
            public void run() {
                // Both sizes are decoded from the source, one after the other, on the worker
                // thread.
                Drawable flag = decodeFlag(country, 0, largeWidth, largeHeight);
                Drawable thumbnail = decodeFlag(country, 0, smallWidth, smallHeight);
                // Written on the worker thread and read by getView and ImageHandler on the UI
                // thread; a null thumbnail is stored too, so the next bind of that row queues
                // another load unless the list is scrolling.
                country.setFlagImage(flag);
                country.setThumbnail(thumbnail);

                // A message is sent only if something decoded.
                if (flag != null || thumbnail != null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = country;
                    // When getView queued the load, the message is handled only after getView
                    // returns on the UI thread, so the Integer tag set there is already in place.
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Same as loadImage.
     */
    public void loadImages(int p, ImageView iv, Country country) {
        loadImage(p, iv, country);
    }

    /**
     * Delivers a decoded flag to its ImageView unless the view has since been rebound to another
     * position.
     */
    public static class ImageHandler extends Handler {

        /**
         * The position this load was queued for.
         */
        private int position;
        private ImageView target;

        public ImageHandler(int position, ImageView target) {
            this.position = position;
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A rebound row fails this test: queued for position 3 but since bound to 17, the
                // tag reads 17 and the result is dropped. The country keeps its drawables, so
                // position 3 shows them straight away on its next bind. A null tag throws on
                // unboxing, and the catch drops the message as well.
                if ((Integer) target.getTag() != this.position) {
                    return;
                }

                Country country = (Country) msg.obj;
                // The thumbnail is preferred because rows show thumbnails; the large flag is used
                // only when the thumbnail failed to decode.
                if (country.getThumbnail() != null) {
                    target.setImageDrawable(country.getThumbnail());
                } else if (country.getFlagImage() != null) {
                    target.setImageDrawable(country.getFlagImage());
                }
            } catch (Exception ex) {

            }
        }
    }
}
