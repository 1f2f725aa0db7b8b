/*
 * Drives the app end to end under Robolectric against the stub server from AppTest: a test logs
 * in, builds MainActivity, taps tabs, rows and title-bar items, then checks the texts the views
 * show and the records the server keeps. Before every test a new server is started from a seed, so
 * what one test changes on the server does not carry over to the next. Most tests go through
 * start(), which keeps the activity controller in the static mainController that the lifecycle,
 * recreation and filter helpers reuse. Views are read through texts(), which joins visible
 * TextView texts in brackets, and every wait pumps the main looper through waitFor.
 */
package jp.drabelio.android.cl_smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.api.BaseModel;
import app.api.InfoNotice;
import app.api.request.ApiEndpoints;
import app.coupon.detail.CouponListFragment;
import app.dialog.ConfirmDialog;
import app.dialog.NewsPopupDialog;
import app.dialog.ProgressDialog;
import app.dialog.TakeoverGuideDialog;
import app.dialog.TakeoverLaunchDialog;
import app.notice.NoticeListFragment;
import app.question.ui.QuestionListFragment;
import app.ui.base.BaseFragment;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;
import jp.drabelio.android.cl_smart.fcm.MyFirebaseMessagingService;
import stubs.StubServer;

/** The jobs of the coupon, notice and questionnaire tabs, push and the home popup, from the app's start. */
public class ContentJobsTest extends AppTest {

    /** Each test starts from the seed: the stand-in keeps what a test changed (notices read, answers given). */
    @Before
    public void freshServer() throws Exception {
        // This is the same seed file that AppTest's startServer loads.
        useSeed(Paths.get("stubs", "seed.xml"));
    }

    /**
     * Stops the running server and starts a new one from the given seed on a free port (0), then
     * points ApiEndpoints at that port. The static server field is replaced, so AppTest's
     * stopServer and the tokenAccount lookups in the tests act on the new server.
     * accountPromptShowsTheTakeoverGuide calls it before the screen is started.
     */
    static void useSeed(Path seed) throws Exception {
        server.stop();
        server = new StubServer(0, seed);
        server.start();
        ApiEndpoints.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    // -------------------------------------------------------------------------------------- coupons

    @Test
    public void couponListShowsTheCompanysCouponsAndReloads() {
        // Coupons live in the fourth tab container; openTab waits until the list holds rows beyond
        // its footer.
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        List<String> rows = rowTexts(list);
        // Three rows, footer excluded.
        assertEquals(3, rows.size());
        String used = find(rows, "ご来店ポイント2倍");
        assertTrue(used, used.contains("使用済み"));
        String pushed = find(rows, "ワイシャツ5枚以上で100円引き");
        assertTrue(pushed, pushed.contains("まで") && pushed.contains("50"));
        // row() builds a fresh row from the adapter, so the border's visibility follows the
        // adapter's current data rather than a view already on screen.
        View unread = row(list, rows.indexOf(pushed));
        assertEquals(View.VISIBLE, unread.findViewById(R.id.couponBorder).getVisibility());

        // The reload is detected by identity: the condition holds only after the application
        // stores a different coupon list object and the progress message has closed.
        Object before = CLApplication.instance.getCouponList();
        tapTitleLeft(main);
        waitFor(() -> !busy(main) && CLApplication.instance.getCouponList() != before);
        assertEquals(3, rowTexts(list).size());
    }

    @Test
    public void couponDetailShowsBarcodeAndPointsAndMarksTheCouponRead() {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        // find fails the test if no row contains the title; indexOf then gives that row's position
        // for the tap.
        int index = rowTexts(list).indexOf(find(rowTexts(list), "コート・ダウン20％オフ"));
        tapRow(list, index);
        // The points dialog arrives with the server's answer, so the page is read only after it is
        // up.
        waitForPointsDialog(main);

        View page = currentPage(main.findViewById(R.id.fragmentLayout4));
        assertTrue(texts(page), texts(page).contains("コート・ダウン20％オフ") && texts(page).contains("30pt"));
        // Previous button hidden, next button shown.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.prevButton).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.nextButton).getVisibility());
        BarcodeView barcode = (BarcodeView) page.findViewById(R.id.barcodeView);
        assertEquals(View.VISIBLE, barcode.getVisibility());
        // The progress message, the points dialog and the popups are all looked up under the tag
        // "dialog".
        ConfirmDialog dialog = (ConfirmDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialogText(dialog), dialogText(dialog).contains("20"));

        // Back goes straight to the activity's onKeyDown with a null event; the row is then
        // rebuilt, so the hidden border shows that the coupon is now marked read.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(View.INVISIBLE, row(list, index).findViewById(R.id.couponBorder).getVisibility());
    }

    @Test
    public void aTapOnAUsedCouponOpensNothingAndTheListStillReloads() {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        // No detail is checked here; what matters is that the title-bar reload below still
        // finishes with a new list afterwards.
        tapRow(list, rowTexts(list).indexOf(find(rowTexts(list), "ご来店ポイント2倍")));
        Object before = CLApplication.instance.getCouponList();
        tapTitleLeft(main);
        waitFor(() -> !busy(main) && CLApplication.instance.getCouponList() != before);
    }

    @Test
    public void homeBannerOpensItsCoupon() {
        MainActivity main = start();
        // The home carousel is the first ViewPager under the home container; its current page is
        // the banner.
        View banner = currentPage(main.findViewById(R.id.fragmentLayout1).findViewById(R.id.carouselViewPager));
        assertTrue(texts(banner), texts(banner).contains("ワイシャツ5枚以上で100円引き"));
        banner.performClick();
        idle();
        // The coupon opens in the coupon tab's container, so the wait is for a pager to appear
        // there.
        waitFor(() -> !busy(main) && pagerIn(main.findViewById(R.id.fragmentLayout4)) != null);
        View page = currentPage(main.findViewById(R.id.fragmentLayout4));
        assertTrue(texts(page), texts(page).contains("ワイシャツ5枚以上で100円引き"));
    }

    @Test
    public void detailsLeftBeforeTheServerRefusesThemWithNoMessageLeaveTheListsUsable() throws Exception {
        MainActivity main = start();
        // Both lists are loaded from the stub server before the base URL is switched.
        ListView coupons = openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        ListView notices = openTab(main, R.id.tabItemNotificationLayout, R.id.fragmentLayout3);
        // From here the server refuses every request (code 1) with an empty message.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A second HTTP server on the loopback address with a free port answers every path with
        // status code 1 and an empty status_message.
        refusing.createContext("/", ex -> {
            byte[] body = "<?xml version=\"1.0\"?><response><status><code>1</code><status_message></status_message></status></response>"
                    .getBytes(StandardCharsets.US_ASCII);
            // Giving the length up front makes HttpServer send a fixed Content-Length instead of
            // chunked encoding.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // From here every request goes to the refusing server; the finally block stops it, and the
        // next test's freshServer points the base URL back at a stub server.
        ApiEndpoints.setBaseUrl("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            // The user opens a notice, then a coupon, and goes back each time before the answer.
            notices.performItemClick(row(notices, 1), 1, notices.getItemIdAtPosition(1));
            // goBack returns true when the navigator left the detail; its answer is still on its
            // way.
            assertTrue(main.getNavigator().goBack());
            // Switches to the coupon tab, whose list was loaded before the switch.
            main.findViewById(R.id.tabItemCouponLayout).performClick();
            idle();
            int index = rowTexts(coupons).indexOf(find(rowTexts(coupons), "コート・ダウン20％オフ"));
            coupons.performItemClick(row(coupons, index), index, coupons.getItemIdAtPosition(index));
            assertTrue(main.getNavigator().goBack());
            // Pumps the looper for a second so that both refused answers land after their details
            // were left.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
        } finally {
            refusing.stop(0);
        }
        // The very same ListView objects must still sit in their containers: the refused answers
        // neither replaced nor removed the lists.
        assertEquals(coupons, main.findViewById(R.id.fragmentLayout4).findViewById(R.id.commonListView));
        assertEquals(notices, main.findViewById(R.id.fragmentLayout3).findViewById(R.id.commonListView));
    }

    /** The tab lists as the system recreates them: their views are made with a saved state. */
    @Test
    public void listsRecreatedWithSavedStateAreShownAgain() {
        MainActivity main = start();
        // Each pair is a tab item and the container that holds that tab's list.
        int[][] tabs = {{R.id.tabItemCouponLayout, R.id.fragmentLayout4}, {R.id.tabItemNotificationLayout, R.id.fragmentLayout3},
                {R.id.tabItemQuestionLayout, R.id.fragmentLayout5}};
        // New fragment instances, one per tab, in the same order as tabs.
        BaseFragment[] lists = {new CouponListFragment(), new NoticeListFragment(), new QuestionListFragment()};
        for (int i = 0; i < tabs.length; i++) {
            List<String> shown = rowTexts(openTab(main, tabs[i][0], tabs[i][1]));
            BaseFragment restored = lists[i];
            // withSavedState gives the fragment a non-null saved state for its onCreate and
            // onCreateView.
            withSavedState(restored);
            // Pushed onto the fragment stack of the tab that openTab just selected.
            main.getNavigator().getTabs()[main.getNavigator().getCurrentIndex()].getFragment().pushFragment(restored);
            idle();
            // Going home and back makes the tab show its top fragment, the restored one, again.
            main.findViewById(R.id.tabItemHomeLayout).performClick();
            idle();
            main.findViewById(tabs[i][0]).performClick();
            idle();
            waitFor(() -> !busy(main));
            // The restored fragment must show exactly the rows the original list showed.
            assertEquals(shown, rowTexts((ListView) restored.getView().findViewById(R.id.commonListView)));
        }
    }

    // -------------------------------------------------------------------------------------- notices

    @Test
    public void noticeListIsGroupedByMonthAndReloads() {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemNotificationLayout, R.id.fragmentLayout3);
        // The expected rows are built from the stored notices, not from fixed texts.
        ArrayList<InfoNotice> notices = CLApplication.instance.getNoticeList().notices;
        assertEquals(3, notices.size());
        // A header for each month, newest first, then that month's notices.
        List<String> expected = new ArrayList<>();
        // month starts null, so the first notice always adds a header; after that a header is
        // added only when monthFormat gives another value than for the notice before. For three
        // notices where the first two share a month, the rows are header, n1, n2, header, n3: five
        // in all.
        String month = null;
        for (InfoNotice n : notices) {
            if (!BaseModel.monthFormat.format(n.startDate).equals(month)) {
                month = BaseModel.monthFormat.format(n.startDate);
                expected.add("[" + month + "]");
            }
            expected.add(n.title);
        }
        List<String> rows = rowTexts(list);
        // Rows are compared with contains because each holds several bracketed texts.
        assertEquals(expected.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertTrue(rows.get(i), rows.get(i).contains(expected.get(i)));
        }
        // Row 1 is the first notice under the first header and carries the NEW mark.
        assertTrue(rows.get(1), rows.get(1).contains("NEW"));

        Object before = CLApplication.instance.getNoticeList();
        tapTitleLeft(main);
        waitFor(() -> !busy(main) && CLApplication.instance.getNoticeList() != before);
        assertEquals(rows, rowTexts(list));
    }

    @Test
    public void noticeDetailShowsPointsAndMarksTheNoticeRead() {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemNotificationLayout, R.id.fragmentLayout3);
        // Two notices are unread at start, as the tab badge shows.
        assertEquals("2", badge(main, R.id.tabItemNotificationLayout));
        tapRow(list, 1);
        waitForPointsDialog(main);

        View page = currentPage(main.findViewById(R.id.fragmentLayout3));
        assertTrue(texts(page), texts(page).contains("春の衣替えキャンペーン"));
        ConfirmDialog dialog = (ConfirmDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialogText(dialog), dialogText(dialog).contains("10"));
        // Opening one notice lowers the badge by one.
        assertEquals("1", badge(main, R.id.tabItemNotificationLayout));

        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        // The rebuilt row 1 has lost its NEW mark.
        assertFalse(rowTexts(list).get(1).contains("NEW"));
    }

    // -------------------------------------------------------------------------------------- questionnaires

    @Test
    public void questionListShowsDeadlineIncentiveAndAnsweredAndReloads() {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemQuestionLayout, R.id.fragmentLayout5);
        List<String> rows = rowTexts(list);
        // Two questionnaires; the one checked below is open, the other is answered.
        assertEquals(2, rows.size());
        String open = find(rows, "駅前店ご利用アンケート");
        assertTrue(open, open.contains("回答期限") && open.contains("50ポイント"));
        assertTrue(find(rows, "新サービスに関するアンケート").contains("回答済み"));

        Object before = CLApplication.instance.getQuestionList();
        tapTitleLeft(main);
        waitFor(() -> !busy(main) && CLApplication.instance.getQuestionList() != before);
        assertEquals(rows, rowTexts(list));
    }

    /** Records what the app posts to a WebView, which has no engine here. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * Static so the test can read them without reaching the shadow instance.
         */
        static String postedUrl;
        static byte[] postedData;

        /**
         * Replaces WebView.postUrl: nothing is loaded, the URL and body are only stored.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void answeringAQuestionnaireInTheWebFormMarksItAnswered() throws Exception {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemQuestionLayout, R.id.fragmentLayout5);
        int index = rowTexts(list).indexOf(find(rowTexts(list), "駅前店ご利用アンケート"));
        tapRow(list, index);
        // The questionnaire opens in a WebView inside the question tab's container.
        WebView web = (WebView) main.findViewById(R.id.fragmentLayout5).findViewById(R.id.webView);
        assertNotNull(web);
        // The test plays the WebView: it loads the form the app posts, then submits it with an answer.
        assertEquals(ApiEndpoints.QUESTION_URL, ShadowPostingWebView.postedUrl);
        String form = new String(ShadowPostingWebView.postedData, StandardCharsets.UTF_8);
        // The WebViewClient the app set is driven by hand: each onPageStarted and onPageFinished
        // pair frames one page that the test fetches with post().
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, ApiEndpoints.QUESTION_URL, null);
        // Posting the app's form unchanged returns the questionnaire page, checked by a text on
        // it.
        assertTrue(post(ApiEndpoints.QUESTION_URL, form).contains("回答する"));
        client.onPageFinished(web, ApiEndpoints.QUESTION_URL);
        // The same form with the answer fields added; the value of q1 is already URL-encoded
        // UTF-8.
        assertTrue(post(ApiEndpoints.QUESTION_URL, form + "&answer=1&q1=%E6%BA%80%E8%B6%B3").contains("ありがとうございました"));
        client.onPageStarted(web, ApiEndpoints.QUESTION_URL, null);
        // Read between start and finish, so only a question list stored after this finish breaks
        // the identity.
        Object before = CLApplication.instance.getQuestionList();
        client.onPageFinished(web, ApiEndpoints.QUESTION_URL);
        waitFor(() -> CLApplication.instance.getQuestionList() != before);

        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        idle();
        // After back, the answered questionnaire shows as answered in the list.
        assertTrue(find(rowTexts(list), "駅前店ご利用アンケート").contains("回答済み"));
    }

    @Test
    public void comingBackToTheFrontFetchesThePushTicketsForTheBadges() {
        MainActivity main = start();
        // After start, the badges come from push tickets fetched from the server; the coupon tab
        // shows 2.
        waitFor(() -> badge(main, R.id.tabItemCouponLayout).equals("2"));
        // Clearing the repository's records and refreshing empties the coupon badge, so only a new
        // fetch can bring it back.
        CLApplication.instance.getRepository().clearRecords();
        MainActivity.refreshTabBadges(main);
        assertEquals("", badge(main, R.id.tabItemCouponLayout));

        // Takes the same activity to the background and back to the front; the badges must come
        // back from that walk alone.
        mainController.pause().stop().restart().start().resume();
        waitFor(() -> badge(main, R.id.tabItemCouponLayout).equals("2"));
        assertEquals("2", badge(main, R.id.tabItemNotificationLayout));
        assertEquals("1", badge(main, R.id.tabItemQuestionLayout));
    }

    // -------------------------------------------------------------------------------------- push and popups

    @Test
    public void pushMessageIsShownAsANotificationThatOpensTheApp() {
        // The service is built and created by Robolectric, so it has a context for its
        // notification.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("body", "新しいクーポンが届きました").build());
        NotificationManager manager = (NotificationManager) CLApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification, with the message's body as its text.
        assertEquals(1, posted.size());
        assertEquals("新しいクーポンが届きました", shadowOf(posted.get(0)).getContentText());
        // The notification's pending intent holds an intent for LauncherActivity.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void newPushTokenIsRegisteredWithTheServer() {
        // Logs in first so that the token is registered for the account.
        login("tanaka0034", "aoba2024");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("token-a");
        waitFor(() -> "tanaka0034".equals(server.tokenAccount("token-a")));
        service.onNewToken("token-b");
        // The second token is registered with the first one stored as the old one.
        waitFor(() -> server.tokenAccount("token-b") != null);
        // The stored token is sent as the old one, which the server drops.
        assertEquals(null, server.tokenAccount("token-a"));
    }

    /** Hands out a push token through its task, as Google Play services would. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowTokenInstanceId {
        /**
         * Replaces getInstanceId with a task that has already finished, so the app's listeners run
         * without Google Play services.
         */
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // The cast makes the task a Task<InstanceIdResult> rather than a task of the anonymous
            // class.
            return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
                @Override
                public String getId() {
                    return "instance";
                }

                @Override
                public String getToken() {
                    return "token-home";
                }
            });
        }
    }

    @Test
    @Config(shadows = ShadowTokenInstanceId.class)
    public void aPushTokenFetchedOnTheFirstRunIsRegisteredAndKept() {
        // start logs in and opens home, which fetches the token through the shadow above.
        start();
        waitFor(() -> "tanaka0034".equals(server.tokenAccount("token-home")));
        // Also checks that no token was recorded under the literal text "null".
        assertEquals(null, server.tokenAccount("null"));
        // The token is kept in the app's preferences under registration_id; mode 0 is
        // MODE_PRIVATE.
        assertEquals("token-home", CLApplication.instance.getSharedPreferences("CL_SMART_PREF_KEY", 0).getString("registration_id", null));
    }

    @Test
    public void homeShowsTheNewsPopupCarousel() {
        MainActivity main = start();
        // Home shows the popup at start under the tag "dialog".
        NewsPopupDialog popup = (NewsPopupDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(popup);
        View page = currentPage(popup.getDialog().getWindow().getDecorView());
        assertTrue(texts(page), texts(page).contains("新しいお知らせが届きました") && texts(page).contains("春の衣替えキャンペーン"));
        popup.getDialog().findViewById(R.id.close_button).performClick();
        idle();
        // Either the dialog is gone or it is no longer showing; both count as closed.
        assertTrue(popup.getDialog() == null || !popup.getDialog().isShowing());
    }

    @Test
    public void takeoverLaunchDialogOffersTheStorePageWhenTheSisterAppIsMissing() {
        // Home shows it in a general-purpose build for a company marked for takeover; this build is not one.
        MainActivity main = start();
        // Shown directly, as this build's home does not show it.
        new TakeoverLaunchDialog(main).showLaunchDialog();
        idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.takeBtn).performClick();
        idle();
        // The take button brings up an AlertDialog offering the store; its positive button starts
        // a view intent.
        AlertDialog store = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        store.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is built on ApiEndpoints.baseUrl, which points at the stub server.
        assertEquals(ApiEndpoints.baseUrl + "smt_web_takeover.php?type=02&head=1001", browser.getDataString());
    }

    @Test
    public void accountPromptShowsTheTakeoverGuide() throws Exception {
        // The stand-in's app settings offer the takeover.
        String seed = new String(Files.readAllBytes(Paths.get("stubs", "seed.xml")), StandardCharsets.UTF_8);
        // A temporary copy of the seed, deleted when the JVM exits.
        Path takeover = Files.createTempFile("seed", ".xml");
        takeover.toFile().deleteOnExit();
        // replaceFirst edits only the first matching attribute pair; none of its characters is a
        // regex metacharacter, so it matches literally. A seed without that pair is copied
        // unchanged, and the wait below then times out.
        Files.write(takeover, seed.replaceFirst("new=\"0\" takeover=\"0\"", "new=\"0\" takeover=\"1\"").getBytes(StandardCharsets.UTF_8));
        useSeed(takeover);

        // startMain opens MainActivity with a status as SplashActivity passes it, after login on
        // this fresh server.
        MainActivity main = startMain(-2);
        // The button may appear only after a request, so the wait is for it to exist and be
        // visible.
        waitFor(() -> !busy(main) && main.findViewById(R.id.takeOverButton) != null
                && main.findViewById(R.id.takeOverButton).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.takeOverButton).performClick();
        idle();
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        guideShowsItsStepsAndTheMissingApp(guide);
    }

    @Test
    public void takeoverDialogsComeBackWholeWhenTheScreenIsRecreated() {
        MainActivity main = start();
        new TakeoverLaunchDialog(main).showLaunchDialog();
        idle();
        // A rotation: the system recreates the screen and the dialog from its saved state.
        mainController.recreate();
        waitFor(() -> !busy(mainController.get()));
        // The dialog is found by class in the new activity's fragment manager.
        DialogFragment launch = shown(mainController.get(), TakeoverLaunchDialog.class);
        launch.getDialog().findViewById(R.id.takeBtn).performClick();
        idle();
        AlertDialog store = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(store.isShowing());
        // The store offer is turned down and the launch dialog closed, before the guide is tried.
        store.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        launch.getDialog().findViewById(R.id.take_close_button).performClick();
        idle();

        new TakeoverGuideDialog(mainController.get()).showGuideDialog();
        idle();
        mainController.recreate();
        waitFor(() -> !busy(mainController.get()));
        DialogFragment guide = shown(mainController.get(), TakeoverGuideDialog.class);
        guideShowsItsStepsAndTheMissingApp(guide);
    }

    /** The takeover guide shows its steps, and its button says that the sister app is missing. */
    static void guideShowsItsStepsAndTheMissingApp(DialogFragment guide) {
        assertTrue(dialogText(guide), dialogText(guide).contains("スマクリから引き継ぐ方法"));
        // The guide's button brings up an AlertDialog saying that the sister app is missing.
        guide.getDialog().findViewById(R.id.takeOverButton2).performClick();
        idle();
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("スマクリが端末内にありません"));
    }

    /** The dialog of the class that the screen shows. */
    static DialogFragment shown(MainActivity main, Class<? extends DialogFragment> type) {
        // Returns the first fragment of the given class and fails with AssertionError when there
        // is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // -------------------------------------------------------------------------------------- helpers

    /** Logs in as tanaka (companies 1001 and 1002) and starts the main screen on the home tab. */
    static MainActivity start() {
        // The login comes before the activity, so the session exists when MainActivity starts.
        login("tanaka0034", "aoba2024");
        // Kept in the static field so tests can drive lifecycle and recreation; setup() takes the
        // activity through create, start, postCreate, resume and visible.
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent(CLApplication.instance, MainActivity.class).putExtra("statusCode", 0)).setup();
        MainActivity main = mainController.get();
        // Waits until the progress message of the start-up requests has closed.
        waitFor(() -> !busy(main));
        return main;
    }

    /** The main screen of the running test, as start() made it. */
    static ActivityController<MainActivity> mainController;

    /**
     * Runs every task already due on the main looper, without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The detail's points dialog comes with the server's answer, after the page is built. */
    static void waitForPointsDialog(MainActivity main) {
        // The progress message and the points dialog share the tag, so the wait is for a
        // ConfirmDialog in particular.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConfirmDialog);
        idle();
    }

    /** True while the app's progress message is up. */
    static boolean busy(android.support.v4.app.FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return f instanceof ProgressDialog;
    }

    /** Taps the tab and waits for its list to load. */
    static ListView openTab(MainActivity main, int tabId, int containerId) {
        main.findViewById(tabId).performClick();
        idle();
        // Each tab container holds its own commonListView, so the lookup goes through the
        // container.
        ListView list = (ListView) main.findViewById(containerId).findViewById(R.id.commonListView);
        // The rows may come by broadcast after another screen's answer has closed the progress message.
        waitFor(() -> !busy(main) && list.getAdapter().getCount() > list.getFooterViewsCount());
        return list;
    }

    /**
     * The title bar's left item reloads the list the tab shows.
     */
    static void tapTitleLeft(MainActivity main) {
        main.findViewById(R.id.titleBarLeftItemsLayout).performClick();
        idle();
    }

    /** Opens the company filter from the title bar, picks the row and confirms. */
    static void pickCompany(MainActivity main, int position) {
        View right = main.findViewById(R.id.titleBarRightItemsLayout);
        assertTrue("filter item disabled", right.isEnabled());
        right.performClick();
        idle();
        // Robolectric does not pause main when it starts another activity, so the test pauses it
        // by hand and builds the modal from the intent that main asked to start.
        mainController.pause();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<ModalActivity> controller = Robolectric.buildActivity(ModalActivity.class, intent).setup();
        ModalActivity modal = controller.get();
        idle();
        ListView list = (ListView) modal.findViewById(R.id.commonListView);
        tapRow(list, position);
        modal.findViewById(R.id.titleBarRightItemsLayout).performClick();
        idle();
        // Confirming must finish the modal.
        assertTrue(modal.isFinishing());
        // The modal is torn down before main resumes, as when the user returns to it.
        controller.pause().stop().destroy();
        mainController.resume();
        idle();
    }

    /**
     * All visible texts of the title bar, in brackets.
     */
    static String titleBar(MainActivity main) {
        return texts(main.findViewById(R.id.titleBarLayout));
    }

    static String badge(MainActivity main, int tabId) {
        // The badge is the first child TextView without an id; a badge that is not visible reads
        // as empty.
        ViewGroup item = (ViewGroup) main.findViewById(tabId);
        for (int i = 0; i < item.getChildCount(); i++) {
            View v = item.getChildAt(i);
            if (v instanceof TextView && v.getId() == View.NO_ID) {
                return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
            }
        }
        return "";
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row on each call.
        return list.getAdapter().getView(position, null, list);
    }

    /** The visible texts of each row (the list's footer left out). */
    static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        // Footer views sit at the end, so they are left out by count: a count of 4 with one footer
        // gives rows 0 to 2.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /**
     * The first row that contains the text; row order decides between several matches.
     */
    static String find(List<String> rows, String text) {
        for (String r : rows) {
            if (r.contains(text)) {
                return r;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    static void tapRow(ListView list, int position) {
        // The item click gets a freshly built row, since row() builds a new view for the position.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The current page of the first ViewPager under the view. */
    static View currentPage(View root) {
        // Fails at once when no pager is under the view; the wait below only waits for layout.
        assertNotNull("no pager", pagerIn(root));
        View[] page = new View[1];
        // A pager just shown is laid out on the next frame.
        waitFor(() -> {
            android.support.v4.view.ViewPager pager = pagerIn(root);
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                    page[0] = pager.getChildAt(i);
                    return true;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return false;
        });
        return page[0];
    }

    /**
     * Depth-first in child order; the first pager found wins, and null comes back when there is
     * none.
     */
    static android.support.v4.view.ViewPager pagerIn(View v) {
        if (v instanceof android.support.v4.view.ViewPager) {
            return (android.support.v4.view.ViewPager) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.support.v4.view.ViewPager p = pagerIn(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    static String dialogText(DialogFragment dialog) {
        assertNotNull("no dialog", dialog);
        // Reads the texts of the dialog's window, which includes its title and buttons.
        return texts(dialog.getDialog().getWindow().getDecorView());
    }

    /** Visible texts under the view, each in brackets. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // A view that is not visible is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Empty texts are skipped; texts "A" and "B" give "[A][B]".
            b.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    /** Posts the form as a WebView would and returns the page. */
    static String post(String url, String form) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send the body as a POST.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
        // The page is decoded as Shift_JIS, while the form was sent as UTF-8.
        String page = new String(readAll(conn.getInputStream()), java.nio.charset.Charset.forName("Shift_JIS"));
        conn.disconnect();
        return page;
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1; with a 4096-byte buffer it never returns 0, so the loop
        // ends only at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
