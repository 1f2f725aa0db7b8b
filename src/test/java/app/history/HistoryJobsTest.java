/*
 * Runs the jobs of the history tab through MainActivity as a user would, and holds the helpers
 * that the cargo and shop tests import. start logs in and builds MainActivity, keeping its
 * controller in mainController. openModal pauses it and builds the ModalActivity from the last
 * started intent, and closeModal destroys the modal and resumes MainActivity. Every helper that
 * acts on the UI then runs the main looper with idle, so posted work and dialogs happen before the
 * next check. Row helpers build list rows straight from the adapter. That includes off-screen rows
 * and always reflects the adapter's current state.
 */
package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.SaleList;
import app.api.SlipRecord;
import app.core.StatusFilterFragment;
import app.navigation.TabNavigator;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;

/** The jobs of the history tab, from MainActivity against the stand-in, as a user would do them. */
public class HistoryJobsTest extends AppTest {

    // ------------------------------------------------------------------ helpers shared by the history, cargo and barcode tests

    static ActivityController<MainActivity> mainController;

    /**
     * Runs every task that is due on the main looper, so clicks, posted updates and dialogs take
     * effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in and starts MainActivity as the splash hands over to it; its controller is kept to pause it under modals. */
    public static MainActivity start(String accountId, String password) {
        // login must come first, because MainActivity is started as an already logged-in user.
        login(accountId, password);
        Intent intent = new Intent(CLApplication.instance, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_STATUS_CODE, 0);
        // setup() takes the activity through create, start, postCreate, resume and visible. The
        // controller is stored for openModal and closeModal, which throw if start has not run
        // first.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return mainController.get();
    }

    public static BaseFragment top(MainActivity main) {
        // The top fragment is the current fragment of the tab selected in the navigator.
        TabNavigator nav = main.getNavigator();
        return nav.getTabs()[nav.getCurrentIndex()].getFragment();
    }

    /** Opens the modal the app just started over a paused MainActivity, laid out before it asks for its data. */
    public static ActivityController<ModalActivity> openModal(Activity from) {
        // getNextStartedActivity removes the intent it returns. A second openModal without a new
        // start therefore fails with the no-screen-started message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(ModalActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is paused before the modal is created, in the same order as on a device
        // when one activity covers another.
        mainController.pause();
        ActivityController<ModalActivity> modal = Robolectric.buildActivity(ModalActivity.class, intent).create().start();
        // The modal is laid out after create and start but before resume, so its views have sizes
        // before it asks for its data.
        layout(modal.get());
        modal.postCreate(null).resume().visible();
        // It is laid out again once visible, because views added during resume would otherwise
        // never be measured.
        layout(modal.get());
        idle();
        return modal;
    }

    /** Lays the screen out at the display's size, as the first frame would. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Marking the whole tree for layout makes measure work again, even for views measured
        // before with the same specs.
        forceLayout(root);
        // The fixed size is 320 by 470, measured EXACTLY, so every test lays out at the same
        // screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The modal has finished itself: it goes away and MainActivity comes back, as on a device. */
    public static void closeModal(ActivityController<ModalActivity> modal) {
        // The modal must have finished itself, for example through its title-bar item or a
        // dialog's OK; the helper never finishes it.
        assertTrue("modal still open", modal.get().isFinishing());
        // Tearing the modal down before resuming MainActivity follows the order of a device and
        // lets MainActivity reload what the modal changed.
        modal.pause().stop().destroy();
        mainController.resume();
        idle();
    }

    /** The dialog on screen after the looper ran; fails when there is none. */
    public static AlertDialog dialog() {
        // Idling first lets a dialog posted by the last action show. Only the latest AlertDialog
        // is looked at, so older dialogs are ignored.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Waits for the dialog that a request's answer opens: until then the last dialog may be closed. */
    public static void waitForDialog(String message) {
        // The wait ends only on a showing dialog with this exact message. A confirmation that is
        // still the latest dialog, or a closed one, keeps it waiting.
        waitFor(() -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message(dialog).equals(message);
        });
    }

    public static String message(AlertDialog dialog) {
        // The shadow gives back the message that was set on the dialog builder.
        return shadowOf(dialog).getMessage().toString();
    }

    public static void press(AlertDialog dialog, int button) {
        // getButton returns null for a button the dialog lacks, and the click then fails with a
        // NullPointerException.
        dialog.getButton(button).performClick();
        idle();
    }

    public static void tap(Activity activity, int id) {
        // The view must exist in the activity; after the click the looper runs so that its effects
        // are visible.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Visible texts under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Walks the tree depth first, parents before their children. An invisible or gone view is
     * skipped together with everything under it, and empty texts are left out.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The views of a list's rows, as the list builds them. */
    public static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        // getView receives no view to reuse, so each call builds a new row from the adapter. The
        // rows are not the views on screen, and off-screen positions are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    public static int rowWith(ListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // A row matches when one of its texts equals the whole search text; a text that only
            // contains it does not match.
            if (texts(rows.get(i)).contains(text)) {
                return i;
            }
        }
        // The first matching row wins, and a missing text fails the test instead of returning -1.
        throw new AssertionError("no row with " + text);
    }

    public static void tapRow(ListView list, int position) {
        // The clicked view is built new from the adapter, and the position is passed as the item
        // id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static ListView historyList(MainActivity main) {
        // The history tab's fragment is laid out in fragmentLayout2.
        return (ListView) main.findViewById(R.id.fragmentLayout2).findViewById(R.id.commonListView);
    }

    /** Taps the history tab and waits for its first page. */
    static ListView openHistory(MainActivity main) {
        tap(main, R.id.tabItemHistoryLayout);
        // Needs loaded sale headers and more than one row in the adapter, so the list has more
        // than a single entry before any test reads it.
        waitFor(() -> CLApplication.instance.getHistoryList().saleHeaders.size() > 0 && historyList(main).getAdapter().getCount() > 1);
        return historyList(main);
    }

    /** The slip rows of the history list: list position of the row showing the slip. */
    static int positionOf(ListView list, String slipNo) {
        // The list's adapter wraps a SectionedAdapter in a HeaderViewListAdapter. Positions are
        // walked in the wrapped adapter.
        SectionedAdapter adapter = (SectionedAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        SaleList data = CLApplication.instance.getHistoryList();
        for (int p = 0; p < adapter.getCount(); p++) {
            SectionedAdapter.ListRow row = adapter.getRow(p);
            // Header rows are skipped. A row whose section index lies beyond the grouped sales
            // cannot be looked up, so the guard skips it too.
            if (!row.isHeader() && row.sectionIndex < data.groupedSales.size()
                    && data.groupedSales.get(row.sectionIndex).get(row.itemIndex).slipNo.equals(slipNo)) {
                return p;
            }
        }
        throw new AssertionError("slip " + slipNo + " not listed");
    }

    static SlipRecord slip(String headCode, String slipNo) {
        // Both head code and slip number must match; a slip number alone is not used as the key.
        for (SlipRecord slip : CLApplication.instance.getHistoryList().saleHeaders) {
            if (slip.headCode.equals(headCode) && slip.slipNo.equals(slipNo)) {
                return slip;
            }
        }
        throw new AssertionError("slip " + slipNo + " not loaded");
    }

    /** The page of the pager that shows the loaded receipt (the others show only their date). */
    static View currentPage(HistoryDetailFragment detail) {
        // The pager holds several pages, but only the page of the loaded receipt has an adapter on
        // its list. null means no receipt has loaded yet, and callers wait on that.
        ViewGroup pager = (ViewGroup) detail.getView().findViewById(R.id.detailViewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((ListView) page.findViewById(R.id.listView)).getAdapter() != null) {
                return page;
            }
        }
        return null;
    }

    /** Taps the slip's row and waits for its receipt. */
    static View openSlip(MainActivity main, String slipNo) {
        ListView list = historyList(main);
        // Tapping the slip's row pushes the detail screen, which loads the receipt afterwards.
        tapRow(list, positionOf(list, slipNo));
        // The wait needs both the detail fragment on top and a loaded page, because the fragment
        // appears before its receipt arrives.
        waitFor(() -> top(main) instanceof HistoryDetailFragment && currentPage((HistoryDetailFragment) top(main)) != null);
        return currentPage((HistoryDetailFragment) top(main));
    }

    /** Texts of the receipt's rows (items, totals, payments, receivable). */
    static List<String> receiptTexts(View page) {
        List<String> out = new ArrayList<>();
        // All rows of the receipt are flattened into one list of texts, in row order.
        for (View row : rows((ListView) page.findViewById(R.id.listView))) {
            out.addAll(texts(row));
        }
        return out;
    }

    static View itemRow(View page, String tagNo) {
        ListView list = (ListView) page.findViewById(R.id.listView);
        // rowWith and get each build the rows from the adapter, so the view returned here is a
        // newly built row.
        return rows(list).get(rowWith(list, tagNo));
    }

    static void chooseStatus(MainActivity main, String label) {
        Spinner spinner = (Spinner) main.findViewById(R.id.titleBarSpinner);
        // The label is compared with equals against each spinner item, so it must match an item
        // exactly.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(label)) {
                Object before = CLApplication.instance.getHistoryList();
                spinner.setSelection(i);
                idle();
                // Choosing a status reloads the history, and the reload is seen when the app's
                // list becomes a different object.
                waitFor(() -> CLApplication.instance.getHistoryList() != before);
                // A second idle lets the screen apply the new list before the caller reads it.
                idle();
                return;
            }
        }
        throw new AssertionError("no status " + label);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void historyListGroupsSlipsByMonthMarksNewOnesAndReloads() {
        // Checks month grouping, the NEW mark and the reload item on the first page of the
        // history.
        MainActivity main = start("tanaka0034", "aoba2024");
        ListView list = openHistory(main);

        // Every slip row sits under the header of the month it was taken in; a slip with a push
        // not yet opened is marked NEW, a slip already read is not.
        String month = null;
        // A row without rowHistoryLayout is a month header. A header with no visible text keeps
        // the month that was read before it.
        int slips = 0;
        for (View row : rows(list)) {
            List<String> texts = texts(row);
            if (row.findViewById(R.id.rowHistoryLayout) == null) {
                month = texts.isEmpty() ? month : texts.get(0);
                continue;
            }
            slips++;
            String taken = texts.stream().filter(t -> t.startsWith("受付日時 ")).findFirst().get();
            // The prefix of the date text is five characters, so characters 5 to 15 are the
            // yyyy/MM/dd date. parseInt drops a leading zero, so a month of 03 must sit under a
            // header ending in 3月.
            String[] ymd = taken.substring(5, 15).split("/");
            assertEquals(ymd[0] + "年" + Integer.parseInt(ymd[1]) + "月", month);
        }
        // The first page lists eight slip rows.
        assertEquals(8, slips);
        assertTrue(texts(rows(list).get(positionOf(list, "000113"))).contains("NEW"));
        assertFalse(texts(rows(list).get(positionOf(list, "000135"))).contains("NEW"));

        // The reload item of the title bar fetches the list again.
        Object before = CLApplication.instance.getHistoryList();
        // The left title-bar item reloads the list. Because the test compares object identity, the
        // wait ends when a new list replaces the old one.
        tap(main, R.id.titleBarLeftItemsLayout);
        waitFor(() -> CLApplication.instance.getHistoryList() != before);
        idle();
        assertEquals(8, CLApplication.instance.getHistoryList().saleHeaders.size());
    }

    @Test
    public void aHistoryListAndItsFilterRecreatedWithSavedStateAreShownAgain() {
        MainActivity main = start("tanaka0034", "aoba2024");
        // The row count of the tab's own list is the count the recreated fragment must show.
        int shown = openHistory(main).getAdapter().getCount();
        HistoryFragment history = new HistoryFragment();
        withSavedState(history);
        // The extra fragment is pushed onto the history tab, and going to home and back makes it
        // the displayed screen that loads the list.
        top(main).pushFragment(history);
        idle();
        tap(main, R.id.tabItemHomeLayout);
        tap(main, R.id.tabItemHistoryLayout);
        waitFor(() -> ((ListView) history.getView().findViewById(R.id.commonListView)).getAdapter().getCount() == shown);

        // The status filter gets its header flag and goes through withSavedState before it is
        // started in a modal.
        StatusFilterFragment filter = new StatusFilterFragment();
        filter.setShowHeader(true);
        withSavedState(filter);
        ModalActivity.start(main, filter);
        ActivityController<ModalActivity> modal = openModal(main);
        // The first row of the shop list is the entry that stands for all shops, and the status
        // list has more than one row.
        assertTrue(texts(rows((ListView) modal.get().findViewById(R.id.commonListView)).get(0)).contains("すべてのお店"));
        assertTrue(rows((ListView) modal.get().findViewById(R.id.statusListView)).size() > 1);
    }

    @Test
    public void filterByShopAndStatusAndShowTheTitle() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);

        // The right title-bar item on the history tab opens the filter of shop and status as a
        // modal.
        tap(main, R.id.titleBarRightItemsLayout);
        ActivityController<ModalActivity> modal = openModal(main);
        ListView shops = (ListView) modal.get().findViewById(R.id.commonListView);
        ListView statuses = (ListView) modal.get().findViewById(R.id.statusListView);
        assertTrue(texts(rows(shops).get(0)).contains("すべてのお店"));
        tapRow(shops, rowWith(shops, "本町店"));
        tapRow(statuses, rowWith(statuses, "すべて"));
        // The list is kept before the modal closes, because the filter takes effect and reloads
        // when the right item finishes it.
        Object before = CLApplication.instance.getHistoryList();
        tap(modal.get(), R.id.titleBarRightItemsLayout);
        closeModal(modal);
        waitFor(() -> CLApplication.instance.getHistoryList() != before);
        idle();

        // Every status of the one shop is listed.
        List<SlipRecord> listed = CLApplication.instance.getHistoryList().saleHeaders;
        // With one shop and every status, seven slips load, and each of them has store code 0002.
        assertEquals(7, listed.size());
        for (SlipRecord slip : listed) {
            assertEquals("0002", slip.storeCode);
        }
        // Both status 3 and status 6 are present, which shows that statuses are mixed rather than
        // filtered down to one.
        assertTrue(listed.stream().anyMatch(s -> s.status == 3) && listed.stream().anyMatch(s -> s.status == 6));
        // The title names the filter, and tapping it shows it in a dialog.
        assertEquals("すべての履歴", ((TextView) main.findViewById(R.id.titleBarTitleText)).getText().toString());
        // Tapping the centre of the title opens a dialog whose message is the same filter text the
        // title shows.
        tap(main, R.id.titleBarCenterItemsLayout);
        AlertDialog dialog = dialog();
        assertEquals("絞り込み条件", shadowOf(dialog).getTitle().toString());
        assertEquals("すべての履歴", message(dialog));
    }

    @Test
    public void receiptShowsItemsTotalsBarcodeAndPagesOn() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        // Every status is chosen before the slip is opened, and chooseStatus waits for that
        // reload.
        chooseStatus(main, "すべての履歴");
        View page = openSlip(main, "000110");

        List<String> receipt = receiptTexts(page);
        // The receipt's rows must hold the item tag, names and prices, the subtotal and tax, the
        // balances and the invoice number.
        for (String text : new String[]{"A-1020", "ジャケット（ベージュ）", "900円", "コート（ベージュ）（撥水加工）", "1,800円",
                "小計（2点）", "2,700円", "内消費税", "245円", "合計", "未収残高", "掛売残高", "0円", "T1234567890123"}) {
            assertTrue(text + " in " + receipt, receipt.contains(text));
        }
        assertTrue(texts(page).contains("獲得ポイント 27pt"));
        // The receivable and payment marks show for this slip, while the on-account mark is gone.
        assertEquals(View.VISIBLE, page.findViewById(R.id.statusReceivableImageView).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.statusPaymentImageView).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.statusOnAccountImageView).getVisibility());
        // Not yet paid and payable by app: the balloon points at the payment button.
        assertEquals(View.VISIBLE, top(main).getView().findViewById(R.id.baloonLayoutRight).getVisibility());
        // Receipts on both sides of this one: both arrows show.
        assertEquals(View.VISIBLE, page.findViewById(R.id.prevButton).getVisibility());
        // The receipt barcode is drawn later than the rest of the page, so the test waits for a
        // BitmapDrawable.
        ImageView barcode = (ImageView) page.findViewById(R.id.barcodeView);
        waitFor(() -> barcode.getDrawable() instanceof BitmapDrawable);

        // The add-on names of an item, in a dialog.
        itemRow(page, "A-1021").findViewById(R.id.additionalFunctionButton).performClick();
        // The item's add-on button opens a dialog that lists its add-on names.
        assertEquals("撥水加工", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Paging to another receipt loads it: the discount names of its item, in a dialog.
        HistoryDetailFragment detail = (HistoryDetailFragment) top(main);
        ViewPager pager = (ViewPager) detail.getView().findViewById(R.id.detailViewPager);
        // Pager positions follow the order of the sale headers, so the index of slip 000119 of
        // head 1001 is the page to show.
        pager.setCurrentItem(CLApplication.instance.getHistoryList().saleHeaders.indexOf(slip("1001", "000119")), true);
        // Paging loads that receipt afterwards, and the wait ends when the loaded page shows the
        // expected item.
        waitFor(() -> currentPage(detail) != null && receiptTexts(currentPage(detail)).contains("A-1009"));
        itemRow(currentPage(detail), "A-1009").findViewById(R.id.discountButton).performClick();
        assertEquals("会員割引、120円引き", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Reaching the second-to-last page fetches the next page of the history.
        int count = pager.getAdapter().getCount();
        // Moving to the second-to-last page fetches the next page of the history, which adds pages
        // to the pager adapter.
        pager.setCurrentItem(count - 2, true);
        waitFor(() -> pager.getAdapter().getCount() > count);
        // After that fetch, twenty sale headers are loaded in all.
        assertEquals(20, CLApplication.instance.getHistoryList().saleHeaders.size());
    }

    @Test
    public void callTheStoreOfTheReceipt() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        View page = openSlip(main, "000135");

        // Without the call permission the app asks for it; granted, the store is called.
        page.findViewById(R.id.phoneButton).performClick();
        // The phone button asks for the call permission first, and the request can be read from
        // MainActivity's shadow.
        idle();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(CLApplication.instance).grantPermissions(Manifest.permission.CALL_PHONE);
        // The test grants the permission and then delivers the result itself, with request code
        // 150 and a grant result of 0, PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(150, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        AlertDialog dialog = dialog();
        assertEquals("クリーニングあおば 駅前店に電話をかけますか？", message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog starts an ACTION_CALL intent with the store's tel: URI.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:03-1111-2201", call.getDataString());
    }

    @Test
    public void reserveTheReturnOfTheItems() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        View page = openSlip(main, "000110");
        // This slip offers return reservation, and its locker button is gone.
        assertEquals(View.GONE, page.findViewById(R.id.lockerButton).getVisibility());

        page.findViewById(R.id.returnReserveButton).performClick();
        idle();
        ActivityController<ModalActivity> modal = openModal(main);
        ListView items = (ListView) modal.get().findViewById(R.id.listView);
        // The return screen lists the slip's two items; the second row is the coated coat.
        assertEquals(2, items.getAdapter().getCount());
        assertTrue(texts(rows(items).get(1)).contains("コート（ベージュ）（撥水加工）"));
        tap(modal.get(), R.id.registerButton);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("返却予約が完了しました", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(modal);

        // The history row shows the reservation, and so does the receipt once loaded again.
        assertTrue(slip("1001", "000110").reserveFlag);
        // The flag is set on the loaded slip once the modal closes, and the receipt shows the mark
        // only after it has loaded again.
        HistoryDetailFragment detail = (HistoryDetailFragment) top(main);
        waitFor(() -> currentPage(detail) != null
                && itemRow(currentPage(detail), "A-1020").findViewById(R.id.reserveImageView).getVisibility() == View.VISIBLE);

        // Back on the list, the title answers taps again.
        tap(main, R.id.titleBarLeftItemsLayout);
        // The left title-bar item goes back to the list, and the centre of the title must open its
        // filter dialog again.
        assertTrue(top(main) instanceof HistoryFragment);
        tap(main, R.id.titleBarCenterItemsLayout);
        assertEquals("絞り込み条件", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void registerAndCancelLockerPickupFromTheMenu() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        openSlip(main, "000135");

        // On the receipt, the right title-bar item opens a menu whose first row is locker pickup.
        tap(main, R.id.titleBarRightItemsLayout);
        ListView menu = (ListView) top(main).getView().findViewById(R.id.listView);
        assertEquals("ロッカー受け取り", texts(rows(menu).get(0)).get(0));
        tapRow(menu, 0);
        ActivityController<ModalActivity> modal = openModal(main);
        // Nothing is booked yet, so the cancel button is gone.
        assertEquals(View.GONE, modal.get().findViewById(R.id.cancelButton).getVisibility());
        tap(modal.get(), R.id.registerButton);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(message(dialog()).startsWith("ロッカーでのお受け取りを受け付けました。"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(modal);

        // Back on the receipt, loaded again: the item is booked for the locker, which the screen can cancel.
        waitFor(() -> top(main) instanceof HistoryDetailFragment && currentPage((HistoryDetailFragment) top(main)) != null
                && texts(itemRow(currentPage((HistoryDetailFragment) top(main)), "A-1013")).contains("来店確定日"));
        // The item's row changes its date label once the receipt reloads, and that is how the
        // locker booking shows.
        tap(main, R.id.titleBarRightItemsLayout);
        tapRow((ListView) top(main).getView().findViewById(R.id.listView), 0);
        modal = openModal(main);
        assertEquals(View.VISIBLE, modal.get().findViewById(R.id.cancelButton).getVisibility());
        // The booked item is offered for cancelling but not chosen, also when the screen comes back
        // from the background; the user chooses it.
        ListView items = (ListView) modal.get().findViewById(R.id.listView);
        // The booked item is listed but not ticked; the row is rebuilt from the adapter, so this
        // is the adapter's state.
        assertFalse(((android.widget.CheckBox) rows(items).get(0).findViewById(R.id.checkbox)).isChecked());
        // A full trip through the background and back must not tick the item or enable the cancel
        // button.
        modal.pause().stop().restart().start().resume();
        idle();
        assertFalse(((android.widget.CheckBox) rows(items).get(0).findViewById(R.id.checkbox)).isChecked());
        assertFalse(modal.get().findViewById(R.id.cancelButton).isEnabled());
        // Ticking the item is what enables cancelling.
        tapRow(items, 0);
        tap(modal.get(), R.id.cancelButton);
        assertEquals("ロッカー受け取りをキャンセルしますか？", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The result dialog replaces the confirmation only after the request answers, so the test
        // waits for its message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message(dialog()).equals("ロッカーでのお受け取りを取り消しました。"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(modal);
        // After the cancel, the reloaded row goes back to the label of its expected finishing
        // date.
        waitFor(() -> top(main) instanceof HistoryDetailFragment && currentPage((HistoryDetailFragment) top(main)) != null
                && texts(itemRow(currentPage((HistoryDetailFragment) top(main)), "A-1013")).contains("仕上がり予定日"));
    }

    @Test
    public void theSecondTitleBarImagesShowWhatTheScreenSets() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        BaseFragment history = top(main);
        // Both second title-bar images take the drawables that the fragment sets, which the shadow
        // reports by resource id.
        history.setRightImage2(R.drawable.ic_status_got);
        history.setLeftImage2(R.drawable.ic_status_payment);
        ImageView right = (ImageView) main.findViewById(R.id.titleBarRightImage2);
        ImageView left = (ImageView) main.findViewById(R.id.titleBarLeftImage2);
        assertEquals(R.drawable.ic_status_got, shadowOf(right.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_status_payment, shadowOf(left.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void payWithPointsOnThePaymentPage() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        View page = openSlip(main, "000113");

        // The payment button pushes the point-use screen onto the current tab.
        page.findViewById(R.id.paymentButton).performClick();
        idle();
        BaseFragment pointUse = top(main);
        assertTrue(pointUse instanceof PointUseFragment);
        List<String> texts = texts(pointUse.getView());
        assertTrue(texts.toString(), texts.contains("お支払い金額 450円") && texts.contains("利用可能ポイント 450pt"));

        // Switched on, the points field starts at all the points; it must hold a number of at most those.
        pointUse.getView().findViewById(R.id.pointSwitch).performClick();
        // Switched on, the field starts with all 450 available points.
        EditText points = (EditText) pointUse.getView().findViewById(R.id.usePointEditText);
        assertEquals("450", points.getText().toString());
        // An empty field is refused with a message asking for points.
        points.setText("");
        pointUse.getView().findViewById(R.id.maymentButton).performClick();
        assertEquals("利用ポイントを入力してください", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Points start switched off on this receipt; switched on, the field still takes six digits at most.
        points.setText("12345678901");
        // An eleven-digit entry is cut to its first six digits, 123456, which is still above the
        // 450 points available.
        assertEquals("123456", points.getText().toString());
        pointUse.getView().findViewById(R.id.maymentButton).performClick();
        assertEquals("利用可能ポイントを超えています", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // 460 is only ten above the 450 available, and it is refused the same way.
        points.setText("460");
        pointUse.getView().findViewById(R.id.maymentButton).performClick();
        assertEquals("利用可能ポイントを超えています", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // 300 fits within 450, so pay opens the browser instead of a dialog.
        points.setText("300");
        pointUse.getView().findViewById(R.id.maymentButton).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        // The payment URL starts with the base URL and the slip's head code, store code and slip
        // number. It carries point=300 and ends with the device and app parameters.
        assertTrue(url, url.startsWith(app.api.request.ApiEndpoints.baseUrl + "?headcode=1001&storecode=0001&slipno=000113&"));
        assertTrue(url, url.contains("&point=300&") && url.endsWith("device_type=02&app_ver=8.8.0"));
    }

    @Test
    public void aReceiptRowShownAgainForAnotherRowKeepsNothingOfTheTaxOrInvoiceRow() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        View page = openSlip(main, "000110");
        ListView list = (ListView) page.findViewById(R.id.listView);
        // Four rows are found by their texts: tax, total, invoice number and remaining balance.
        int tax = rowWith(list, "内消費税"), total = rowWith(list, "合計");
        int invoice = rowWith(list, "T1234567890123"), rest = rowWith(list, "未収残高");

        // The list hands the view of a row scrolled away to a row of the same kind.
        View taxRow = list.getAdapter().getView(tax, null, list);
        // A row built without a view to reuse shows the tax row's sub name.
        assertEquals(View.VISIBLE, taxRow.findViewById(R.id.itemNameSubTextView).getVisibility());
        // The total row built into the reused tax row must show exactly what a newly built total
        // row shows.
        assertEquals(texts(list.getAdapter().getView(total, null, list)), texts(list.getAdapter().getView(total, taxRow, list)));

        View invoiceRow = list.getAdapter().getView(invoice, null, list);
        // The text size of a newly built balance row is the reference.
        float size = ((TextView) list.getAdapter().getView(rest, null, list).findViewById(R.id.itemNameTextView)).getTextSize();
        View restRow = list.getAdapter().getView(rest, invoiceRow, list);
        // A balance row built into a reused invoice row must keep that size exactly, with a delta
        // of 0.
        assertEquals(size, ((TextView) restRow.findViewById(R.id.itemNameTextView)).getTextSize(), 0f);
    }

    @Test
    public void answerTheQuestionOfAnItemWithItsImages() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        View page = openSlip(main, "000135");

        itemRow(page, "A-1013").findViewById(R.id.imageButton).performClick();
        // The item's image button starts the question modal, which shows the question text and
        // loads its image afterwards.
        idle();
        ActivityController<ModalActivity> modal = openModal(main);
        assertTrue(texts(modal.get().getWindow().getDecorView()).contains("胸元に落ちにくいシミがあります。シミ抜き（800円）を追加しますか？"));
        ImageView image = (ImageView) modal.get().findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);

        // Each answer is confirmed first; declining the confirmation sends nothing.
        tap(modal.get(), R.id.cancelButton);
        // Each answer asks for confirmation first; declining leaves the modal open and sends
        // nothing.
        assertEquals("「今回はしない」でよろしいですか？", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(modal.get().isFinishing());
        tap(modal.get(), R.id.okButton);
        assertEquals("「お願いする」でよろしいですか？", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming sends the answer, and the sent message appears only after the server answers.
        waitForDialog("「お願いする」を送信しました");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(modal);

        // The receipt, loaded again, has the extra work and its price.
        HistoryDetailFragment detail = (HistoryDetailFragment) top(main);
        // The reloaded receipt lists the item with the extra work, and a price of 2,000 yen
        // appears among its rows.
        waitFor(() -> currentPage(detail) != null && receiptTexts(currentPage(detail)).contains("ワンピース（白）（シミ抜き）"));
        assertTrue(receiptTexts(currentPage(detail)).contains("2,000円"));
    }

    @Test
    public void anItemQuestionWithoutAnOkLabelOffersTheOtherAnswer() {
        MainActivity main = start("tanaka0034", "aoba2024");
        openHistory(main);
        View page = openSlip(main, "000135");

        // The question came without the label of its OK answer, as when the server leaves it out.
        View button = itemRow(page, "A-1013").findViewById(R.id.imageButton);
        ((app.api.ItemDetail) button.getTag()).dialogInfo.okButtonName = null;
        // The question object is the button's tag, and its OK label is set to null before the
        // click.
        button.performClick();
        idle();
        ActivityController<ModalActivity> modal = openModal(main);
        // Without an OK label the OK button is gone, and only the other answer is offered, with
        // its own confirmation.
        assertEquals(View.GONE, modal.get().findViewById(R.id.okButton).getVisibility());
        assertEquals(View.VISIBLE, modal.get().findViewById(R.id.cancelButton).getVisibility());
        tap(modal.get(), R.id.cancelButton);
        assertEquals("「今回はしない」でよろしいですか？", message(dialog()));
    }
}
