/*
 * Binds CityItem rows for a list. getView reuses rows through a ViewHolder tag, fills the texts at
 * once, and shows either the item's cached normal icon or a shared placeholder. For a row without
 * an icon, loadCityImage queues two decodes of the item's sort-index resource on a single
 * background thread, stores the results on the item and posts the item to an ImageLoadHandler.
 * That handler compares the row index kept in the image view's tag with its own index, so a view
 * reused for another row is not overwritten. Icons cached on the item make later binds of that row
 * immediate.
 */
package eu.valriza.game.asiamap.dialogs;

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

import eu.valriza.game.asiamap.DimenIds;
import eu.valriza.game.asiamap.DrawableIds;
import eu.valriza.game.asiamap.ViewIds;

import image.BitmapResult;
import util.ImageUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * List adapter of the CityItem rows of CityDialogs: title, subtitle and the icon whose drawable
 * resource id the item carries in its sort index, decoded off the UI thread.
 */
public class CityItemAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Raw list whose elements getView casts to CityItem; any other element throws there and is
	 * only printed.
	 */
	private ArrayList items;
	private int layoutResId;

	private LayoutInflater inflater;
	/**
	 * A single worker thread, so icon decodes run one at a time in the order the rows were bound.
	 */
	private ThreadPoolExecutor loader;
	/**
	 * While true, getView shows the placeholder but queues nothing; rows bound during the pause
	 * load only when getView runs for them again.
	 */
	private boolean loadingPaused;
	private Drawable placeholder;
	/**
	 * List-size pixels are used for the normal icon and the placeholder; the thumb sizes below are
	 * used for the selected icon.
	 */
	private int imageWidth;
	private int imageHeight;
	private int thumbWidth;
	private int thumbHeight;

	/* Holds child views for one row. */
	public class ViewHolder {
		
		private ImageView imageView = null;
		private TextView titleView = null;
		private TextView subtitleView = null;
		private CityItem cityItem = null;
		
		public ImageView getImageView() {
			
			return imageView;
		}

		public CityItem getCityItem() {
			
			return cityItem;
		}

		private ViewHolder(ImageView imageView,
				TextView titleView,
				TextView subtitleView,
				CityItem cityItem) {
			
			this.imageView = imageView;
			this.titleView = titleView;
			this.subtitleView = subtitleView;
			this.cityItem = cityItem;
		}
	}

	/* Constructor */
	public CityItemAdapter(Context context,
			Activity activity,
			int layoutResId,
			ArrayList items) {
		
		this.loadingPaused = false;
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.imageWidth = context.getResources().getDimensionPixelSize(DimenIds.listImageWidth);
		this.imageHeight = context.getResources().getDimensionPixelSize(DimenIds.listImageHeight);
		this.thumbWidth = context.getResources().getDimensionPixelSize(DimenIds.listThumbWidth);
		this.thumbHeight = context.getResources().getDimensionPixelSize(DimenIds.listThumbHeight);
		
		/* Create a new thread pool with one thread. */
		this.loader = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		
		// Decoded once, on the constructing thread, and shared by every row still waiting for its
		// icon; it is null when the resource does not decode.
		this.placeholder = decodeDrawable(DrawableIds.listPlaceholder, imageWidth, imageHeight);
	}

	/**
	 * Decodes a drawable resource at the given pixel size converted to density-independent units.
	 * Returns null when the id is 0 or decoding fails.
	 */
	private Drawable decodeDrawable(int resId, int widthPx, int heightPx) {
		
		Drawable drawable = null;
		try {
			
			if (resId == 0) {
				
				return null;
			}
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Pixels are turned back into density units before decoding, e.g. 96 px at density 2.0
			// gives 48; the cast drops any fraction.
			int w = (int) (widthPx / metrics.density);
			int h = (int) (heightPx / metrics.density);
			BitmapResult result = ImageUtils.decodeResource(context.getResources(), resId, 1, w, h, "", true);
			if (result != null && result.bitmap != null) {
				
				drawable = new BitmapDrawable(context.getResources(), result.bitmap);
			}
		} catch (OutOfMemoryError e) {
			
		} catch (Exception e) {
			
		}
		// Both an OutOfMemoryError and any exception leave drawable null, so callers only ever get
		// a drawable or null.
		return drawable;
	}

	@Override
	public int getCount() {
		
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		
		return index;
	}

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		try {
			
			final CityItem item = (CityItem) items.get(index);
			if (view != null) {
				
				// A recycled view whose tag is not a ViewHolder makes this cast throw; a null tag
				// falls through to inflating a new row.
				holder = (ViewHolder) view.getTag();
			}
			if (holder == null) {
				
				view = inflater.inflate(layoutResId, parent, false);
				holder = new ViewHolder((ImageView) view.findViewById(ViewIds.rowImage),
						(TextView) view.findViewById(ViewIds.rowTitle),
						(TextView) view.findViewById(ViewIds.rowSubtitle),
						item);
				view.setTag(holder);
			}
			// A reused holder still points at the item of its previous row, so it is repointed
			// before the texts are set.
			holder.cityItem = item;
			holder.titleView.setText(item.getTitle());
			holder.subtitleView.setText(item.getSubtitle());
			// The row index is stored in the image tag. ImageLoadHandler compares it later to drop
			// results for rows that have since been rebound.
			holder.imageView.setTag(index);
			// An item decoded once keeps its icon, so scrolling back to it needs no new load.
			if (item.getNormalIcon() != null) {
				
				holder.imageView.setImageDrawable(item.getNormalIcon());
			} else {
				
				holder.imageView.setImageDrawable(placeholder);
				if (!loadingPaused) {
					
					// An item whose two decodes both fail keeps a null normal icon and is queued
					// again on every later bind.
					loadCityImage(index, holder.imageView, item);
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Queues decoding of the normal (list size) and selected (thumb size) icons of the item on the
	 * loader thread, then posts the item to a handler bound to the calling thread.
	 */
	public void loadCityImage(final int index, ImageView imageView, final CityItem item) {
		
		// Index and view are captured now; by the time the message arrives the view may show
		// another row, which the handler checks.
		final Handler handler = new ImageLoadHandler(index, imageView);
		loader.execute(new Runnable() {
			
			@Override
			public void run() {
				
				// Both sizes come from the same resource id, the sort index; an id of 0 makes both
				// null without decoding.
				Drawable normalIcon = decodeDrawable(item.getSortIndex(), imageWidth, imageHeight);
				Drawable selectedIcon = decodeDrawable(item.getSortIndex(), thumbWidth, thumbHeight);
				// The icons are stored on the item from the worker thread, even when null, so a
				// later getView sees them without waiting for the message.
				item.setNormalIcon(normalIcon);
				item.setSelectedIcon(selectedIcon);
				// No message is sent when nothing decoded, so the row keeps the placeholder.
				if (normalIcon != null || selectedIcon != null) {
					
					Message msg = handler.obtainMessage();
					msg.obj = item;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Affects only later getView calls; loads already queued on the loader still run and post
	 * their results.
	 */
	public void setLoadingPaused(boolean paused) {
		
		this.loadingPaused = paused;
	}

	/* Sets an item's icon into ImageView. */
	public static class ImageLoadHandler extends Handler {
		
		/**
		 * The view and the index it was created for; the view's tag is read again when the message
		 * arrives.
		 */
		private ImageView target;
		private int position;
		
		public ImageLoadHandler(int position, ImageView target) {
			
			this.position = position;
			this.target = target;
		}

		@Override
		public void handleMessage(Message msg) {
			
			// Any failure here, such as a null or non-Integer tag, is swallowed and the view keeps
			// what it shows.
			try {
				// The view was rebound to another row after the load was queued, so the result is
				// discarded.
				if (((Integer) target.getTag()).intValue() != position) {
					
					return;
				}
				CityItem item = (CityItem) msg.obj;
				// Falls back to the thumb-size icon when only that one decoded.
				if (item.getNormalIcon() != null) {
					
					target.setImageDrawable(item.getNormalIcon());
				} else if (item.getSelectedIcon() != null) {
					
					target.setImageDrawable(item.getSelectedIcon());
				}
			} catch (Exception e) {
				
			}
		}
	}
}
