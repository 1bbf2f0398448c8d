/*
 * Bitmap cache backed by an LruCache with string keys: resource ids are stored under their decimal
 * text, and URLs under the URL itself.
 */
package bririnor.isentech.com.bririnor.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class LruBitmapCache implements BitmapCache {

    private LruCache<String, Bitmap> bitmaps;

    public LruBitmapCache() {
        createCache(0);
    }

    private void createCache(int cacheSize) {
        // A non-positive size selects a tenth of the maximum heap. Because sizeOf returns bytes
        // per bitmap, the limit is in bytes: a 64 MB heap allows about 6.4 MB before the least
        // recently used bitmaps are evicted.
        cacheSize = cacheSize <= 0 ? (int) Runtime.getRuntime().maxMemory()/10 : cacheSize;
        bitmaps = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(int resId) {
        return bitmaps == null ? null : bitmaps.get(String.valueOf(resId));
    }

    @Override
    public void putBitmapByKey(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    @Override
    public void putBitmap(int resId, Bitmap bitmap) {
        bitmaps.put(String.valueOf(resId), bitmap);
    }

    @Override
    public void removeBitmap(int resId) {
        bitmaps.remove(String.valueOf(resId));
    }
}
