/*
 * Runs on the Handler's thread and passes the Codabar bitmap, null if rendering failed, to the
 * task's callback with the task's sequence number.
 */
package app.barcode;

import android.graphics.Bitmap;

public class CodaBarDelivery implements Runnable
{

   public CodaBarDelivery(CodaBarRenderTask task, Bitmap bitmap)
   {
      this.task = task;
      this.bitmap = bitmap;
   }

   @Override
   public void run() {
      this.task.callback.onRendered(this.bitmap, this.task.sequence);
   }

   public final CodaBarRenderTask task;
   public final Bitmap bitmap;
}
