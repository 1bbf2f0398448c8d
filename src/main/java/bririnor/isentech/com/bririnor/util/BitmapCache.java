/*
 * A cache contract for bitmaps stored, fetched and removed by integer id, plus one put by string
 * key.
 */
package bririnor.isentech.com.bririnor.util;

import android.graphics.Bitmap;

public interface BitmapCache {


	Bitmap getBitmap(int id);


	void putBitmap(int id, Bitmap bitmap);

	void putBitmapByKey(String key, Bitmap serviceImg);

	void removeBitmap(int id);

}
