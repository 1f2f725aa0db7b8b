/*
 * Robolectric tests of the app shell: start-up through the splash, the main screen's error and
 * confirm dialogs, the modal screen, the custom buttons' pressed look, the barcode view and the
 * agreement screen. Helpers drive the flow: relaunch follows the splash's next intent into a
 * MainActivity, dialog polls the fragment manager for a showing ConfirmDialog, and touch,
 * barcodeButton and normalFilter set up the button checks. Requests go to a global base URL in
 * ApiEndpoints. Several tests point it at a closed local port, so the field below keeps the value
 * and the @After method puts it back for every later test.
 */
package jp.drabelio.android.cl_smart;

import static jp.drabelio.android.cl_smart.AppStartTest.launch;
import static jp.drabelio.android.cl_smart.AppStartTest.next;
import static jp.drabelio.android.cl_smart.AppStartTest.tap;
import static jp.drabelio.android.cl_smart.AppStartTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.api.Account;
import app.api.request.ApiEndpoints;
import app.api.request.VersionRequest;
import app.dialog.ConfirmDialog;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;
import jp.drabelio.android.cl_smart.base.CustomButton;
import jp.drabelio.android.cl_smart.base.CustomButtonConstraintLayout;
import jp.drabelio.android.cl_smart.menu.UseAgreementActivity;
import stubs.StubServer;

/** The app's shell: start-up on a later run, the main screen's dialogs, the modal screen, saved data. */
public class ShellJobsTest extends AppTest {
    /**
     * Read once when JUnit builds the instance for each test method, before the test body changes
     * the base URL.
     */
    private final String url = ApiEndpoints.baseUrl;

    /**
     * Runs after every test, even a failing one, so an unreachable base URL set by one test never
     * leaks into the next.
     */
    @After
    public void restoreServer() {
        ApiEndpoints.setBaseUrl(url);
    }

    /** Starts the app from its icon and follows the splash to the main screen, as a later run does. */
    private static MainActivity relaunch(int expectedStatus) {
        // The splash is started as from the launcher; its outgoing intent is the one MainActivity
        // would receive.
        ActivityController<SplashActivity> splash = launch();
        Intent intent = next(splash.get());
        // getIntExtra falls back to 0, so an intent without the extra also passes when 0 is
        // expected.
        assertEquals(expectedStatus, intent.getIntExtra("statusCode", 0));
        // setup() runs create, start, resume and visible, so the main screen is fully up before
        // the caller looks at it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets work posted during start-up run before the caller checks fragments or badges.
        AppStartTest.idle();
        return main;
    }

    /** The ConfirmDialog the screen shows. */
    private static AlertDialog dialog(MainActivity main) {
        // A one-slot array because the lambda cannot assign a local variable; it carries the found
        // dialog out of the polling loop.
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> {
            // If more than one ConfirmDialog is showing, the last in the fragment manager's list
            // wins.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof ConfirmDialog && ((ConfirmDialog) f).getDialog() != null && ((ConfirmDialog) f).getDialog().isShowing()) {
                    shown[0] = (AlertDialog) ((ConfirmDialog) f).getDialog();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static String text(Dialog dialog, int id) {
        // Throws a NullPointerException if the dialog has no view with that id, which fails the
        // test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLaterRunLogsInByItselfAndOpensHomeWithAllTabs() {
        login("tanaka0034", "aoba2024");
        MainActivity main = relaunch(0);
        assertEquals("HomeFragment", top(main));
        // The unread marks of the member's push tickets (seed: 4 receipts, 2 notices, 2 coupons, 1 questionnaire).
        int[] items = {R.id.tabItemHistoryLayout, R.id.tabItemNotificationLayout, R.id.tabItemCouponLayout, R.id.tabItemQuestionLayout};
        String[] counts = {"4", "2", "2", "1"};
        for (int i = 0; i < items.length; i++) {
            ViewGroup item = main.findViewById(items[i]);
            // The badge is taken to be the tab item's last child; the wait covers counts that
            // appear only after the data arrives.
            View badge = item.getChildAt(item.getChildCount() - 1);
            waitFor(() -> badge.getVisibility() == View.VISIBLE);
            assertEquals(counts[i], ((TextView) badge).getText().toString());
        }
        tap(main.findViewById(R.id.tabItemNotificationLayout));
        assertEquals("NoticeListFragment", top(main));
    }

    @Test
    public void aWrongStoredPasswordShowsTheAuthErrorOnTheAccountPrompt() {
        login("tanaka0034", "aoba2024");
        CLApplication.instance.getSettingsStore().saveCredentials("tanaka0034", "wrong2024");
        // The user leaves the splash before its second is up, and comes back: it hands over then.
        ActivityController<SplashActivity> splash = launch().windowFocusChanged(false).pause().stop();
        long left = System.currentTimeMillis();
        // Busy-waits on the real clock for over two seconds, well past the splash's one-second
        // wait.
        waitFor(() -> System.currentTimeMillis() > left + 2000);
        splash.restart().start().resume();
        Intent intent = next(splash.get());
        // Status 3 is what the splash hands over once the stored wrong password fails to log in.
        assertEquals(3, intent.getIntExtra("statusCode", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("AccountPromptFragment", top(main));
        AlertDialog dialog = dialog(main);
        assertEquals("アカウントIDまたはパスワードが正しくありません。", text(dialog, android.R.id.message));
        tap(main.findViewById(R.id.tabItemCouponLayout));
        // The tab tap is ignored while the prompt is up, so the navigator stays on index 0.
        assertEquals(0, main.getNavigator().getCurrentIndex());
    }

    @Test
    public void withTheServerDownTheNetworkErrorOffersARetryThatOpensTheTabs() {
        login("tanaka0034", "aoba2024");
        // Nothing listens on local port 9, so every request fails to connect and the splash
        // reports 20001.
        ApiEndpoints.setBaseUrl("http://127.0.0.1:9/");
        MainActivity main = relaunch(20001);
        AlertDialog dialog = dialog(main);
        assertEquals(main.getString(R.string.home_network_error_message), text(dialog, android.R.id.message));
        tap(main.findViewById(R.id.tabItemHistoryLayout));
        assertEquals(0, main.getNavigator().getCurrentIndex());

        ApiEndpoints.setBaseUrl(url);
        // Kept to detect the retry by identity: the wait below ends only once the first tab holds
        // a new fragment object.
        Fragment hiddenHome = main.getNavigator().getTabs()[0].getFragment();
        // The positive button is the retry; the base URL was restored just before, so this run
        // reaches the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getNavigator().getTabs()[0].getFragment() != hiddenHome);
        tap(main.findViewById(R.id.tabItemHistoryLayout));
        assertEquals("HistoryFragment", top(main));
    }

    @Test
    public void aFailedRequestShowsTheErrorDialog() {
        login("tanaka0034", "aoba2024");
        MainActivity main = startMain(0);
        VersionRequest request = new VersionRequest();
        // A path the server does not serve; the request comes back with code 11404.
        request.url = ApiEndpoints.baseUrl + "missing.php";
        assertEquals(11404, send(request).code);
        AlertDialog dialog = dialog(main);
        // The message format is filled with the code as a string, e.g. "11404".
        assertEquals(main.getString(R.string.common_system_error_message_format, "11404"), text(dialog, android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStartTest.idle();
        // The OK tap must clear the shown flag, or the next failure would not open a new dialog.
        assertFalse(main.isErrorDialogShown());

        ApiEndpoints.setBaseUrl("http://127.0.0.1:9/");
        send(new VersionRequest());
        // dialog(main) waits for the new showing dialog, so this checks the network-error text of
        // the second failure.
        assertEquals(main.getString(R.string.common_network_error_message), text(dialog(main), android.R.id.message));
    }

    @Test
    public void aFirstRunLoadsWithNoSavedDataAndARecreatedMainScreenReadsItsSavedData() {
        CLApplication app = CLApplication.instance;
        boolean[] ready = new boolean[1];
        // The callback only raises the flag; the asserts below need the load to have finished,
        // with no saved data at all.
        app.loadDataAsync(a -> ready[0] = true);
        waitFor(() -> ready[0]);
        assertNotNull(app.getUserData());
        assertNotNull(app.getHistoryList());
        assertNotNull(app.getNewestList());

        // The main screen saves the data when the system takes it down (e.g. a rotation), and loads it back.
        login("tanaka0034", "aoba2024");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("statusCode", 0)).setup();
        // Compared by identity, so the wait ends only when the recreated screen has loaded a new
        // Account object.
        Account saved = app.getUserData();
        // recreate() drives the save-state and restore path a rotation would take.
        main.recreate();
        waitFor(() -> app.getUserData() != saved);
        assertEquals("tanaka0034", app.getUserData().accountId);
        assertEquals("HomeFragment", top(main.get()));
    }

    @Test
    public void theCameraPermissionGrantedOnTheAccountPromptOpensTheReader() {
        MainActivity main = startMain(-2);
        // The prompt's buttons come with the server's answer to its card request.
        waitFor(() -> main.findViewById(R.id.yesButton) != null);
        tap(main.findViewById(R.id.yesButton));
        tap(main.findViewById(R.id.barcodeButtonLayout));
        assertEquals("AccountPromptFragment", top(main));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand because granting the permission in the shadow does not
        // call the activity back.
        main.onRequestPermissionsResult(103, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppStartTest.idle();
        assertEquals("BarcodeReaderFragment", top(main));
        // The title bar's back item returns to the prompt.
        assertEquals(main.getString(R.string.back), ((TextView) main.findViewById(R.id.titleBarLeftText)).getText().toString());
        tap(main.findViewById(R.id.titleBarLeftItemsLayout));
        assertEquals("AccountPromptFragment", top(main));
    }

    @Test
    public void aNewerVersionIsOfferedAfterTheGuideThatTheModalScreenShows() throws Exception {
        // The stand-in, with a newer version of the app on offer.
        Path seed = Files.createTempFile("seed", ".xml");
        // If the seed lacks that exact attribute, replace changes nothing and no newer version is
        // on offer.
        Files.write(seed, new String(Files.readAllBytes(Paths.get("stubs", "seed.xml")), StandardCharsets.UTF_8)
                .replace("version=\"8.8.0\"", "version=\"8.9.0\"").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take a free port, read back through getPort() for the base URL.
        StubServer newer = new StubServer(0, seed);
        newer.start();
        try {
            ApiEndpoints.setBaseUrl("http://127.0.0.1:" + newer.getPort() + "/");
            login("tanaka0034", "aoba2024");
            MainActivity main = relaunch(0);
            // Home, shown first, opens its guide in the modal screen for a result; a tap closes it.
            Intent intent = next(main);
            // Skips intents the main screen started before the modal one; next(main) returning
            // null would end the test with an exception.
            while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(ModalActivity.class.getName())) {
                intent = next(main);
            }
            ActivityController<ModalActivity> modal = Robolectric.buildActivity(ModalActivity.class, intent).setup();
            assertEquals(View.VISIBLE, modal.get().findViewById(R.id.updateInfoGuideText).getVisibility());
            modal.get().findViewById(R.id.updateInfoGuideLayout).performClick();
            assertTrue(modal.get().isFinishing());
            // Feeds the modal's result back to the main screen, which then offers the update
            // dialog.
            shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
            assertEquals(main.getString(R.string.dialog_title_version_up), shadowOf(dialog(main)).getTitle().toString());
        } finally {
            // Stops the extra server even when an assertion above fails.
            newer.stop();
        }
    }

    @Test
    public void theSplashHandsOverWhenItsWindowGetsTheFocusBackWithoutAPause() {
        login("tanaka0034", "aoba2024");
        // A dialog or the notification shade takes the focus while the splash waits, and gives it back.
        ActivityController<SplashActivity> splash = launch().windowFocusChanged(false);
        long left = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > left + 2000);
        // Getting the focus back is alone enough for the splash to hand over, with status 0.
        splash.windowFocusChanged(true);
        assertEquals(0, next(splash.get()).getIntExtra("statusCode", -1));
    }

    /** The color filter that the button's normal look puts on its background. */
    private static ColorFilter normalFilter(CustomButtonConstraintLayout button) {
        // A fresh drawable gets the filter the button applies for its normal color; assertEquals
        // then relies on the filter type's equals, not on identity.
        Drawable normal = new GradientDrawable();
        button.applyColorFilter(normal, button.getNormalBackgroundColor());
        return normal.getColorFilter();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0; x and y are in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The account prompt's button that opens the code reader, shown by its start button. */
    private static CustomButtonConstraintLayout barcodeButton() {
        // The start button appears only after the server answers the prompt's card request, hence
        // the wait.
        MainActivity main = startMain(-2);
        waitFor(() -> main.findViewById(R.id.yesButton) != null);
        tap(main.findViewById(R.id.yesButton));
        return main.findViewById(R.id.barcodeButtonLayout);
    }

    @Test
    public void aPressThatAScrollingParentTakesOverGivesTheStartButtonItsNormalLookBack() {
        MainActivity main = startMain(-2);
        waitFor(() -> main.findViewById(R.id.yesButton) != null);
        CustomButton yes = main.findViewById(R.id.yesButton);
        touch(yes, MotionEvent.ACTION_DOWN, 10, 10);
        // A cancel right after a down is what the button receives when a scrolling parent takes
        // over the gesture.
        touch(yes, MotionEvent.ACTION_CANCEL, 10, 10);
        Drawable normal = new GradientDrawable();
        yes.applyFilterColor(normal, yes.getNormalBackgroundColor());
        assertEquals(normal.getColorFilter(), yes.getBackground().getColorFilter());
        assertEquals(yes.getNormalTextColor(), yes.getCurrentTextColor());
    }

    @Test
    public void aTapGivesTheBarcodeButtonItsNormalLookBack() {
        CustomButtonConstraintLayout button = barcodeButton();
        tap(button);
        assertEquals(normalFilter(button), button.getBackground().getColorFilter());
        assertEquals(button.getNormalTextColor(), button.getLabelTextView().getCurrentTextColor());
    }

    @Test
    public void aPressWhoseFingerLeavesTheBarcodeButtonGivesItItsNormalTintBack() {
        CustomButtonConstraintLayout button = barcodeButton();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving 50 pixels past the right edge puts the finger outside the button while still
        // pressed.
        touch(button, MotionEvent.ACTION_MOVE, button.getWidth() + 50, 10);
        assertEquals(normalFilter(button), button.getBackground().getColorFilter());
    }

    @Test
    public void aPressThatAScrollingParentTakesOverGivesTheBarcodeButtonItsNormalLookBack() {
        CustomButtonConstraintLayout button = barcodeButton();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_CANCEL, 10, 10);
        assertEquals(normalFilter(button), button.getBackground().getColorFilter());
        assertEquals(button.getNormalTextColor(), button.getLabelTextView().getCurrentTextColor());
    }

    @Test
    public void anNW7BarcodeKeepsItsSymbologyWhenTheViewIsResized() {
        BarcodeView view = new BarcodeView(CLApplication.instance);
        // Thirteen characters, as an EAN-13 value has.
        view.setNW7BarcodeString("A12345678901B");
        waitFor(() -> view.getDrawable() != null && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // A new size would make a view that redraws on layout produce a new bitmap.
        view.layout(0, 0, 500, 150);
        long laid = System.currentTimeMillis();
        // Waits a second of real time so any redraw started by the layout has had time to finish.
        waitFor(() -> System.currentTimeMillis() > laid + 1000);
        // assertSame: the very same bitmap object must still be shown, so no redraw replaced it.
        assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void leavingTheAgreementWithTheBackKeyKeepsTheStoredAgreement() {
        CLApplication.instance.getSettingsStore().setAgreed(true);
        // The extra is read by the agreement screen; with false it is opened as the
        // stored-agreement view, not the first-run one.
        Intent intent = new Intent(CLApplication.instance, UseAgreementActivity.class).putExtra("runtime", false);
        ActivityController<UseAgreementActivity> agreement = Robolectric.buildActivity(UseAgreementActivity.class, intent).setup();
        agreement.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(agreement.get().isFinishing());
        // Runs the rest of the lifecycle so anything the screen writes while closing happens
        // before the check.
        agreement.pause().stop().destroy();
        // Reads the preferences file directly, so the check is on what was saved, not on cached
        // settings.
        assertTrue(CLApplication.instance.getSharedPreferences("session.manager", Context.MODE_PRIVATE).getBoolean("agreed", false));
    }
}
