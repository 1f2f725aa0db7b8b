package jp.drabelio.android.cl_smart;

import static jp.drabelio.android.cl_smart.ContentJobsTest.badge;
import static jp.drabelio.android.cl_smart.ContentJobsTest.busy;
import static jp.drabelio.android.cl_smart.ContentJobsTest.currentPage;
import static jp.drabelio.android.cl_smart.ContentJobsTest.find;
import static jp.drabelio.android.cl_smart.ContentJobsTest.idle;
import static jp.drabelio.android.cl_smart.ContentJobsTest.openTab;
import static jp.drabelio.android.cl_smart.ContentJobsTest.pickCompany;
import static jp.drabelio.android.cl_smart.ContentJobsTest.row;
import static jp.drabelio.android.cl_smart.ContentJobsTest.rowTexts;
import static jp.drabelio.android.cl_smart.ContentJobsTest.start;
import static jp.drabelio.android.cl_smart.ContentJobsTest.tapRow;
import static jp.drabelio.android.cl_smart.ContentJobsTest.tapTitleLeft;
import static jp.drabelio.android.cl_smart.ContentJobsTest.texts;
import static jp.drabelio.android.cl_smart.ContentJobsTest.titleBar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.Account;
import app.api.BaseModel;
import app.api.CouponBook;
import app.api.ItemDetail;
import app.api.NoticeStore;
import app.api.PushTicket;
import app.api.PushTicketList;
import app.api.SignupCheck;
import app.api.request.ApiEndpoints;
import app.api.request.LoginRequest;
import app.api.session.DataUpdater;
import app.api.session.FieldMapping;
import app.api.session.XmlResponseParser;
import app.core.SessionManager;
import jp.drabelio.android.cl_smart.data.management.MapperType;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

/** The rules the content tabs rest on: tickets and unread counts, filtered lists, the offline list. */
public class ContentRulesTest extends AppTest {

    @Before
    public void freshServer() throws Exception {
        ContentJobsTest.useSeed(Paths.get("stubs", "seed.xml"));
    }

    /**
     * A push for an item the loaded list lacks shows the "new" balloon and confirms the tickets; it
     * leaves them unread, so the tab badges keep counting them.
     */
    @Test
    public void newItemsBalloonConfirmsTicketsButKeepsThemUnread() {
        MainActivity main = start();
        openTab(main, R.id.tabItemNotificationLayout, R.id.fragmentLayout3);
        // The lists as loaded before the push for one of their items arrived.
        NoticeStore notices = new NoticeStore();
        notices.notices.addAll(CLApplication.instance.getNoticeList().notices);
        notices.notices.removeIf(n -> n.infoId.equals("N24000001"));
        notices.afterLoad();
        CLApplication.instance.updateNoticeList(notices);
        // The ticket fetch brings a push for the removed notice, which the list now lacks.
        CLApplication.instance.getRepository().refresh();
        View noticeBalloon = main.findViewById(R.id.fragmentLayout3).findViewById(R.id.baloonLayout);
        waitFor(() -> noticeBalloon.getVisibility() == View.VISIBLE);
        // The balloon confirms every notice ticket.
        for (PushTicket t : CLApplication.instance.getNewestList().typeTwoTickets) {
            assertTrue(t.isConfirmed());
        }
        // The badge still counts the two notices, since confirming does not mark them read.
        assertEquals("2", badge(main, R.id.tabItemNotificationLayout));

        openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        CouponBook coupons = new CouponBook();
        coupons.coupons.addAll(CLApplication.instance.getCouponList().coupons);
        // The same for coupons, without C100101.
        coupons.coupons.removeIf(c -> c.couponId.equals("C100101"));
        CLApplication.instance.updateCouponList(coupons);
        CLApplication.instance.getRepository().refresh();
        View couponBalloon = main.findViewById(R.id.fragmentLayout4).findViewById(R.id.baloonLayout);
        waitFor(() -> couponBalloon.getVisibility() == View.VISIBLE);
        assertEquals("2", badge(main, R.id.tabItemCouponLayout));
    }

    /** The company filter keeps that company's rows; a row opens its own item, though the detail pages through all of them. */
    @Test
    public void companyFilterKeepsOneCompanyAndOpensTheTappedItem() {
        MainActivity main = start();
        // No single company chosen: the stand-in answers with every company's items, the lists the filter is for.
        CLApplication.instance.setCurrentCode("");

        ListView coupons = openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        pickCompany(main, 2);   // rows: all, 1001, 1002
        assertEquals(1, rowTexts(coupons).size());
        assertTrue(titleBar(main), titleBar(main).contains("ひまわりクリーニング"));
        // The filtered list has one row, and it must open its own item in the detail.
        tapRow(coupons, 0);
        waitFor(() -> !busy(main));
        assertTrue(texts(currentPage(main.findViewById(R.id.fragmentLayout4))).contains("初回ご利用500円引き"));

        ListView notices = openTab(main, R.id.tabItemNotificationLayout, R.id.fragmentLayout3);
        pickCompany(main, 2);
        List<String> rows = rowTexts(notices);
        int index = rows.indexOf(find(rows, "臨時休業のお知らせ"));
        tapRow(notices, index);
        waitFor(() -> !busy(main));
        assertTrue(texts(currentPage(main.findViewById(R.id.fragmentLayout3))).contains("臨時休業のお知らせ"));
    }

    /** Expired tickets are dropped when loaded; a ticket the user opened stays read when the server sends it again. */
    @Test
    public void pushTicketsExpireAndKeepTheirReadState() {
        login("tanaka0034", "aoba2024");
        CLApplication app = CLApplication.instance;
        // The first ticket's time lies in the past, the second's far ahead.
        app.getSharedPreferences("data.updater", Context.MODE_PRIVATE).edit().putStringSet("newest", new HashSet<>(Arrays.asList(
                "2,1001,*,N24000001,20000101235959,*,*,*,false,false",
                "3,1001,*,C100101,29991231235959,*,*,*,true,true"))).commit();
        PushTicketList loaded = app.getRepository().loadRecords();
        // Loading drops the expired ticket and writes the smaller set back.
        assertEquals(1, loaded.pushTickets.size());
        assertEquals(1, app.getSharedPreferences("data.updater", Context.MODE_PRIVATE).getStringSet("newest", null).size());

        // The stored tickets are applied first, so the fetch below merges into them. The change is
        // detected by identity.
        app.applyNewestList(loaded, false, false);
        PushTicketList before = app.getNewestList();
        app.getRepository().refresh();
        waitFor(() -> app.getNewestList() != before);
        // The server sends C100101 and C100201 (coupons) and two notices, all unread.
        assertEquals(1, app.getNewestList().countUnchecked(3));
        assertEquals(2, app.getNewestList().countUnchecked(2));
    }

    /** A failed reload keeps the list; offline, the list shows coupon numbers and days left, from the cache when nothing else is there. */
    @Test
    public void offlineCouponListAfterAFailedReload() {
        MainActivity main = start();
        ListView list = openTab(main, R.id.tabItemCouponLayout, R.id.fragmentLayout4);
        List<String> online = titles(list);

        // Nothing is expected to listen on port 1, so the reload fails at once.
        ApiEndpoints.setBaseUrl("http://127.0.0.1:1/");
        tapTitleLeft(main);
        waitFor(() -> !busy(main));
        assertEquals(online, titles(list));
        // The failure must switch the offline flag on, as "1".
        assertEquals("1", CLApplication.instance.getSettingsStore().getPref(SessionManager.OFFLINE_STATE_KEY));

        // The offline message and list show only when the tab is entered again.
        main.findViewById(R.id.tabItemHomeLayout).performClick();
        idle();
        main.findViewById(R.id.tabItemCouponLayout).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("オフラインモードです"));
        String offline = find(rowTexts(list), "ご来店ポイント2倍");   // ends in 5 days
        assertTrue(offline, offline.contains("C100103") && offline.contains("あと") && offline.contains("日"));

        // With no service entries the list is read back from the cache.
        CLApplication.instance.getUserData().entries.clear();
        main.findViewById(R.id.tabItemHomeLayout).performClick();
        idle();
        main.findViewById(R.id.tabItemCouponLayout).performClick();
        idle();
        assertEquals(online, titles(list));
        assertTrue(find(rowTexts(list), "ワイシャツ5枚以上で100円引き").contains("C100101"));
    }

    /** The reply to a request, as the server sends it, around the given body. */
    private static XmlResponseParser.Response parse(String body, Class<?> type) {
        // Every reply is wrapped with status code 0, so the parser takes the body as a success.
        return new XmlResponseParser().parseResponse(
                "<response><status><code>0</code></status>" + body + "</response>", type);
    }

    /** An item line with no discount tag loads, with no discount names. */
    @Test
    public void itemLineWithoutDiscountLoads() {
        XmlResponseParser.Response reply = parse("<body lineno=\"1\" tagno=\"A-01\" finishdate=\"20240405\" finishtime=\"000000\"/>",
                ItemDetail.class);
        ItemDetail item = (ItemDetail) reply.body;
        assertEquals("A-01", item.tagNo);
        assertTrue(item.discountNames.isEmpty());
    }

    /** A sign-up check's info with no message is still taken in, beside the ones with a message. */
    @Test
    public void signupInfoWithoutMessageIsKept() {
        SignupCheck.messages.clear();
        XmlResponseParser.Response reply = parse("<body><presence>1</presence><validation_flag>0</validation_flag>"
                + "<info id=\"EMAIL\"/><info id=\"NAME\" message=\"%E6%B0%8F%E5%90%8D\"/></body>", SignupCheck.class);
        assertEquals(1, ((SignupCheck) reply.body).presence);
        assertTrue(SignupCheck.messages.containsKey("EMAIL"));
        assertEquals("氏名", SignupCheck.messages.get("NAME"));
    }

    /** A model of nested nodes: its child tags have its own tag's name. */
    public static class Node extends BaseModel {
        /**
         * The list field has the model's own tag name and class, so parsing recurses into each
         * child node.
         */
        private static final long serialVersionUID = 1L;
        @FieldMapping(name = "id", type = MapperType.AttrAsText)
        public String id;
        @FieldMapping(name = "node", type = MapperType.TagAsList, clazz = Node.class)
        public ArrayList<Node> nodes;

        @Override
        public void afterLoad() {
        }
    }

    @Test
    public void childTagsOfTheModelsOwnNameAreItsChildren() {
        // Only the top node is a child of the body. The nested ones belong to a, in document
        // order.
        Node root = (Node) parse("<body><node id=\"a\"><node id=\"b\"/><node id=\"c\"/></node></body>", Node.class).body;
        assertEquals(1, root.nodes.size());
        Node a = root.nodes.get(0);
        assertEquals(2, a.nodes.size());
        assertEquals("b", a.nodes.get(0).id);
        assertEquals("c", a.nodes.get(1).id);
    }

    /** A request executed again reports the outcome of the new run. */
    @Test
    public void aRequestExecutedAgainReportsTheNewRun() {
        // One request object is run twice. The second run must report its own outcome, not the
        // first failure.
        LoginRequest request = new LoginRequest("tanaka0034", "aoba2024", null);
        String url = request.url;
        // Nothing is expected to listen on port 1. The failure code is 20001.
        request.url = "http://127.0.0.1:1/";
        assertEquals(20001, send(request).code);
        request.url = url;
        Reply again = send(request);
        assertEquals(0, again.code);
        assertEquals("tanaka0034", ((Account) again.body).accountId);
    }

    /** The member barcodes are ASCII digits whatever digits the device's language writes. */
    @Test
    public void barcodesUseAsciiDigitsInAnyLanguage() {
        Account account = (Account) send(new LoginRequest("tanaka0034", "aoba2024", null)).body;
        Locale locale = Locale.getDefault();
        try {
            // A locale whose number formatting uses non-ASCII digits. The default is restored in
            // finally so later tests are unaffected.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            account.afterLoad();
        } finally {
            Locale.setDefault(locale);
        }
        // The first entry must have a barcode, so the loop below checks at least one.
        assertNotNull(account.entries.get(0).barcode);
        for (Account.Entry entry : account.entries) {
            // Exactly thirteen ASCII digits. Entries without a barcode are allowed.
            assertTrue(entry.barcode, entry.barcode == null || entry.barcode.matches("[0-9]{13}"));
        }
    }

    /** A failed banner fetch leaves the coupon list as it was. */
    @Test
    public void failedBannerFetchKeepsTheCouponsReady() {
        // Checked first, so the check after the failure shows the failure left the list ready.
        assertTrue(CLApplication.instance.getCouponList().ready);
        ApiEndpoints.setBaseUrl("http://127.0.0.1:1/");
        final int[] failed = {0};
        CLApplication.instance.getRepository().fetchBanners(new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int i, String s) {
                failed[0] = i;
            }
        });
        // The wait rests on failure codes being non-zero.
        waitFor(() -> failed[0] != 0);
        assertTrue(CLApplication.instance.getCouponList().ready);
        assertFalse(CLApplication.instance.getBannerList().selected);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The size comes from rowTexts, so the footer is left out. Only the title view of each row
        // is read.
        for (int i = 0; i < rowTexts(list).size(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }
}
