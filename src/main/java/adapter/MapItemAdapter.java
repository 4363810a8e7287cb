/*
 * Binds a list of City objects to cards inflated from a layout, loading each card's picture off
 * the UI thread. getView reuses a card's views through the CardHolder kept in its tag or inflates
 * a new card, then inserts an ad, fills a city card or hides the container, depending on the
 * city's type and position. For a city card without both cached drawables it shows a placeholder
 * and calls loadImage, which decodes large and small bitmaps on a one-thread executor, stores them
 * on the City and posts a message to an ImageHandler. The handler draws the result only if the
 * ImageView's tag still holds the requested position.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import model.City;

import eu.valriza.game.asiamap.DimenIds;
import eu.valriza.game.asiamap.DrawableIds;
import eu.valriza.game.asiamap.TMApplication;
import eu.valriza.game.asiamap.ViewIds;

import image.BitmapResult;
import image.ResourceBitmapDecoder;

import util.BitmapLoader;
import util.ImageUtils;
import util.LabelFormatter;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapItemAdapter extends BaseAdapter {

    private Context context;
    private ArrayList items;
    /**
     * Public switch read in getView: while it is false, city cards without cached drawables keep
     * the placeholder and no load is queued.
     */
    public boolean imageLoadEnabled = true;
    private int layoutId;
    private TMApplication app;
    private LayoutInflater inflater;
    private Drawable placeholder = null;
    /**
     * Pixel sizes read from dimension resources in the constructor; loadPlaceholder and loadImage
     * divide them by display density before decoding.
     */
    private int largeWidth = 0;
    private int largeHeight = 0;
    private int smallWidth = 0;
    private int smallHeight = 0;
    private ThreadPoolExecutor executor;

    public MapItemAdapter(Context context, Activity activity, int layoutId, ArrayList items) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getDimensionPixelSize returns whole pixels; a 96 px width at density 2.0, for example,
        // is later divided down to 48.
        this.largeWidth = this.context.getResources().getDimensionPixelSize(DimenIds.list_large_width);
        this.largeHeight = this.context.getResources().getDimensionPixelSize(DimenIds.list_large_height);
        this.smallWidth = this.context.getResources().getDimensionPixelSize(DimenIds.list_small_width);
        this.smallHeight = this.context.getResources().getDimensionPixelSize(DimenIds.list_small_height);

        // The application object supplies the ad consent helper used for ad cards and is handed to
        // BitmapLoader when images are loaded from a path.
        this.app = (TMApplication) activity.getApplication();
        // A single worker means queued image loads run one at a time, in the order getView submits
        // them.
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        // The idle worker ends after a second and the next load starts a new one, so an adapter
        // that is replaced leaves no thread behind.
        this.executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        this.executor.allowCoreThreadTimeOut(true);

        // Built only after the small sizes are read above, since loadPlaceholder uses them.
        placeholder = loadPlaceholder();
    }

    /**
     * Decodes the placeholder at the small card size; an OutOfMemoryError or any exception yields
     * null, and setting a null placeholder leaves the icon empty.
     */
    private Drawable loadPlaceholder() {
        Drawable holdDrawable = null;
        try {

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = (int) (smallWidth / metrics.density);
            int height = (int) (smallHeight / metrics.density);

            Bitmap holdBitmap = ImageUtils.decodeResource(context.getResources(), DrawableIds.list_placeholder, 1, width, height, "", true).bitmap;
            holdDrawable = new BitmapDrawable(context.getResources(), holdBitmap);
        } catch (OutOfMemoryError ime) {

        } catch (Exception ex) {

        }
        return holdDrawable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // v starts as the recycled view and is replaced only when a new card is inflated;
        // whichever it holds at the end is returned.
        View v = convertView;
        try {

            CardHolder holder = null;
            if (convertView != null) {
                // Only a CardHolder tag is taken, so a recycled view tagged with anything else is
                // treated as if none were given and a new card is inflated.
                if (convertView.getTag() instanceof CardHolder) {
                    holder = (CardHolder) convertView.getTag();
                }
            }

            City city = (City) items.get(position);

            LinearLayout container;
            ImageView icon;
            TextView infoView;
            TextView titleView;
            TextView subtitleView;
            TextView distanceView;

            // The old card is reused only when it was created for a different item
            if (holder != null && !city.getId().equals(holder.mapItem.getId())) {

                container = holder.container;
                icon = holder.icon;
                infoView = holder.infoView;
                titleView = holder.titleView;
                subtitleView = holder.subtitleView;
                distanceView = holder.distanceView;

            } else {
                v = inflater.inflate(layoutId, null);

                container = v.findViewById(ViewIds.item_container);
                icon = v.findViewById(ViewIds.item_icon);
                infoView = v.findViewById(ViewIds.item_info);
                titleView = v.findViewById(ViewIds.item_title);
                subtitleView = v.findViewById(ViewIds.item_subtitle);
                distanceView = v.findViewById(ViewIds.item_distance);

                // The holder keeps the City the card was built for; the reuse test above compares
                // its id on the next call with this card.
                v.setTag(new CardHolder(container, icon, infoView, titleView, subtitleView, distanceView, city));
            }

            // Index 5 holding a type 1 item gets an ad placed into its container; type 1 at any
            // other position and every type other than 0 or 1 fall to the last branch and are
            // hidden.
            if (position == 5 && city.getType() == 1) {
                app.getAdConsent().insertAd(container);
            } else if (city.getType() == 0) {

                // A recycled container may still hold an ad view tagged "ads_item", which took the
                // place of the card's row, and may be hidden. The row is put back in place of the
                // ad and the container shown before the city data is bound.
                View adMapItemView = container.findViewWithTag("ads_item");
                if (adMapItemView != null) {
                    container.removeView(adMapItemView);
                    container.addView((View) icon.getParent());
                }
                container.setVisibility(View.VISIBLE);

                // The container, text views and icon are tagged with the position being bound; the
                // icon's tag is the one ImageHandler checks.
                container.setTag(position);

                String title = LabelFormatter.buildTitle(city.getName(), city.getLocalName());
                titleView.setText(title);
                // A blank built title falls back to the city id, so the title line shows the id
                // instead of nothing.
                if (title.equals("")) {
                    titleView.setText(String.valueOf(city.getId()));
                }
                titleView.setTag(position);

                subtitleView.setText(city.getName());
                if (city.getName().equals("")) {
                    subtitleView.setText(String.valueOf(city.getId()));
                }
                subtitleView.setTag(position);

                // Both branches write the text, so an empty info also clears whatever a recycled
                // card showed there.
                if (!city.getInfo().equals("")) {
                    infoView.setText(city.getInfo());
                } else {
                    infoView.setText("");
                }
                infoView.setTag(position);

                // A distance of zero or below is shown as blank rather than formatted.
                if (city.getDistance() > 0) {
                    distanceView.setText(LabelFormatter.formatDistance(context, city.getDistance()));
                } else {
                    distanceView.setText("");
                }
                distanceView.setTag(position);

                // Cached drawables are used only when both sizes are present, and the small one is
                // shown; if either is missing, the placeholder goes up first and a fresh load of
                // both is queued.
                if (city.getLargeDrawable() != null && city.getSmallDrawable() != null) {
                    if (city.getSmallDrawable() != null) {
                        icon.setImageDrawable(city.getSmallDrawable());
                    } else if (city.getLargeDrawable() != null) {
                        icon.setImageDrawable(city.getLargeDrawable());
                    } else {
                        icon.setImageDrawable(placeholder);
                    }
                } else {
                    try {
                        icon.setImageDrawable(placeholder);
                        if (imageLoadEnabled) {
                            loadImage(position, icon, city);
                        } else {
                            icon.setImageDrawable(placeholder);
                        }
                    } catch (Exception exx) {

                    }
                }
                // The tag is set after loadImage queues its work, yet still before any result is
                // drawn, because the handler's message is processed on this same thread only after
                // getView returns.
                icon.setTag(position);

            } else {
                container.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            // A failure anywhere above is only printed; the caller still gets v, whether recycled,
            // new or partly filled.
            ex.printStackTrace();
        }

        return v;
    }

    /**
     * Views of one card plus the City it was inflated for, kept in the card's tag so a recycled
     * card need not look its views up again.
     */
    public class CardHolder {
        public LinearLayout container;
        public ImageView  icon;
        public TextView infoView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView distanceView;
        public City mapItem;

        private CardHolder(LinearLayout container, ImageView icon, TextView infoView, TextView titleView, TextView subtitleView, TextView distanceView, City mapItem) {
            this.container = container;
            this.icon = icon;
            this.infoView = infoView;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.distanceView = distanceView;
            this.mapItem = mapItem;
        }
    }

    /**
     * Queues a decode of both image sizes for one city on the single worker. The Handler is built
     * here, on the thread calling getView, so its handleMessage later runs on that thread's looper
     * and not on the worker.
     */
    public void loadImage(final int position, final ImageView imageView, final City mapItem) {

        final Handler handler = new MapItemAdapter.ImageHandler(position, imageView);
        Runnable runnable =
                new Runnable() {
                    public void run() {
                        Bitmap largeBitmap = null;
                        Bitmap smallBitmap = null;

                        try {

                            DisplayMetrics metrics = MapItemAdapter.this.context.getResources().getDisplayMetrics();
                            // The casts truncate: 150 px at density 2.0 gives 75, and 101 px at
                            // density 2.0 gives 50.
                            int largewidth = (int) (MapItemAdapter.this.largeWidth / metrics.density);
                            int largeheight = (int) (MapItemAdapter.this.largeHeight / metrics.density);
                            int smallwidth = (int) (MapItemAdapter.this.smallWidth / metrics.density);
                            int smallheight = (int) (MapItemAdapter.this.smallHeight / metrics.density);

                            // Memory state is sampled before decoding; the clean-up loop further
                            // down runs only when memory was low at this point.
                            boolean reloadImages = ImageUtils.isMemoryLow();
                            // Image source 0 means a bundled drawable resource
                            if (mapItem.getImageSource() == 0) {
                                // The same resource id is decoded twice, once per target size; a
                                // null result leaves that bitmap null.
                                BitmapResult largeResult = ImageUtils.decodeResource(context.getResources(), mapItem.getImageResId(), 1, largewidth, largeheight, "", true);
                                if (largeResult != null) {
                                    largeBitmap = largeResult.bitmap;
                                } else {
                                    largeBitmap = null;
                                }

                                BitmapResult smallResult = ImageUtils.decodeResource(context.getResources(), mapItem.getImageResId(), 1, smallwidth, smallheight, "", true);
                                if (smallResult != null) {
                                    smallBitmap = smallResult.bitmap;
                                } else {
                                    smallBitmap = null;
                                }
                            } else {
                                // For other sources the image path is tried first through
                                // BitmapLoader, and only a null result falls back to decoding the
                                // image by name.
                                ResourceBitmapDecoder mapItemResourceBitmapDecoder = new ResourceBitmapDecoder(context);
                                largeBitmap = BitmapLoader.loadBitmap(app, mapItem.getImagePath(), largewidth, largeheight, true);
                                if (largeBitmap == null) {
                                    largeBitmap = mapItemResourceBitmapDecoder.decode(mapItem.getImageName(), null, null, largewidth, largeheight);
                                }

                                smallBitmap = BitmapLoader.loadBitmap(app, mapItem.getImagePath(), smallwidth, smallheight, true);
                                if (smallBitmap == null) {
                                    smallBitmap = mapItemResourceBitmapDecoder.decode(mapItem.getImageName(), null, null, smallwidth, smallheight);
                                }
                            }

                            // Walks the list dropping other cities' small drawables and stops as
                            // soon as memory is no longer reported low; a city cleared this way
                            // gets the placeholder and a new load the next time its card is bound,
                            // because getView needs both drawables cached.
                            if (reloadImages) {
                                for (int i = 0; i < items.size(); i++) {
                                    if (!ImageUtils.isMemoryLow()) break;

                                    City other = (City) items.get(i);
                                    // Reference comparison skips the city being loaded, so its own
                                    // drawable is not cleared here.
                                    if (other != mapItem) {
                                        if (other.getSmallDrawable() != null) {
                                            other.setSmallDrawable(null);
                                        }
                                    }
                                }
                            }

                            Drawable largeDrawable = largeBitmap == null ? null : new BitmapDrawable(context.getResources(), largeBitmap);
                            // A bitmap that is null stores a null drawable, so the row loads it
                            // again. An OutOfMemoryError or exception skips storing them entirely.
                            mapItem.setLargeDrawable(largeDrawable);

                            Drawable smallDrawable = smallBitmap == null ? null : new BitmapDrawable(context.getResources(), smallBitmap);
                            mapItem.setSmallDrawable(smallDrawable);

                        } catch (OutOfMemoryError ime) {

                        } catch (Exception ex) {
                        }

                        try {
                            // A message is posted when at least one bitmap was decoded, even if an
                            // error skipped storing the drawables; the handler then shows
                            // whichever drawable the City holds, if any.
                            if (largeBitmap != null || smallBitmap != null) {
                                if(mapItem != null) {
                                    Message msg = new Message();
                                    msg.obj = mapItem;
                                    handler.sendMessage(msg);
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                };

        executor.execute(runnable);

    }

    /**
     * Static, so it keeps no reference to the adapter; it holds only the requested position and
     * the target ImageView.
     */
    public static class ImageHandler extends Handler {

        private int position;
        private ImageView target;

        public ImageHandler(int position, ImageView target) {
            this.position = position;
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // The tag is unboxed and compared with the requested position: if the view was
                // rebound meanwhile, say requested for 3 and now tagged 12, the result is dropped.
                // A null tag throws and is swallowed, which also drops it.
                if ((Integer) target.getTag() != this.position) {
                    return;
                }

                if (msg.obj != null) {
                    City mapItem = (City) msg.obj;
                    // The small drawable is preferred, as in getView; if neither is set, the view
                    // keeps the placeholder.
                    if (mapItem.getSmallDrawable() != null) {
                        target.setImageDrawable(mapItem.getSmallDrawable());
                    } else if (mapItem.getLargeDrawable() != null) {
                        target.setImageDrawable(mapItem.getLargeDrawable());
                    }
                }
            } catch (Exception ex) {

            }
        }
    }
}
