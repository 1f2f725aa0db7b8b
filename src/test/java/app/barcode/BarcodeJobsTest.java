package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.dialog.BarcodeDialog;
import app.ui.base.BaseFragment;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;

/** Barcode bitmaps: ITF (receipts), EAN-13 (member card, locker) and Codabar (locker), drawn by BarcodeView. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeJobsTest extends AppTest {

    /** Number of dark-to-light changes along the middle row: one per bar. */
    static int bars(Bitmap bitmap) {
        int count = 0;
        boolean dark = false;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Reads the row at half height and treats a red value below 128 as dark.
            boolean now = Color.red(bitmap.getPixel(x, bitmap.getHeight() / 2)) < 128;
            // Because dark starts false, a bar that touches the left edge still counts once. A
            // bitmap of width zero gives 0.
            if (now && !dark) {
                count++;
            }
            dark = now;
        }
        return count;
    }

    /** The bitmap the view shows once it replaced the one before. */
    static Bitmap shown(BarcodeView view, Bitmap before) {
        // Compares by identity with the previous bitmap, so the wait ends only once a new Bitmap
        // object is set. With null it waits for the first one.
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
        // 14 digits make 7 pairs, so 2 + 35 + 2 = 39 bars.
        assertEquals(2 + 7 * 5 + 2, bars(itf));   // start, 5 bars for each pair of digits, stop

        view.setBarcodeString("4900001001012");
        Bitmap ean = shown(view, itf);
        // 2 * 12 + 6 = 30.
        assertEquals(30, bars(ean));         // 3 guards (2+2+2 bars) and 2 bars per digit for 12 digits

        view.setNW7BarcodeString("1000000001");
        Bitmap nw7 = shown(view, ean);
        // 10 digits plus start and stop make 12 characters, and 12 * 4 = 48.
        assertEquals(4 * 12, bars(nw7));     // 4 bars per character, start and stop included

        // The member card's barcode is drawn ahead on the caller's thread (HomeFragment); the view then
        // gets that same bitmap from the cache at once.
        Bitmap early = BarcodeRenderer.renderEan13("4900002001011", 700, 300);
        // An array, because the lambda can only capture an effectively final local.
        final Bitmap[] cached = new Bitmap[1];
        // With -1 the callback has already run before the call returns, so cached[0] can be read
        // on the next line.
        assertEquals(-1, BarcodeRenderer.renderEan13Async("4900002001011", 700, 300, (bitmap, sequence) -> cached[0] = bitmap));
        // Identity, not pixel equality: the async call must hand back the cached object itself.
        assertSame(early, cached[0]);
    }

    @Test
    public void checkDigitsDecideWhatIsDrawn() {
        // EAN-13: a wrong check digit draws nothing; twelve digits get their check digit added.
        assertNotNull(BarcodeRenderer.renderEan13("4900001001012", 300, 100));
        // Differs from the line above only in its last digit.
        assertNull(BarcodeRenderer.renderEan13("4900001001013", 300, 100));
        Bitmap twelve = BarcodeRenderer.renderEan13("490000100101", 300, 100);
        // sameAs compares pixels, since each call returns its own bitmap.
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

    @Test
    public void aReaderRecreatedWithSavedStateResumesAndPauses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(CLApplication.instance, MainActivity.class).putExtra("statusCode", -2)).setup();
        MainActivity main = controller.get();
        // Runs the posted work so the tabs exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragment prompt = main.getNavigator().getTabs()[0].getFragment();
        BarcodeReaderFragment reader = new BarcodeReaderFragment();
        // Applied before the push, so it is in place before the fragment's first lifecycle
        // callbacks.
        withSavedState(reader);
        prompt.pushFragment(reader);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(reader.getView().findViewById(R.id.barcodeView));
        assertSame(reader, main.getNavigator().getTabs()[0].getFragment());
        // Paused (the lock screen, say), the reader hands back to the prompt.
        controller.pause().resume();
        // Runs what the resume posted before checking which fragment is on top.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(prompt, main.getNavigator().getTabs()[0].getFragment());
    }

    @Test
    public void theReceiptBarcodeDialogComesBackWhenTheScreenIsRecreated() {
        login("tanaka0034", "aoba2024");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(CLApplication.instance, MainActivity.class).putExtra("statusCode", 0)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // As the receipt detail shows it.
        BarcodeDialog dialog = new BarcodeDialog(controller.get());
        dialog.setBarcode("20261210000113");
        dialog.showDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // A rotation: the system recreates the screen and the dialog from its saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreation the old dialog object belongs to the destroyed activity, so the
        // restored one is looked up in the new fragment manager. The loop keeps the last match.
        BarcodeDialog restored = null;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof BarcodeDialog) {
                restored = (BarcodeDialog) f;
            }
        }
        assertNotNull(restored);
        BarcodeView view = (BarcodeView) restored.getDialog().findViewById(R.id.barcodeView);
        assertEquals("20261210000113", view.getBarcodeString());
    }
}
