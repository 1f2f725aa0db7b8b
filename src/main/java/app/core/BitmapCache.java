/*
 * Keeps downloaded bitmaps in an in-memory LRU cache keyed by URL and hands them to callers
 * through BitmapCallback. load() answers a cache hit at once; otherwise it attaches the callback
 * to a pending ImageLoader or starts a new one, and returns a LoadTicket. The callback list for a
 * request is stored as that request's result object, and onLoaded() and onFailed() pass the
 * outcome to every callback in it. release() takes a ticket's callback back out of the list and
 * cancels the request once no callbacks remain. All of these methods are synchronized on the cache
 * instance.
 */
package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.request.ImageLoader;

import jp.drabelio.android.cl_smart.CLApplication;

public final class BitmapCache implements ImageLoader.ImageRequestListener {
    private static final int MAX_CACHE_SIZE = 1048576;

    private LruCache<String, Bitmap> memoryCache;
    private HashMap<String, ImageLoader> pendingRequests;

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
        void onFailed();
    }

    public static class LoadTicket {
        private ImageLoader request;
        private BitmapCallback callback;

        private LoadTicket(ImageLoader req, BitmapCallback back) {
            this.request = req;
            this.callback = back;
        }
    }

    public BitmapCache() {
        int memClass = ((ActivityManager)CLApplication.instance.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The memory class is in megabytes, so a 64 MB class gives a limit of 8. This LruCache
        // does not override sizeOf, so each bitmap counts as 1 and the cache holds 8 bitmaps.
        int size = memClass / 8;

        if (size > MAX_CACHE_SIZE) {
            size = MAX_CACHE_SIZE;
        }

        memoryCache = new LruCache<String, Bitmap>(size);
        pendingRequests = new HashMap<>();
    }

    @Override
    public synchronized void onLoaded(ImageLoader request, Bitmap result) {
        // This is the list that load() set as the request's result. The null check covers a
        // request whose result was never set.
        ArrayList<BitmapCallback> callbackList = (ArrayList<BitmapCallback>)request.getResult();

        if (callbackList != null) {
            for (BitmapCallback callback : callbackList) {
                callback.onLoaded(result);
            }
        }

        // The tag is the URL that load() set. Caching the bitmap under it lets later load() calls
        // for the same URL return at once.
        String url = (String)request.getTag();

        memoryCache.put(url, result);
        pendingRequests.remove(url);
    }

    @Override
    public synchronized void onFailed(ImageLoader request) {
        ArrayList<BitmapCallback> callbackList = (ArrayList<BitmapCallback>)request.getResult();

        if (callbackList != null) {
            for (BitmapCallback callback : callbackList) {
                callback.onFailed();
            }
        }
    }

    public synchronized void release(Object loadTicketObj) {
        // Pass only a non-null value returned by load(). load() returns null on a cache hit, and a
        // null here fails at the next line.
        LoadTicket loadTicket = (LoadTicket)loadTicketObj;
        ArrayList<BitmapCallback> callbackList = (ArrayList<BitmapCallback>)loadTicket.request.getResult();

        callbackList.remove(loadTicket.callback);

        // コールバックが１つもなくなった場合は、リクエストをキャンセル
        if (callbackList.size() == 0) {
            loadTicket.request.cancel();
        }
    }

    public synchronized Object load(String url, BitmapCallback callback) {
        Bitmap cachedBitmap = memoryCache.get(url);

        ImageLoader request = null;
        // On a cache miss, an existing request for the URL is reused; otherwise a new one is
        // created. The callback list and the URL tag are attached to the new request before
        // load(this) starts it.
        if (cachedBitmap == null) {
            request = pendingRequests.get(url);
            ArrayList<BitmapCallback> callbackList;

            if (request != null) {
                callbackList = (ArrayList<BitmapCallback>)request.getResult();
            } else {
                callbackList = new ArrayList<>();

                request = new ImageLoader(url);
                request.setResult(callbackList);
                request.setTag(url);
                request.load(this);
            }

            // A null callback is not registered, but the request still runs and its bitmap is
            // still cached.
            if (callback != null) {
                callbackList.add(callback);
            }
        }

        // On a hit the callback runs synchronously on the caller's thread. Null is returned
        // because there is nothing to release.
        if (cachedBitmap != null) {
            if (callback != null) {
                callback.onLoaded(cachedBitmap);
            }
            return null;
        } else {
            // 後でrelease()に渡すためのチケット
            return new LoadTicket(request, callback);
        }
    }
}
