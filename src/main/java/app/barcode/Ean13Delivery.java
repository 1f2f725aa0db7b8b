/*
 * Runs on the Handler's thread and passes the EAN-13 bitmap, null on failure, to the task's
 * callback with its sequence number.
 */
package app.barcode;

import android.graphics.Bitmap;

public class Ean13Delivery implements Runnable
{

   public Ean13Delivery(Ean13RenderTask task, Bitmap bitmap)
   {
      this.task = task;
      this.bitmap = bitmap;
   }

   @Override
   public void run() {
      this.task.callback.onRendered(this.bitmap, this.task.sequence);
   }

   public final Ean13RenderTask task;
   public final Bitmap bitmap;
}
