/*
 * Shows a barcode bitmap in an ImageView. Each setter stores the string and its symbology flag,
 * records the current size, and asks BarcodeRenderer for an asynchronous render whose id becomes
 * the pending request. The callback puts a bitmap on screen only if its id still matches the
 * pending one or is negative, so a render that ends after a newer request or after a null reset is
 * not shown. The bar size is static and shared by every instance, and each changed layout pass
 * updates it, so one view's layout sets the size that the next render of any view uses.
 */
package jp.drabelio.android.cl_smart.barcode;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.barcode.BarcodeRenderer;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

@android.annotation.SuppressLint({"AppCompatCustomView"})
public class BarcodeView extends ImageView {
    private static final int defaultWidth = 700;
    private static final int defaultHeight = 300;
    // Static, so the last BarcodeView to change layout sets the render size for all of them. It
    // starts at 700 by 300 until a layout changes it.
    private static int barcodeWidth = defaultWidth;
    private static int barcodeHeight = defaultHeight;

    // Holds the id returned by the latest render call, or 0 after a null reset. Each render
    // callback compares its id against this field.
    private int pendingRequestId;
    // Holds the size used by the latest render. onLayout compares it with the new bounds to decide
    // whether an EAN-13 value needs a new render.
    private int lastWidth;
    private int lastHeight;
    private String barcodeString;
    // Set by setBarcodeString, cleared by the ITF and NW7 setters: only an EAN-13 value is
    // re-rendered on resize.
    private boolean ean13;

    public BarcodeView(Context context) {
        super(context);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static int getBarcodeWidth() {
        return barcodeWidth;
    }

    public static int getBarcodeHeight() {
        return barcodeHeight;
    }

    // The anonymous callbacks use this static accessor, so they read the pending id as it is when
    // the bitmap arrives, not as it was when the request was made.
    public static int getPendingRequestId(BarcodeView view) {
        return view.pendingRequestId;
    }

    public String getBarcodeString() {
        return barcodeString;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The view's own bounds become the shared render size. For example, left 20, right
            // 620, top 0 and bottom 240 give 600 by 240.
            barcodeWidth = right - left;
            barcodeHeight = bottom - top;
            if (barcodeString != null) {
                // Only 13-character strings set through setBarcodeString are re-rendered on
                // resize, as EAN-13; strings set through the ITF or NW7 setters keep their old
                // bitmap.
                if (ean13 && barcodeString.length() == 13
                        && (lastWidth != barcodeWidth || lastHeight != barcodeHeight)) {
                    // Renders the same string again at the new size and records the new request id
                    // as pending.
                    setBarcodeString(barcodeString);
                }

            }
        }
    }

    public void setBarcodeString(String barcode) {
        // Null shows the placeholder image and drops the value and the pending request, so
        // neither a render under way nor a resize puts the old barcode back.
        if (barcode == null) {
            setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.barcode_no_image));
            barcodeString = null;
            pendingRequestId = 0;
            return;
        }
        barcodeString = barcode;
        ean13 = true;
        // The size is captured before the request, so onLayout can later tell whether the bitmap
        // was made for the current bounds.
        this.lastWidth = barcodeWidth;
        this.lastHeight = barcodeHeight;
        this.pendingRequestId = BarcodeRenderer.renderEan13Async(
                barcodeString, this.lastWidth, this.lastHeight, new BarcodeRenderer.BitmapCallback() {
                    @Override
                    public void onRendered(android.graphics.Bitmap bitmap, int requestId) {
                        // Checks the field when the bitmap arrives. For example, if request 5 is
                        // followed by request 6, a late result for 5 is not shown because 6 is
                        // pending. A negative id bypasses the check.
                        if (requestId == BarcodeView.getPendingRequestId(BarcodeView.this) || requestId < 0) {
                            BarcodeView.this.setImageBitmap(bitmap);
                        }

                    }
                }
        );

    }

    public void setITFBarcodeString(String barcode) {
        if (barcode == null) {
            setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.barcode_no_image));
            barcodeString = null;
            pendingRequestId = 0;
            return;
        }
        barcodeString = barcode;
        // ITF values are not redrawn on resize, so their bitmap keeps the size in force when this
        // setter ran.
        ean13 = false;
        this.lastWidth = barcodeWidth;
        this.lastHeight = barcodeHeight;

        this.pendingRequestId = BarcodeRenderer.renderItfAsync(
                barcodeString, this.lastWidth, this.lastHeight, new BarcodeRenderer.BitmapCallback() {
                    @Override
                    public void onRendered(android.graphics.Bitmap bitmap, int requestId) {
                        if (requestId == BarcodeView.getPendingRequestId(BarcodeView.this) || requestId < 0) {
                            BarcodeView.this.setImageBitmap(bitmap);
                        }

                    }
                }
        );

    }

    public void setNW7BarcodeString(String barcode) {
        if (barcode == null) {
            setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.barcode_no_image));
            barcodeString = null;
            pendingRequestId = 0;
            return;
        }
        this.barcodeString = barcode;
        ean13 = false;
        this.lastWidth = barcodeWidth;
        this.lastHeight = barcodeHeight;

        // Goes through the Codabar render call and uses the same pending-id check as the other two
        // setters.
        this.pendingRequestId = BarcodeRenderer.renderCodaBarAsync(
                this.barcodeString, this.lastWidth, this.lastHeight, new BarcodeRenderer.BitmapCallback() {
                    @Override
                    public void onRendered(android.graphics.Bitmap bitmap, int requestId) {
                        if (requestId == BarcodeView.getPendingRequestId(BarcodeView.this) || requestId < 0) {
                            BarcodeView.this.setImageBitmap(bitmap);
                        }

                    }
                }
        );

    }
}
