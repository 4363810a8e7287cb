/*
 * A BitmapDrawable that counts its users through setInUse and recycles its bitmap when that count
 * drops to zero or below.
 */
package app.track;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

public class CountingBitmapDrawable extends BitmapDrawable {
private int refCount = 0;
private int cacheCount = 0;
private boolean cached;

public CountingBitmapDrawable(Resources res, Bitmap bitmap) {
	super(res, bitmap);
	}

/**
 * Recycling requires cached, which the first setInUse(true) sets, so a drawable never marked in
 * use is never recycled. For example, a drawable that is cached and then evicted goes from count 1
 * to 0, and its bitmap is recycled.
 */
private synchronized void recycleIfUnused() {
	try {
		// Recycle the bitmap once it is no longer referenced
		if ( (refCount <= 0) && (cacheCount <= 0) && (cached) && (hasBitmap()) ) {
			Log.d("CountingBitmapDrawable", "No longer being used or cached so recycling. " + this.toString() );
			getBitmap().recycle();
			}
	} catch (Exception ex) {
		}
	}

private synchronized boolean hasBitmap() {
	try {
		Bitmap bm = getBitmap();
	    return ((bm != null) && (!bm.isRecycled()));
    } catch (Exception ex) {
      return false;
      }
	}


public void setInUse(boolean used) {
	try {
		synchronized (this) {
			if (used) {
				refCount++;
				cached = true;
				} else {
				refCount--;
				}
			}
		recycleIfUnused();
    } catch (Exception ex) {
		}
	}
}
