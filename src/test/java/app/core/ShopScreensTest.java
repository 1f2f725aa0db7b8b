/*
 * Checks the store map page and the company picker through MainActivity and ModalActivity, using
 * the HistoryJobsTest helpers. WebView has no engine under Robolectric, so ShadowPostedWebView
 * takes the place of postUrl and keeps the last URL and form bytes in static fields. The map tests
 * read those fields after the modal opens. One of them sends the same bytes over HTTP itself to
 * see the page that comes back. The picker test changes the chosen company and checks that the
 * coupon list's title follows.
 */
package app.core;

import static app.history.HistoryJobsTest.closeModal;
import static app.history.HistoryJobsTest.openModal;
import static app.history.HistoryJobsTest.rowWith;
import static app.history.HistoryJobsTest.rows;
import static app.history.HistoryJobsTest.start;
import static app.history.HistoryJobsTest.tap;
import static app.history.HistoryJobsTest.tapRow;
import static app.history.HistoryJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import app.api.Account;
import app.api.request.ApiEndpoints;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;

/** The store map page and the company picker. */
public class ShopScreensTest extends AppTest {

    /** Records what the app posts to a WebView, which has no engine here. */
    @Implements(WebView.class)
    public static class ShadowPostedWebView extends ShadowWebView {
        /**
         * The fields are static because the WebView's shadow instance is created by Robolectric,
         * not by the test. Each post overwrites them, and nothing clears them between tests.
         */
        static String url;
        static byte[] data;

        /**
         * Replaces WebView.postUrl, so nothing is loaded; the call only records its arguments.
         */
        @Implementation
        protected void postUrl(String postedUrl, byte[] postedData) {
            url = postedUrl;
            data = postedData;
        }
    }

    @Test
    @Config(shadows = ShadowPostedWebView.class)
    public void theStoreMapPostsTheCompanyOfTheCard() throws Exception {
        MainActivity main = start("tanaka0034", "aoba2024");
        // As HomeFragment.showShopModal opens it for the card of a web member (store "0000").
        Account.Entry card = CLApplication.instance.getUserData().entries.get(0);
        StoreMapFragment map = new StoreMapFragment();
        // The head code and incorporate id of the first card are what the store map must post.
        map.setStoreInfo(card.head.headCode, card.head.incorporateId);
        ModalActivity.start(main, map);
        ActivityController<ModalActivity> modal = openModal(main);

        assertEquals("店舗マップ", ((TextView) modal.get().findViewById(R.id.titleBarTitleText)).getText().toString());
        // The page is posted to STORE_MAP_URL, not opened with a GET.
        assertEquals(ApiEndpoints.STORE_MAP_URL, ShadowPostedWebView.url);
        String form = new String(ShadowPostedWebView.data, StandardCharsets.UTF_8);
        // The form is compared only by its ending, so parameters before the head code are not
        // pinned down.
        assertTrue(form, form.endsWith("&headcode=1001&incorporateid=1000000001"));
        // The page the WebView gets for that form lists the company's stores.
        HttpURLConnection http = (HttpURLConnection) new URL(ShadowPostedWebView.url).openConnection();
        // With setDoOutput set to true, the request becomes a POST carrying the recorded form
        // bytes, as the WebView would have sent them.
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(ShadowPostedWebView.data);
        }
        try (InputStream in = http.getInputStream()) {
            // The page is decoded as Shift_JIS. It must list two of the company's stores and leave
            // out a store that belongs to another company.
            String page = new String(in.readAllBytes(), "Shift_JIS");
            assertTrue(page.contains("駅前店") && page.contains("本町店") && !page.contains("中央通り店"));
        }
        // The right title-bar item finishes the modal before closeModal checks it.
        tap(modal.get(), R.id.titleBarRightItemsLayout);
        closeModal(modal);
    }

    @Test
    @Config(shadows = ShadowPostedWebView.class)
    public void theStoreMapPostsItsLocationWithDecimalPointsInAnyLocale() {
        MainActivity main = start("tanaka0034", "aoba2024");
        Account.Entry card = CLApplication.instance.getUserData().entries.get(0);
        // The default locale is kept so that the finally block can restore it, and the German
        // locale does not leak into later tests.
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, so locale-dependent formatting would post
        // 35,681200 instead of 35.681200.
        Locale.setDefault(Locale.GERMANY);
        try {
            StoreMapFragment map = new StoreMapFragment();
            map.setStoreInfo(card.head.headCode, card.head.incorporateId);
            map.setLocation(35.6812, 139.7671);
            ModalActivity.start(main, map);
            ActivityController<ModalActivity> modal = openModal(main);
            String form = new String(ShadowPostedWebView.data, StandardCharsets.UTF_8);
            // Each coordinate is posted with six decimals: 35.6812 becomes 35.681200 and 139.7671
            // becomes 139.767100, even under the German locale.
            assertTrue(form, form.endsWith("&headcode=1001&incorporateid=1000000001&latitude=35.681200&longitude=139.767100"));
            tap(modal.get(), R.id.titleBarRightItemsLayout);
            closeModal(modal);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theCompanyPickerHandsTheChosenCompanyToTheCouponList() {
        MainActivity main = start("tanaka0034", "aoba2024");
        tap(main, R.id.tabItemCouponLayout);
        ListView coupons = (ListView) main.findViewById(R.id.fragmentLayout4).findViewById(R.id.commonListView);
        // The coupon tab counts as loaded once the fragment tagged dialog is no longer a
        // ProgressDialog and the list has at least one row.
        waitFor(() -> !(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof app.dialog.ProgressDialog)
                && coupons.getAdapter().getCount() > 0);

        // On the coupon tab, the right title-bar item starts the company picker as a modal.
        tap(main, R.id.titleBarRightItemsLayout);
        ActivityController<ModalActivity> modal = openModal(main);
        ListView companies = (ListView) modal.get().findViewById(R.id.commonListView);
        List<String> names = new ArrayList<>();
        for (View row : rows(companies)) {
            names.addAll(texts(row));
        }
        // The first row is the entry that stands for all companies.
        assertEquals("すべての会社", names.get(0));
        assertTrue(names.toString(), names.contains("ひまわりクリーニング"));
        // The current choice (all companies) is marked; a tapped company takes the mark.
        int marked = 0xFFDCDCDC;
        // The row of the current choice carries this background colour; the other rows are checked
        // against white.
        assertEquals(marked, ((ColorDrawable) rows(companies).get(0).getBackground()).getColor());
        int himawari = rowWith(companies, "ひまわりクリーニング");
        tapRow(companies, himawari);
        // A row is rebuilt from the adapter, so this colour reflects the adapter's choice after
        // the tap.
        assertEquals(marked, ((ColorDrawable) rows(companies).get(himawari).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) rows(companies).get(0).getBackground()).getColor());
        // Closing with the right item gives the chosen company back to the coupon list, whose
        // title is checked next.
        tap(modal.get(), R.id.titleBarRightItemsLayout);
        closeModal(modal);

        // The coupon list takes the chosen company: it is titled with it.
        assertEquals("ひまわりクリーニング", ((TextView) main.findViewById(R.id.titleBarTitleText1)).getText().toString());
    }
}
