package bririnor.isentech.com.bririnor.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

class DownloadRunnable implements Runnable {

    ImageLoader loader;
    ImageView imageView;
    String url;

    @Override
    public void run() {
        final Bitmap bitmap = loader.downloadBitmap(url);
        if (bitmap != null) {
            // The tag check skips a view that was rebound to another URL while this download ran.
            // The view is only touched on its UI thread.
            if(imageView != null && imageView.getTag().equals(url)){
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
            // Cached even when the view was not updated.
            loader.cache.putBitmapByKey(url, bitmap);
        }
    }
}
