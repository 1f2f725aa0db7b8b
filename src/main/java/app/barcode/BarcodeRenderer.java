/*
 * Renders ITF, EAN-13 and Codabar text into bitmaps by encoding a single row of modules and
 * drawing each column down the full requested height. Each format has a synchronous method and an
 * async one that starts a new thread whose RenderTask renders the bitmap and posts a matching
 * Delivery to a main-looper Handler, so callbacks run on the main thread. Each async request that
 * starts a thread takes a number from one synchronized, increasing sequence, letting callers match
 * callbacks to requests. Only EAN-13 uses the static cache, which is shared across threads under a
 * lock on the map.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.ITFWriter;

import java.util.TreeMap;

public class BarcodeRenderer
{
   /**
    * putCached evicts one entry whenever a put pushes the size past this limit, so the cache never
    * holds more than five bitmaps.
    */
   private static final int MAX_CACHE_SIZE = 5;
   /**
    * A TreeMap keeps keys in string order, not access order, so eviction removes the lowest key,
    * and the remove-and-put in getCached does not change an entry's position.
    */
   private static final TreeMap<String, Bitmap> cache = new TreeMap<>();

   /**
    * Joins text, width and height with dots; for example "4901234567894", 300 and 80 give
    * "4901234567894.300.80".
    */
   private static String cacheKey(String text, int width, int height) {
                       return (new StringBuffer(text))
                                 .append('.')
                                 .append(width)
                                 .append('.')
                                 .append(height).toString();
   }

   /**
    * A sequence number is taken even when callback is null, but a thread is started only when a
    * callback exists to receive the result.
    */
   public static int renderItfAsync(String text, int width, int height, BitmapCallback callback)
   {
      int result = BarcodeRenderer.nextSequence();
      if (callback != null) {
         Handler handler = new Handler(Looper.getMainLooper());
         Thread t = new Thread(new ItfRenderTask(text, width, height, handler, callback, result));
         t.start();
      }
      return result;
   }

   /**
    * The writer is asked for a one-row matrix, and width is replaced by the matrix width, so the
    * bitmap may be narrower or wider than requested. Black lines are drawn for set modules on a
    * white fill. Any encoding or bitmap error is swallowed and the result is null.
    */
   public static Bitmap renderItf(String barcodeText, int width, int height)
                   {
      Bitmap bitmap = null;
      try {
         ITFWriter writer = new ITFWriter();
         BitMatrix matrix = writer.encode(barcodeText, BarcodeFormat.ITF, width, 1);
         width = matrix.getWidth();
         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
         Canvas canvas = new Canvas(bitmap);
         canvas.drawColor(Color.WHITE);
         Paint paint = new Paint();
         paint.setColor(Color.BLACK);
         for (int i = 0; i < width; i++) {
            if (matrix.get(i, 0)) {
               canvas.drawLine(i, 0, i, height, paint);
            }
         }
      } catch (Exception e) {
         // Do nothing
      }
      return bitmap;
   }

   /**
    * On a cache hit the callback runs at once on the calling thread with sequence -1, and -1 is
    * returned; on a miss a new sequence is returned and rendering happens on a new thread. Null
    * text always misses and renders to a null bitmap.
    */
   public static int renderEan13Async(String text, int width, int height, BitmapCallback callback)
   {
      Bitmap cached = BarcodeRenderer.getCached(text, width, height);
      if (cached != null) {
         if (callback != null) {
            callback.onRendered(cached, -1);
         }
      } else {
         int result = BarcodeRenderer.nextSequence();
         if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            Thread t = new Thread(new Ean13RenderTask(text, width, height, handler, callback, result));
            t.start();
         }
         return result;
      }
      return -1;
   }

   /**
    * Unlike the ITF and Codabar renderers, this method fills no background; it draws white lines
    * only over unset modules, so the bars are whatever the new bitmap's pixels start as.
    */
   public static Bitmap renderEan13(String barcodeText, int width, int height)
                   {
      Bitmap cached = BarcodeRenderer.getCached(barcodeText, width, height);
      if (cached != null) {
         return cached;
      }
      Bitmap bitmap = null;
      try {
         EAN13Writer writer = new EAN13Writer();
         BitMatrix matrix = writer.encode(barcodeText, BarcodeFormat.EAN_13, width, 1);
         width = matrix.getWidth();
         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
         Canvas canvas = new Canvas(bitmap);
         Paint paint = new Paint(0);
         paint.setColor(Color.WHITE);
         for (int i = 0; i < width; i++) {
            if (!matrix.get(i, 0)) {
               canvas.drawLine(i, 0, i, height, paint);
            }
         }
         // Stored only after a successful render, and under the encoded matrix width because width
         // was reassigned above, while lookups use the width the caller passed; a hit needs the
         // two to match.
         BarcodeRenderer.putCached(barcodeText, width, height, bitmap);
      } catch (Exception e) {
         // Do nothing
      }
      return bitmap;
   }

   /**
    * Same flow as renderItfAsync, with no caching: a number is always taken, and a thread runs
    * only when there is a callback.
    */
   public static int renderCodaBarAsync(String text, int width, int height, BitmapCallback callback)
   {
      int result = BarcodeRenderer.nextSequence();
      if (callback != null) {
         Handler handler = new Handler(Looper.getMainLooper());
         Thread t = new Thread(new CodaBarRenderTask(text, width, height, handler, callback, result));
         t.start();
      }
      return result;
   }

   /**
    * Mirrors renderItf with the Codabar writer: one-row matrix, width replaced by the matrix
    * width, black bars on white, and null on any exception.
    */
   public static Bitmap renderCodaBar(String barCode, int width, int height)
                   {
      Bitmap bitmap = null;
      try{
         CodaBarWriter writer = new CodaBarWriter();
         BitMatrix matrix = writer.encode(barCode, BarcodeFormat.CODABAR, width, 1);
         width = matrix.getWidth();
         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
         Canvas canvas = new Canvas(bitmap);
         canvas.drawColor(Color.WHITE);
         Paint paint = new Paint();
         paint.setColor(Color.BLACK);
         for (int i = 0; i < width; i++) {
                         if (matrix.get(i, 0)) {
                            canvas.drawLine(i, 0, i, height, paint);
                         }
         }
      } catch (Exception e) {
         // Do nothing
      }
      return bitmap;
   }

   /**
    * Null text returns null without touching the map. On a hit the entry is removed and put back
    * under the same key, all inside the lock.
    */
   private static Bitmap getCached(String text, int width, int height)
   {
      if (text == null) {
         return null;
      }
      String key = BarcodeRenderer.cacheKey(text, width, height);
      Bitmap result;
      synchronized (cache) {
         result = cache.get(key);
         if (result != null) {
            cache.remove(key);
            cache.put(key, result);
         }
      }
      return result;
   }

   private static int sequence;
   /**
    * Synchronized on the class, so concurrent callers always get distinct numbers; the first call
    * returns 1.
    */
   private static synchronized int nextSequence()
   {
      return ++sequence;
   }

   /**
    * After each put, if there are more than MAX_CACHE_SIZE entries, the entry with the lowest key
    * in string order is removed; for example, a sixth distinct key evicts one entry and leaves
    * five.
    */
   private static void putCached(String text, int width, int height, Bitmap bitmap)
   {
      String key = BarcodeRenderer.cacheKey(text, width, height);
      synchronized (cache) {
         cache.put(key, bitmap);
         if (cache.size() > MAX_CACHE_SIZE) {
            Object firstKey = cache.firstKey();
            cache.remove(firstKey);
         }
      }
   }

   /**
    * sequence is the number returned by the async call that started the work, or -1 for an EAN-13
    * cache hit delivered immediately.
    */
   public interface BitmapCallback
   {
      public void onRendered(Bitmap bitmap, int sequence);
   }
}
