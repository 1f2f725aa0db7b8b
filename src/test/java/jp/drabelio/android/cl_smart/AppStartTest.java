package jp.drabelio.android.cl_smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;

import app.navigation.TabNavigator;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.menu.UseAgreementActivity;

/**
 * The start command (README): starts the app from its launcher as a phone would, against the stand-in server,
 * through its first run (the use agreement, accepted) to the main screen, logs in there and opens each tab.
 * Each screen's texts are printed, and a picture of it is saved in target/screens/ (numbered in order).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {
    /**
     * Counts saved pictures, giving each file its NN prefix in the order taken.
     */
    private static int shown;

    @Test
    public void startsFromTheLauncherThroughTheAgreementToTheTabs() throws Exception {
        ActivityController<SplashActivity> splash = launch();
        show("splash", splash.get());

        // First run: after a second the splash opens the use agreement.
        Intent agreementIntent = next(splash.get());
        // The splash is paused and stopped, as when the agreement covers it.
        splash.windowFocusChanged(false).pause().stop();
        ActivityController<UseAgreementActivity> agreement = Robolectric.buildActivity(UseAgreementActivity.class, agreementIntent).setup();
        View accept = agreement.get().findViewById(R.id.decisionButton);
        waitFor(() -> agreement.get().findViewById(R.id.titleBarRightItemsLayout).isEnabled());
        show("agreement", agreement.get());
        accept.performClick();
        assertTrue(agreement.get().isFinishing());
        // The agreement's result is handed back to the splash by hand. The splash is then brought
        // back to the front.
        shadowOf(splash.get()).receiveResult(agreementIntent, shadowOf(agreement.get()).getResultCode(), null);
        agreement.pause().stop().destroy();
        splash.restart().start().resume();

        // Accepted: the main screen opens on the account prompt (status -2), tabs 1-4 disabled.
        Intent mainIntent = next(splash.get());
        // The default 0 makes a missing extra fail this check.
        assertEquals(-2, mainIntent.getIntExtra("statusCode", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        show("main", main);
        assertEquals("AccountPromptFragment", top(main));
        tap(main.findViewById(R.id.tabItemHistoryLayout));
        assertEquals("a disabled tab does not open", 0, main.getNavigator().getCurrentIndex());

        // "Yes, I have a card", then log in with the seed member's id and password.
        tap(main.findViewById(R.id.yesButton));
        tap(main.findViewById(R.id.loginButtonLayout));
        show("login", main);
        ((TextView) main.findViewById(R.id.accountIdEditText)).setText("tanaka0034");
        ((TextView) main.findViewById(R.id.passwordEditText)).setText("aoba2024");
        tap(main.findViewById(R.id.accountButton));
        // Login answers from a worker thread, so the looper runs until the welcome dialog shows.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        // "dialog" makes show() measure the height to the content rather than the full screen.
        show("login-done", welcome.getWindow().getDecorView(), "dialog");
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> top(main).equals("HomeFragment"));
        show("home", main);

        int[] tabs = {R.id.tabItemHistoryLayout, R.id.tabItemNotificationLayout, R.id.tabItemCouponLayout,
                R.id.tabItemQuestionLayout, R.id.tabItemHomeLayout};
        String[] screens = {"HistoryFragment", "NoticeListFragment", "CouponListFragment", "QuestionListFragment", "HomeFragment"};
        for (int i = 0; i < tabs.length; i++) {
            tap(main.findViewById(tabs[i]));
            // (i + 1) % 5 names tabs 1 to 4 "tab1" to "tab4", and the last, home, "tab0".
            show("tab" + ((i + 1) % 5), main);
            assertEquals(screens[i], top(main));
        }
    }

    /** Taps the app's icon: the launcher starts the app's task with LauncherActivity, which hands on to the splash. */
    static ActivityController<SplashActivity> launch() {
        Context app = CLApplication.instance;
        // The activity manager is given one task whose base intent starts LauncherActivity, as a
        // tap on the icon would produce.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent(app, LauncherActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, info.baseIntent).setup().get();
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(SplashActivity.class, next(launcher)).setup().windowFocusChanged(true);
    }

    /** Waits for the activity to start the next one (the splash starts it from a worker thread). */
    static Intent next(Activity activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the first one found
        // is kept in the array for the lambda.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A finger's tap: down and up on the view's centre. */
    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, short enough to count as a tap rather than a long
        // press.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the texts the screen shows, and saves its picture as target/screens/NN-NAME.png. */
    static void show(String name, Activity activity) throws Exception {
        idle();
        String what = activity.getClass().getSimpleName();
        if (activity instanceof MainActivity) {
            what += ", tab " + ((MainActivity) activity).getNavigator().getCurrentIndex() + ": " + top((MainActivity) activity);
        }
        show(name, activity.getWindow().getDecorView(), what);
    }

    /** The screen on top of the selected tab. */
    static String top(MainActivity main) {
        TabNavigator navigator = main.getNavigator();
        return navigator.getTabs()[navigator.getCurrentIndex()].getFragment().getClass().getSimpleName();
    }

    static void show(String name, View root, String what) throws Exception {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + what + ")\n" + texts);
        boolean dialog = what.equals("dialog");
        // The width is fixed at 1080 px. A dialog gets at most 1920 px of height, so it takes its
        // own height; a screen gets exactly 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(1080, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // ++shown runs first, so the first picture is "01-".
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shown, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Hidden or fully transparent views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            // A page is not drawn here: its text is printed instead.
            String page = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // Drops style and script blocks with their contents, then the other tags, then
            // collapses whitespace. (?s) lets a block span lines, and \1 matches the closing tag
            // of the same name.
            texts.append("  [page] ").append(page.replaceAll("(?s)<(style|script).*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
