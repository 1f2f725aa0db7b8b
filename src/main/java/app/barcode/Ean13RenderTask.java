/*
 * Background job started by BarcodeRenderer.renderEan13Async after a cache miss. run calls
 * renderEan13, which checks the shared cache again and stores a successful result, then posts an
 * Ean13Delivery to the main-looper Handler so the callback runs on the main thread. Inputs are
 * fixed at construction, and a failure arrives as a null bitmap.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.os.Handler;

public class Ean13RenderTask implements Runnable
{

   public Ean13RenderTask(String text, int width, int height, Handler handler, BarcodeRenderer.BitmapCallback callback, int sequence)
   {
      this.text = text;
      this.width = width;
      this.height = height;
      this.handler = handler;
      this.callback = callback;
      this.sequence = sequence;
   }

   @Override
   public void run()
   {
      Bitmap bitmap = BarcodeRenderer.renderEan13(this.text, this.width, this.height);
      Ean13Delivery delivery = new Ean13Delivery(this, bitmap);
      handler.post(delivery);
   }

   public final String text;
   public final int width;
   public final int height;
   public final Handler handler;
   public final BarcodeRenderer.BitmapCallback callback;
   /**
    * Always a positive number from nextSequence, because cache hits never create a task.
    */
   public final int sequence;
}
