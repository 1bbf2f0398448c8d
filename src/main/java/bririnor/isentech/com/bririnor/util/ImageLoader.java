/*
 * Loads bitmaps from app resources and from URLs through one shared instance and one LRU cache.
 * Resource loads check the cache first, then call decodeSampled, which reads only the image
 * bounds, derives a sample size from the wanted width and height, and decodes scaled down. The
 * bitmap is then cached under its resource id. DownloadRunnable calls downloadBitmap and caches
 * the result under the URL, so both kinds of key share one size limit.
 */
package bririnor.isentech.com.bririnor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    BitmapCache cache = new LruBitmapCache();

    /**
     * The holder class is initialized on first use, which creates the instance lazily and only
     * once.
     */
    public static ImageLoader getInstance() {
        return InstanceHolder.instance;
    }
    private ImageLoader() {
    }

    public Bitmap decodeSampled(Context context, int resId, int w, int h) {
        Bitmap bitmap = null;
        if (resId != 0) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);


            // Each axis gets the ratio of source size to wanted size, and a zero target counts as
            // 1. For example, a 1000x800 image with w=200 and h=300 gives ws=5 and hs=2, so the
            // larger ratio, 5, is used.
            int hs = h == 0 ? 1 : options.outHeight / h;
            int ws = w == 0 ? 1 : options.outWidth / w;

            Log.v("ImageLoader", "ws = " + ws + " ; hs = " + hs);

            if (hs > ws) {
                options.inSampleSize = hs;
            } else {
                options.inSampleSize = ws;
            }

            // A source smaller than the target gives a ratio of 0, so the sample size falls back
            // to 1 and the image decodes at full size.
            options.inSampleSize = options.inSampleSize == 0 ? 1 : options.inSampleSize;

            Log.v("ImageLoader", "initImage inSampleSize = " + options.inSampleSize);

            options.inJustDecodeBounds = false;
            options.outHeight = options.outHeight / options.inSampleSize;
            options.outWidth = options.outWidth / options.inSampleSize;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
        return bitmap;
    }

    public Bitmap loadResourceBitmap(Context context, int resId, int w, int h) {
        Bitmap bitmap = null;
        if (resId != 0) {
            // On a miss the decoded bitmap is cached. An OutOfMemoryError is logged to the error
            // file, and null is returned.
            bitmap = cache.getBitmap(resId);
            if (bitmap == null) {
                try {
                    bitmap = decodeSampled(context, resId, w, h);
                    if (bitmap != null) {
                        cache.putBitmap(resId, bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Logger.error("ImageLoader", CommonUtils.getStackTrace(e));
                }
            }
        }
        return bitmap;
    }

    public Bitmap reloadResourceBitmap(Context context, int resId, int w, int h, boolean reload) {
        Bitmap bitmap = null;
        if (resId != 0) {
            // Any cached entry is dropped first, so this call always decodes again.
            bitmap = cache.getBitmap(resId);
            if (bitmap != null) {
                cache.removeBitmap(resId);
                bitmap = null;
            }
            if (bitmap == null) {
                try {
                    bitmap = decodeSampled(context, resId, w, h);
                    if (bitmap != null) {
                        cache.putBitmap(resId, bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Logger.error("ImageLoader", CommonUtils.getStackTrace(e));
                }
            }
        }
        return bitmap;
    }

    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL url1 = new URL(url);
            conn = (HttpURLConnection) url1.openConnection();
            // Any exception, such as a malformed URL or a stream that is not an image, yields
            // null. A connection that was opened is disconnected in finally.
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    private static class InstanceHolder {
        private static final ImageLoader instance = new ImageLoader();
    }

}
