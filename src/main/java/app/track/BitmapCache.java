/*
 * Holds one shared LRU cache of CountingBitmapDrawable objects, keyed by string and bounded by the
 * bytes of their bitmaps; getInstance creates it on the first call. put marks an entry in use, and
 * each removal from the cache (by eviction, replacement or clear) marks it unused, which lets the
 * drawable recycle its bitmap once nothing else holds it.
 */
package app.track;

public class BitmapCache
{
    private static BitmapCache instance;
    private androidx.collection.LruCache cache;
 
    static public BitmapCache getInstance()
    {
        if( null == instance ) {
            instance = new BitmapCache();
            instance.createCache();
        }
        return instance;
    }
 
    private void createCache()
    {
        // This totals 6,291,456 bytes. Two 1000x1000 ARGB_8888 bitmaps of 4,000,000 bytes each
        // exceed it, so adding the second one evicts the least recently used entry.
        int maxSize = 6*1024*1024; // in bytes
 
        cache = new androidx.collection.LruCache( maxSize )
        {
            @Override
            protected void entryRemoved( boolean evicted, Object key, Object oldValue, Object newValue )
            {
                onEntryRemoved( evicted, (String) key, (CountingBitmapDrawable) oldValue, (CountingBitmapDrawable) newValue );
            }
 
            @Override
            protected int sizeOf( Object key, Object value )
            {
                return sizeOfEntry( (String) key, (CountingBitmapDrawable) value );
            }
 
            protected void onEntryRemoved( boolean evicted,String key, CountingBitmapDrawable oldValue, CountingBitmapDrawable newValue )
            {
                super.entryRemoved( evicted, key, oldValue, newValue );
                oldValue.setInUse(false);
            }
 
            protected int sizeOfEntry( String key, CountingBitmapDrawable value )
            {
                return value.getBitmap().getByteCount();
            }
        };
    }
 
    public void put( String key, CountingBitmapDrawable value )
    {
    	try {
        	// An existing key is left unchanged, and this get call also marks it as most recently
        	// used.
        	if( null == get( key ) ) {
            value.setInUse(true); //cache is using it.
            cache.put( key, value ); //this will call entryRemoved if previous exists.
        	}
    	} catch (Exception ex) {
    		}
    }
 
    public void clear()
    {
    	try {
            cache.evictAll();
    		} catch (Exception ex) {
    			}
    }
 
    public CountingBitmapDrawable get( String key )
    {
        return (CountingBitmapDrawable) cache.get( key );
    }
}
