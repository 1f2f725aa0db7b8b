/*
 * Tests the history tab's rules through a started app and the shared helpers of HistoryJobsTest:
 * the status filters, the paged fetch of slips while the list scrolls, month grouping of rows,
 * payment with and without points left, and SaleList merging on its own. The UI tests go through
 * start, openHistory and chooseStatus, then read the slips from
 * CLApplication.instance.getHistoryList(), so each check sees the state the last fetch left.
 * assertGroupedByMonth and drag are package-visible for other tests.
 */
package app.history;

import static app.history.HistoryJobsTest.chooseStatus;
import static app.history.HistoryJobsTest.closeModal;
import static app.history.HistoryJobsTest.idle;
import static app.history.HistoryJobsTest.openHistory;
import static app.history.HistoryJobsTest.openModal;
import static app.history.HistoryJobsTest.openSlip;
import static app.history.HistoryJobsTest.rows;
import static app.history.HistoryJobsTest.start;
import static app.history.HistoryJobsTest.tap;
import static app.history.HistoryJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import app.api.SaleList;
import app.api.SlipRecord;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;

/** The rules the history jobs rest on: status filter values, paging to the end, grouping by month. */
public class HistoryRulesTest extends AppTest {

    /** Checks that each slip row sits under the header of its month, months descending; returns the slip rows. */
    static int assertGroupedByMonth(ListView list) {
        // Header texts are collected in shown order; the last one is the header the following slip
        // rows must match.
        List<String> months = new ArrayList<>();
        int slips = 0;
        for (View row : rows(list)) {
            List<String> texts = texts(row);
            // A row without rowHistoryLayout counts as a month header; one with no text adds
            // nothing.
            if (row.findViewById(R.id.rowHistoryLayout) == null) {
                if (!texts.isEmpty()) {
                    months.add(texts.get(0));
                }
                continue;
            }
            slips++;
            // The date is found by its label prefix; get() fails the test if a slip row has none.
            String taken = texts.stream().filter(t -> t.startsWith("受付日時 ")).findFirst().get();
            // After the 5-character prefix, characters 5 to 15 hold the yyyy/MM/dd date. For
            // example, "2024/04/15" splits to 2024, 04 and 15. Parsing the month drops the zero,
            // so it matches a header "2024年4月". A slip before any header fails at months.get(-1).
            String[] ymd = taken.substring(5, 15).split("/");
            assertEquals(ymd[0] + "年" + Integer.parseInt(ymd[1]) + "月", months.get(months.size() - 1));
        }
        List<String> sorted = new ArrayList<>(months);
        // Sorting a copy by month() in descending order and comparing it with the shown order
        // proves the headers run newest first.
        sorted.sort((a, b) -> month(b) - month(a));
        assertEquals("each month once, newest first", sorted, months);
        // Equal counts mean no month header appears twice, as could happen if a later page opened
        // a month already shown.
        assertEquals(months.size(), months.stream().distinct().count());
        return slips;
    }

    private static int month(String title) {
        String[] parts = title.replace("月", "").split("年");
        // A title maps to year*12+month, so 2024年4月 gives 24288+4 = 24292, and comparing these
        // numbers orders months in time.
        return Integer.parseInt(parts[0]) * 12 + Integer.parseInt(parts[1]);
    }

    /** Drags the list by px in small steps, letting it lay out as a finger would. */
    static void drag(ListView list, int px) {
        // The list moves 10 px per step, so 3000 px takes 300 steps. Each step idles the main
        // looper for 10 ms, so the list lays out and binds the rows it passes.
        for (int moved = 0; moved < Math.abs(px); moved += 10) {
            list.scrollListBy(px > 0 ? 10 : -10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void eachStatusFilterListsOnlyItsSlips() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        Spinner spinner = (Spinner) main.findViewById(R.id.titleBarSpinner);
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            labels.add(spinner.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("すべての履歴", "お預かり中", "お渡し済", "キャンセル", "その他", "長期保管"), labels);

        // Each code pairs by index with the first five labels; -1 (all history) accepts any
        // status. The sixth label is checked afterwards by slip numbers.
        int[] statuses = {-1, 1, 3, 6, 0};
        for (int i = 0; i < statuses.length; i++) {
            chooseStatus(main, (String) labels.get(i));
            // Read right after chooseStatus, so it is the list that filter fetched.
            List<SlipRecord> listed = CLApplication.instance.getHistoryList().saleHeaders;
            assertFalse(labels.get(i) + " lists nothing", listed.isEmpty());
            for (SlipRecord slip : listed) {
                assertTrue(labels.get(i) + ": " + slip.slipNo, statuses[i] == -1 || slip.status == statuses[i]);
            }
            // The title bar shows the chosen label.
            assertEquals(labels.get(i), ((android.widget.TextView) main.findViewById(R.id.titleBarTitleText)).getText().toString());
        }
        chooseStatus(main, "長期保管");
        List<String> kept = new ArrayList<>();
        for (SlipRecord slip : CLApplication.instance.getHistoryList().saleHeaders) {
            kept.add(slip.slipNo);
        }
        // The long-term storage filter lists exactly these two slips, in this order.
        assertEquals(Arrays.asList("000184", "000232"), kept);
    }

    @Test
    public void pagingGoesOnToTheLastPageKeepingMonthsTogether() throws Exception {
        MainActivity main = start("tanaka0034", "aoba2024");
        ListView list = openHistory(main);
        chooseStatus(main, "すべての履歴");
        // The first page holds 10 slips.
        assertEquals(10, CLApplication.instance.getHistoryList().saleHeaders.size());
        assertEquals(10, assertGroupedByMonth(list));

        // Scrolling down to the downloading row fetches the next page, up to the last one.
        for (int expected : new int[]{20, 25}) {
            // The fetch finishes off the main thread, so each page gets a 20 s wall-clock
            // deadline. Pages end at 20 and then 25 slips.
            long end = System.currentTimeMillis() + 20000;
            while (CLApplication.instance.getHistoryList().saleHeaders.size() < expected) {
                assertTrue("page of " + expected + " not fetched", System.currentTimeMillis() < end);
                // A small drag up and a large drag down each round bring the downloading row back
                // into view, so the next fetch can start.
                drag(list, -100);
                drag(list, 3000);
                // The sleep gives the worker time before idle() runs what it posted to the main
                // thread.
                Thread.sleep(20);
                idle();
            }
            assertEquals(expected, CLApplication.instance.getHistoryList().saleHeaders.size());
        }
        // One more scroll after the last page. The count must stay at 25 and hasData() be false,
        // so no further page is fetched.
        drag(list, -100);
        drag(list, 3000);
        Thread.sleep(200);
        idle();
        assertEquals(25, CLApplication.instance.getHistoryList().saleHeaders.size());
        assertFalse(CLApplication.instance.getHistoryList().hasData());
        // The list ends with a slip: no downloading row once the last page is in, and the months
        // of the later pages joined the ones already shown.
        assertEquals(25, assertGroupedByMonth(list));
        List<View> rows = rows(list);
        assertTrue(rows.get(rows.size() - 2).findViewById(R.id.rowHistoryLayout) != null);  // the last is the list's footer
    }

    @Test
    public void withoutLongTermStorageThereIsNoKeepFilter() {
        MainActivity main = start("suzuki0034", "hima2024");
        openHistory(main);
        Spinner spinner = (Spinner) main.findViewById(R.id.titleBarSpinner);
        // This account offers five filters, one fewer than the account above.
        assertEquals(5, spinner.getAdapter().getCount());
        assertFalse(statusLabels(main).contains("長期保管"));
    }

    @Test
    public void withNoPointsLeftPaymentOpensThePageAtOnce() throws Exception {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);

        // All the points go on one slip, paid on the payment page (the test plays the browser).
        openSlip(main, "000135").findViewById(R.id.paymentButton).performClick();
        idle();
        // After the payment button, the top screen is the point-use screen with its switch.
        View pointUse = HistoryJobsTest.top(main).getView();
        pointUse.findViewById(R.id.pointSwitch).performClick();
        pointUse.findViewById(R.id.maymentButton).performClick();
        // The payment URL handed to the browser must carry the 1000 points.
        String page = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(page, page.contains("&point=1000&"));
        // Opening the URL with pay=1 pays the slip. The reply is decoded as Shift_JIS and must
        // show the completion text.
        try (java.io.InputStream in = new java.net.URL(page + "&pay=1").openStream()) {
            assertTrue(new String(in.readAllBytes(), "Shift_JIS").contains("お支払いが完了しました"));
        }

        // Another slip then has no points to offer: its payment button opens the page, without points.
        tap(main, R.id.titleBarLeftItemsLayout);
        tap(main, R.id.titleBarLeftItemsLayout);
        View receipt = openSlip(main, "000113");
        receipt.findViewById(R.id.paymentButton).performClick();
        idle();
        // The detail screen stays on top: no point-use screen opens, since no points are left.
        assertTrue(HistoryJobsTest.top(main) instanceof HistoryDetailFragment);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().contains("slipno=000113&")
                && !browser.getDataString().contains("point="));
    }

    /** A page that starts with a month not listed yet and ends with a listed one adds its slips to that month. */
    @Test
    public void aPageEndingInAListedMonthJoinsIt() {
        SaleList history = SaleList.create();
        history.saleHeaders.add(slip("000101", "20240415"));
        // The merge below runs with load mode 1 set on the history.
        history.changeLoadMode(1);
        SaleList page = new SaleList();
        page.saleHeaders.add(slip("000102", "20240520"));
        page.saleHeaders.add(slip("000103", "20240410"));
        history.mergeFrom(page);
        // The page's May slip adds a second month. Its April slip joins the April group, index 0
        // of groupedSales, after the listed slip instead of opening a third group.
        assertEquals(2, history.dates.size());
        assertEquals(2, history.groupedSales.size());
        List<String> april = new ArrayList<>();
        for (SlipRecord s : history.groupedSales.get(0)) {
            april.add(s.slipNo);
        }
        assertEquals(Arrays.asList("000101", "000103"), april);
    }

    private static SlipRecord slip(String slipNo, String takeDate) {
        SlipRecord slip = new SlipRecord();
        slip.headCode = "0034";
        slip.storeCode = "0001";
        slip.slipNo = slipNo;
        slip.takeDateRaw = takeDate;
        // afterLoad runs only after the raw fields are set, so whatever it derives sees these
        // values.
        slip.afterLoad();
        return slip;
    }

    /** The labels of the status list of the filter screen, opened and closed again. */
    private static List<String> statusLabels(MainActivity main) {
        // The right title-bar item opens the filter screen as a ModalActivity.
        tap(main, R.id.titleBarRightItemsLayout);
        ActivityController<ModalActivity> modal = openModal(main);
        List<String> labels = new ArrayList<>();
        for (View row : rows((ListView) modal.get().findViewById(R.id.statusListView))) {
            labels.addAll(texts(row));
        }
        // The left item is tapped, then the modal is closed, so the caller continues on the main
        // screen.
        tap(modal.get(), R.id.titleBarLeftItemsLayout);
        closeModal(modal);
        // The filter screen lists these five labels, with no long-term storage entry.
        assertEquals(Arrays.asList("すべて", "受付済", "お渡し済", "キャンセル", "その他"), labels);
        return labels;
    }
}
