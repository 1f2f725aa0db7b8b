/*
 * Downloads one image with a GET from a fresh single-thread executor, decodes it with
 * BitmapFactory, then posts deliver to the main looper, which calls onLoaded with the bitmap or
 * onFailed. The outer loader holds the listener and the caller-held result and tag; the inner
 * ImageTask holds the url, the connection and the decoded bitmap. cancel clears the listener, so a
 * load already running finishes but reports nothing.
 */
package app.api.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    public interface ImageRequestListener {
        void onLoaded(ImageLoader image, Bitmap bitmap);
        void onFailed(ImageLoader image);
    }

    private ImageRequestListener listener;

    /**
     * Caller-held values; nothing in the loading path reads or writes them.
     */
    private Object result;
    private Object tag;
    private ImageTask task = new ImageTask();

    public ImageLoader(String url) {
        task.url = url;
    }

    public void cancel() {
        listener = null;
        if ((task.connection == null)) {
            task.setLoading(true);
        }
    }

    /**
     * Each call starts a new single-thread executor, shut down once its load is done, so calling
     * load twice fetches the image twice.
     */
    public void load(ImageRequestListener listener) {
        this.listener = listener;
        task.start();
    }

    public Object getResult() {
        return result;
    }

    public Object getTag() {
        return tag;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public class ImageTask {
        private String url;
        private Bitmap bitmap;
        private HttpURLConnection connection;

        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new LoadRunnable());
            executor.shutdown();
        }

        private class LoadRunnable implements Runnable {
            /**
             * The handler is created with the runnable, on the thread that calls start, but it is
             * bound to the main looper, so deliver runs on the UI thread.
             */
            public Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                onPrepare();

                load();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();
                    }
                });
            }
        }

        public void onPrepare() {
        }

        public String load() {
            URL imgUrl;
            try {
                imgUrl = new URL(url);
                connection = (HttpURLConnection)imgUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.connect();
                // Only an HTTP 200 is decoded. Other codes and IOExceptions leave bitmap unset,
                // and BitmapFactory returns null for data it cannot decode; each of these cases
                // ends in onFailed.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread; after cancel the listener is null, and no callback is made.
         */
        public void deliver() {
            if (listener != null) {
                if (bitmap != null) {
                    listener.onLoaded(ImageLoader.this, bitmap);
                } else {
                    listener.onFailed(ImageLoader.this);
                }
            }
        }

        public void setLoading(boolean isLoading) {

        }

    }
}
