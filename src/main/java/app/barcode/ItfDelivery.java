/*
 * Runs on the Handler's thread and passes the ITF bitmap, null on failure, to the task's callback
 * with its sequence number.
 */
package app.barcode;

import android.graphics.Bitmap;

public class ItfDelivery implements Runnable
{

   public ItfDelivery(ItfRenderTask task, Bitmap bitmap)
   {
      this.task = task;
      this.bitmap = bitmap;
   }

   @Override
   public void run()
   {
      this.task.callback.onRendered(this.bitmap, this.task.sequence);
   }

   public final ItfRenderTask task;
   public final Bitmap bitmap;
}
