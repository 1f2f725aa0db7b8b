/*
 * ImageView that loads its bitmap by URL through the application's BitmapCache, keeping the token
 * of at most one pending request.
 */
package jp.drabelio.android.cl_smart.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.core.BitmapCache;

import jp.drabelio.android.cl_smart.CLApplication;

public class DownloadableImageView extends ImageView {
    private Object pendingRequest;

    public DownloadableImageView(Context context) {
        super(context);
    }

    public DownloadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clears the current image first, so the view stays empty if the load fails. Any earlier token
     * is handed back to the cache with release before the new load starts. Both callbacks clear
     * pendingRequest, and only onLoaded sets a bitmap.
     */
    public void setImageUrlString(String urlString) {
        setImageBitmap(null);
        BitmapCache cache = CLApplication.instance.getBitmapCache();
        if (pendingRequest != null) {
            cache.release(pendingRequest);
        }
        pendingRequest = cache.load(urlString, new BitmapCache.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap image) {
                pendingRequest = null;
                setImageBitmap(image);
            }

            @Override
            public void onFailed() {
                pendingRequest = null;
            }
        });
    }
}
