package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;

/** Barcode bitmaps: ITF (receipts), EAN-13 (member card, locker) and Codabar (locker), drawn by BarcodeView. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeJobsTest extends AppTest {

    /** Number of dark-to-light changes along the middle row: one per bar. */
    static int bars(Bitmap bitmap) {
        int count = 0;
        boolean dark = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            boolean now = Color.red(bitmap.getPixel(x, bitmap.getHeight() / 2)) < 128;
            if (now && !dark) {
                count++;
            }
            dark = now;
        }
        return count;
    }

    /** The bitmap the view shows once it replaced the one before. */
    static Bitmap shown(BarcodeView view, Bitmap before) {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != before);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void theViewDrawsEachSymbologyInTheBackground() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeView view = new BarcodeView(activity);

        view.setITFBarcodeString("20261210000113");
        Bitmap itf = shown(view, null);
        assertEquals(BarcodeView.getBarcodeHeight(), itf.getHeight());
        assertEquals(2 + 7 * 5 + 2, bars(itf));   // start, 5 bars for each pair of digits, stop

        view.setBarcodeString("4900001001012");
        Bitmap ean = shown(view, itf);
        assertEquals(30, bars(ean));         // 3 guards (2+2+2 bars) and 2 bars per digit for 12 digits

        view.setNW7BarcodeString("1000000001");
        Bitmap nw7 = shown(view, ean);
        assertEquals(4 * 12, bars(nw7));     // 4 bars per character, start and stop included

        // The member card's barcode is drawn ahead on the caller's thread (HomeFragment); the view then
        // gets that same bitmap from the cache at once.
        Bitmap early = BarcodeRenderer.renderEan13("4900002001011", 700, 300);
        final Bitmap[] cached = new Bitmap[1];
        assertEquals(-1, BarcodeRenderer.renderEan13Async("4900002001011", 700, 300, (bitmap, sequence) -> cached[0] = bitmap));
        assertSame(early, cached[0]);
    }

    @Test
    public void checkDigitsDecideWhatIsDrawn() {
        // EAN-13: a wrong check digit draws nothing; twelve digits get their check digit added.
        assertNotNull(BarcodeRenderer.renderEan13("4900001001012", 300, 100));
        assertNull(BarcodeRenderer.renderEan13("4900001001013", 300, 100));
        Bitmap twelve = BarcodeRenderer.renderEan13("490000100101", 300, 100);
        assertTrue(twelve.sameAs(BarcodeRenderer.renderEan13("4900001001012", 300, 100)));
        // ITF encodes digit pairs: an odd count draws nothing.
        assertNull(BarcodeRenderer.renderItf("2026121000011", 300, 100));

        // On the view, nothing to show leaves the placeholder image.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeView view = new BarcodeView(activity);
        view.setBarcodeString(null);
        assertNotNull(view.getDrawable());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
