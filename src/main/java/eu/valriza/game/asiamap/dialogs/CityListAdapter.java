/*
 * Binds a list of ImageListItem rows to views and fills each row's image in the background.
 * getView reuses a row's ViewHolder only when the titles match and sets the title and subtitle. It
 * then shows cached drawables, starts loadImage, or shows a placeholder while loading is paused.
 * loadImage decodes a small and a large bitmap on a one-thread executor, stores them on the item
 * and posts the item to an ImageLoadHandler. That handler sets the image only if the ImageView's
 * tag still equals the row index, and the items list is read on both threads.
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
import eu.valriza.game.asiamap.TMApplication;
import eu.valriza.game.asiamap.ViewIds;

import image.BitmapResult;
import image.ResourceBitmapDecoder;
import util.BitmapLoader;
import util.ImageUtils;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CityListAdapter extends BaseAdapter {
	    
	private Context context;
	private Activity activity;
	private ArrayList items;
	private int layoutResId;

	private LayoutInflater inflater;
	private TMApplication app;
	/**
	 * A single-thread executor, so queued image loads decode one at a time in submission order.
	 */
	private ThreadPoolExecutor loader;
	/**
	 * Set through setImagesPaused; while true, getView shows the placeholder instead of starting
	 * loads.
	 */
	private boolean imagesPaused;
	private Drawable placeholder;
	/**
	 * Pixel sizes read from dimension resources; the image sizes drive the small bitmap and the
	 * thumb sizes drive the large one, both divided by density before decoding.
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
		/**
		 * The item the row was built for; getView compares its title with the new item's to decide
		 * whether the row can be reused.
		 */
		private ImageListItem item = null;
		
		public ImageListItem getItem() {
			
			return item;
		}

		public ImageView getImageView() {
			
			return imageView;
		}

		public TextView getSubtitleView() {
			
			return subtitleView;
		}

		public TextView getTitleView() {
			
			return titleView;
		}

		private ViewHolder(ImageView imageView,
				TextView titleView,
				TextView subtitleView,
				ImageListItem item) {
			
			this.imageView = imageView;
			this.titleView = titleView;
			this.subtitleView = subtitleView;
			this.item = item;
		}
	}
	
	/* Constructor */
	public CityListAdapter(Context context,
			Activity activity,
			int layoutResId,
			ArrayList items) {
	    
	    this.imagesPaused = false;
		this.placeholder = null;
		this.imageWidth = 0;
	    this.imageHeight = 0;
	    this.thumbWidth = 0;
	    this.thumbHeight = 0;
	    this.context = context;
	    this.activity = activity;
	    this.items = items;
	    this.layoutResId = layoutResId;
	    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    this.app = (TMApplication) activity.getApplication();
	    
	    this.imageWidth = context.getResources().getDimensionPixelSize(DimenIds.listImageWidth);
		this.imageHeight = context.getResources().getDimensionPixelSize(DimenIds.listImageHeight);
	    this.thumbWidth = context.getResources().getDimensionPixelSize(DimenIds.listThumbWidth);
	    this.thumbHeight = context.getResources().getDimensionPixelSize(DimenIds.listThumbHeight);
	    
	    /* Create a new thread pool with one thread. */
	    this.loader = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	    /* The idle thread ends after a second; the next load starts a new one. */
	    this.loader.setKeepAliveTime(1, TimeUnit.SECONDS);
	    this.loader.allowCoreThreadTimeOut(true);
	    
	    this.placeholder = createPlaceholder();
	}

	/**
	 * Loads the placeholder resource at the list image size divided by density; for example, 96 px
	 * at density 2.0 requests a width of 48. Any failure, including OutOfMemoryError, returns
	 * null, and setImageDrawable(null) then clears the row image.
	 */
	private Drawable createPlaceholder() {
		
		Bitmap bmp = null;
	    Drawable drawable = null;
	    float width = 0;
	    DisplayMetrics metrics;
	    int w;
	    int h;
	    
	    try {
	    	
		    metrics = context.getResources().getDisplayMetrics();
			width = imageWidth;
			width = width / metrics.density;
			h = (int) (imageHeight / metrics.density);
			w = (int) width;
			BitmapResult bitmapFactoryResult = ImageUtils.loadResourceBitmap(context.getResources()
	    			, DrawableIds.listPlaceholder
	    			, 1
	    			, w
	    			, h
	    			, ""
	    			, true);
			bmp = bitmapFactoryResult.bitmap;
			drawable = new BitmapDrawable(context.getResources(), bmp);
	    } catch (OutOfMemoryError e) {
	    	
	    } catch (Exception e) {
	    	
	    }
		return drawable;
	}

	@Override
	public int getCount() {
	    
		/* 
		 * Returns number of rows to display in listview.
		 */
	    return items.size();
	}

	/**
	 * Returns null for every index; item data is reached through the items list instead.
	 */
	@Override
	public Object getItem(int index) {
		
		return null;
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int index) {
		
		return 0;
	}

	/**
	 * Inflates a new row when there is no recycled view or its holder was built for an item with a
	 * different title. A recycled row whose item has an equal title is reused even if it is
	 * another item, and its holder keeps the original item. The title, subtitle and image views
	 * all get the index as their tag, and ImageLoadHandler checks the image view's tag before
	 * drawing.
	 */
	@Override
	public View getView(final int index, View view, ViewGroup parent) {
	    
	    ViewHolder holder = null;
	    ImageView imageView;
	    TextView titleView;
	    TextView subtitleView;
	    
	    try {
	    	
		    if (view != null) {
		        
		        holder = (ViewHolder) view.getTag();
		    }
		    final ImageListItem item = (ImageListItem) items.get(index);
		    if (holder != null
		    		&& item.getTitle().equals(holder.getItem().getTitle())) {
		        
		        imageView = holder.getImageView();
		        titleView = holder.getTitleView();
		        subtitleView = holder.getSubtitleView();
		    } else {
		        
		        view = inflater.inflate(layoutResId, null);
		        imageView = (ImageView) view.findViewById(ViewIds.rowImage);
		        titleView = (TextView) view.findViewById(ViewIds.rowTitle);
		        subtitleView = (TextView) view.findViewById(ViewIds.rowSubtitle);
		        holder = new ViewHolder(imageView, titleView, subtitleView, item);
		        view.setTag(holder);
		    }

	    	if (item != null) {
	    		
	    		titleView.setText(item.getTitle());
		        titleView.setTag(index);
		        subtitleView.setText(item.getSubtitle());
		        subtitleView.setTag(index);
		        
	    		// A load starts when either drawable is missing, and until it finishes the image
	    		// view keeps whatever it last showed.
	    		if (item.getSmallDrawable() == null
	    				|| item.getLargeDrawable() == null) {
	    	    	
	    			try {
	    				
				        if (!imagesPaused) {
				        	
				            loadImage(index, imageView, item);
				        } else {
				        	
				            imageView.setImageDrawable(placeholder);
				        }
	    			} catch (Exception e) {
	    			}
	    	    } else {
	    	    	
			        // Both drawables exist in this branch, so the small one is shown.
			        if (item.getSmallDrawable() != null) {
			        	
			        	imageView.setImageDrawable(item.getSmallDrawable());
			        } else {
			        	
			        	if (item.getLargeDrawable() != null) {
			        		
			        		imageView.setImageDrawable(item.getLargeDrawable());
			        	} else {
			        		
			        		imageView.setImageDrawable(placeholder);
			        	}
			        }
	    	    }

	        	imageView.setTag(index);
	    	}
	    } catch (Exception e) {
	    	
	    	// Failures are printed, and the view is returned in whatever state it had reached.
	    	e.printStackTrace();
	    }
	    return view;
	}

	/**
	 * Queues one decode job for the item. The handler is created on the calling thread, so its
	 * messages are handled there, which is the UI thread when called from getView.
	 */
	public void loadImage(final int index
			, ImageView imageView
			, final ImageListItem item) {
		
	    /* Create handler to set the loaded image into ImageView. */
	    final ImageLoadHandler finalHandler = new ImageLoadHandler(index, imageView);
	    Runnable runnable =
	        new Runnable() {
	            
	            @Override
	            public void run() {
	                
	    	    	Bitmap smallBitmap = null;
	    	    	Bitmap largeBitmap = null;
	    	    	int w;
	    		    int h;
	    		    boolean isLowMemory = false;

	    		    try {
	    		    	
	    		        // Converts the pixel sizes by dividing by density and truncating:
	    		        // imageWidth 150 at density 1.5 gives a width of 100, and the same is done
	    		        // for the height and both thumb sizes.
	    		        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    		        int width = imageWidth;
	    		    	float d = metrics.density;
	    		    	float actualDensity = width / d;
	    		    	width = (int) actualDensity;
	    		    	float height = imageHeight;
	    		    	d = metrics.density;
	    		    	actualDensity = height / d;
	    		    	height = (int) actualDensity;
	    		    	d = metrics.density;
	    		    	actualDensity = thumbWidth / d;
	    		    	w = (int) actualDensity;
	    		    	d = metrics.density;
	    		    	actualDensity = thumbHeight / d;
	    		    	h = (int) actualDensity;
	    		    	// Memory is checked once before decoding, and this result decides whether
	    		    	// other items' large drawables are dropped afterwards.
	    		    	isLowMemory = ImageUtils.isLowMemory();
	    		    	ResourceBitmapDecoder decoder = null;
	    		    	
	    		    	// Kind 0 decodes from the resource id; any other kind tries the file at
	    		    	// the image path and falls back to the asset path when that yields null.
	    		    	if (item.getKind() == 0) {
	    		    	
	    			    	BitmapResult bitmapFactoryResult = ImageUtils.loadResourceBitmap(context.getResources()
	    			    			, item.getResourceId()
	    			    			, 1
	    			    			, width
	    			    			, (int) height
	    			    			, ""
	    			    			, true);
	    			    	if (bitmapFactoryResult != null) {
	    			    		
	    			    		smallBitmap = bitmapFactoryResult.bitmap;
	    			    	} else {
	    			    		
	    			    		smallBitmap = null;
	    			    	}
	    		    	} else {

	    		    		// decoder is created only in this branch, and the large-bitmap
	    		    		// fallback below sits under the same kind test, so decoder is non-null
	    		    		// there.
	    		    		decoder = new ResourceBitmapDecoder(context);
	    		    		smallBitmap = BitmapLoader.loadFileBitmap(app,
	    	    					item.getImagePath(),
	    	    					width,
	    	    					(int) height,
	    	    					true);
	    	    	    	if (smallBitmap == null) {

	    	    	    		smallBitmap = decoder.decodeAsset(item.getAssetPath(),
	    	    	    				null,
	    	    	    				null,
	    	    	    				width,
	    	    	    				(int) height);
	    	    	    	}
	    		    	}
	    	    	    // The large bitmap uses the thumb sizes w and h.
	    	    	    if (item.getKind() == 0) {
	    	    	    	
	    	    	    	BitmapResult bitmapFactoryResult = ImageUtils.loadResourceBitmap(context.getResources()
		    			    		, item.getResourceId()
		    			    		, 1
		    			    		, w
		    			    		, h
		    			    		, ""
		    			    		, true);
	    			    	if (bitmapFactoryResult != null) {
	    			    		
	    			    		largeBitmap = bitmapFactoryResult.bitmap;
	    			    	} else {
	    			    		
	    			    		largeBitmap = null;
	    			    	}
	    		    	} else {

	    		    		largeBitmap = BitmapLoader.loadFileBitmap(app,
	    	    					item.getImagePath(),
	    	    					w,
	    	    					h,
	    	    					true);
	    	    	    	if (largeBitmap == null) {

	    	    	    		largeBitmap = decoder.decodeAsset(item.getAssetPath(),
	    	    	    				null,
	    	    	    				null,
	    	    	    				w,
	    	    	    				h);
	    	    	    	}
	    		    	}

		    	    	// Clears the large drawables of other items in list order, stopping as
		    	    	// soon as memory is no longer low; the current item is skipped.
		    	    	if (isLowMemory) {
		    	    	
		    	    		for (int i = 0; i < items.size(); i++) {
		    	    		
	    	    		    	if (!ImageUtils.isLowMemory()) {
	    	    		    		
	    	    		    		break;
	    	    		    	}
		    	    			ImageListItem other = (ImageListItem) items.get(i);
		    	    			
		    	    			if (other == item) {
		    	    				
		    	    				continue;
		    	    			}
		    	    			if (other.getLargeDrawable() != null) {
		    	    				
		    	    				other.setLargeDrawable(null);
		    	    			}
		    	    		}
		    	    	}
					    // A null bitmap stores a null drawable, so that size stays missing and the
					    // row starts another load the next time getView binds it unpaused.
					    Drawable drawable = smallBitmap == null ? null : new BitmapDrawable(context.getResources(), smallBitmap);
					    item.setSmallDrawable(drawable);
					    Drawable largeDrawable = largeBitmap == null ? null : new BitmapDrawable(context.getResources(), largeBitmap);
					    item.setLargeDrawable(largeDrawable);
					} catch (OutOfMemoryError e) {
					
					} catch (Exception e) {
					
					}
	    	    	// The handler is notified whenever at least one bitmap was decoded, even if
	    	    	// storing the drawables threw.
	    	    	if (largeBitmap != null
	    	    			|| smallBitmap != null) {
	    	    		
	    	    		try {
		                
			                /* Send the item to the handler to set its image into the ImageView. */
			                Message msg = new Message();
			                msg.obj = item;
		        		    finalHandler.sendMessage(msg);
	    	    		} catch (Exception e) { }
	    	    	}
	            }
	        };
	    loader.execute(runnable);
	}
	
	/**
	 * Pauses or resumes new loads only; jobs already queued still run.
	 */
	public void setImagesPaused(boolean paused) {
	    
		this.imagesPaused = paused;
	}

	/* Sets an item's image into ImageView. */
	public static class ImageLoadHandler extends Handler {
	    
		private ImageView target;
	    private int position;
	    
	    /* Constructor */
	    public ImageLoadHandler(int position, ImageView target) {
	        
	    	this.position = position;
	        this.target = target;
	    }

	    /**
	     * Runs on the handler's thread. The row index captured at load time must match the image
	     * view's current tag, so a recycled view now showing another row keeps its image. The
	     * large drawable is preferred here, the reverse of getView's order.
	     */
	    @Override
	    public void handleMessage(Message msg) {
	        
	    	try {
		        int index = ((Integer) target.getTag()).intValue();
		        if (index != position) {
		            
		        	return;
		        }
		        ImageListItem item = (ImageListItem) msg.obj;
		        if (item != null) {
			        if (item.getLargeDrawable() != null) {
			        	
			        	target.setImageDrawable(item.getLargeDrawable());
			        } else {
			        	
			        	if (item.getSmallDrawable() != null) {
			        	
			        		target.setImageDrawable(item.getSmallDrawable());
			        	}
			        }
	        	}
	    	} catch (Exception e) {
	    		
	    	}
	    }
	}
}
