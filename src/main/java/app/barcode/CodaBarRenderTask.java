/*
 * Background job started by BarcodeRenderer.renderCodaBarAsync on its own thread. run renders the
 * Codabar bitmap on that thread, then posts a CodaBarDelivery to the stored Handler, which
 * renderCodaBarAsync creates on the main looper, so the callback runs on the main thread. All
 * inputs are fixed at construction, and a failed render is delivered as a null bitmap.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.os.Handler;

public class CodaBarRenderTask implements Runnable
{

   public CodaBarRenderTask(String text, int width, int height, Handler handler, BarcodeRenderer.BitmapCallback callback, int sequence)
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
      Bitmap bitmap = BarcodeRenderer.renderCodaBar(this.text, this.width, this.height);
      CodaBarDelivery delivery = new CodaBarDelivery(this, bitmap);
      handler.post(delivery);
   }

   public final String text;
   public final int width;
   public final int height;
   public final Handler handler;
   public final BarcodeRenderer.BitmapCallback callback;
   /**
    * Copied into the callback by CodaBarDelivery so the caller can tell which request finished.
    */
   public final int sequence;
}
