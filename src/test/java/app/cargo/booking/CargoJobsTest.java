/*
 * Drives the pickup booking, delivery request and locker barcode screens through MainActivity as a
 * user would, using the tap, modal and dialog helpers of HistoryJobsTest. Each test logs in with
 * start, then opens a ModalActivity either from a button on the home card or from a fragment it
 * builds itself. It answers the screen's dialogs and closes it with closeModal, which asserts that
 * the screen has finished itself. The booking and delivery tests make a full round trip: register,
 * reopen to see the saved state, then cancel. Some of them also check that a pause and resume
 * rebuilds the form instead of adding a second one.
 */
package app.cargo.booking;

import static app.history.HistoryJobsTest.closeModal;
import static app.history.HistoryJobsTest.dialog;
import static app.history.HistoryJobsTest.message;
import static app.history.HistoryJobsTest.openModal;
import static app.history.HistoryJobsTest.press;
import static app.history.HistoryJobsTest.rows;
import static app.history.HistoryJobsTest.start;
import static app.history.HistoryJobsTest.tap;
import static app.history.HistoryJobsTest.texts;
import static app.history.HistoryJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.Account;
import app.api.request.CargoBookingRegisterRequest;
import app.history.HistoryJobsTest;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;

/** Pickup booking, delivery request and the locker barcode, from the buttons and menu of the home card. */
public class CargoJobsTest extends AppTest {

    /** Taps the button of the home card (the member's first shop) that has the label. */
    static ActivityController<ModalActivity> tapCardButton(MainActivity main, String label) {
        // findViewsWithText with FIND_VIEWS_WITH_TEXT collects every view under the home card
        // container whose text contains the label, ignoring case. Only the first match is clicked,
        // and get(0) throws when no view has the label.
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.fragmentLayout1).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The click only asks to start ModalActivity, so openModal takes that started intent and
        // drives the modal's lifecycle here.
        return openModal(main);
    }

    /**
     * Any dialog that is showing satisfies the wait, whatever its message. Use the overload with a
     * message when an earlier dialog may still be on screen.
     */
    static void waitForDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * Matching the message lets a test wait past a confirmation dialog until the dialog opened by
     * the server's answer appears.
     */
    static void waitForDialog(String message) {
        HistoryJobsTest.waitForDialog(message);
    }

    /**
     * The view with this id must be a TextView; a missing view fails with a NullPointerException.
     */
    static String text(ActivityController<ModalActivity> modal, int id) {
        return ((TextView) modal.get().findViewById(id)).getText().toString();
    }

    /**
     * Books a pickup, reopens the screen to see the booking and cancel it, then checks that the
     * empty form comes back.
     */
    @Test
    public void bookAPickupAndCancelIt() {
        MainActivity main = start("tanaka0034", "aoba2024");

        ActivityController<ModalActivity> modal = tapCardButton(main, "集荷予約");
        // The form is built after the screen's data arrives, so the test waits for the register
        // button to exist before reading anything.
        waitFor(() -> modal.get().findViewById(R.id.registerButton) != null);
        assertEquals("駅前店", text(modal, R.id.shopNameTextView));
        NumberPicker dates = (NumberPicker) modal.get().findViewById(R.id.requestdate);
        // The second displayed date is kept so that it can be compared with the booked date once
        // the screen is reopened.
        String date = dates.getDisplayedValues()[1];
        dates.setValue(1);
        assertEquals("集荷を予約する", text(modal, R.id.registerButton));
        tap(modal.get(), R.id.registerButton);
        waitForDialog();
        assertEquals("集荷予約が完了しました", message(dialog()));
        // OK on the completion dialog must finish the modal, since closeModal asserts that it is
        // finishing.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(modal);

        // Opened again, the screen shows the booking and offers to cancel it.
        ActivityController<ModalActivity> booked = tapCardButton(main, "集荷予約");
        waitFor(() -> booked.get().findViewById(R.id.registerButton) != null);
        assertEquals(date, text(booked, R.id.requestDateTextView));
        // The test never touches the time picker, so this is the time slot the form had selected
        // when the booking was made.
        assertEquals("午前（9時～12時）", text(booked, R.id.requestTimeTextView));
        assertEquals("集荷予約をキャンセルする", text(booked, R.id.registerButton));
        tap(booked.get(), R.id.registerButton);
        // The confirmation opens on the tap itself, so dialog() finds it without waiting for a
        // request.
        assertEquals("集荷予約をキャンセルしますか？", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The confirmation stays the latest dialog until the cancel request answers, so the wait
        // matches the result message.
        waitForDialog("集荷予約をキャンセルしました");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(booked);

        ActivityController<ModalActivity> again = tapCardButton(main, "集荷予約");
        waitFor(() -> again.get().findViewById(R.id.registerButton) != null);
        assertEquals("集荷を予約する", text(again, R.id.registerButton));
        // Back on screen (after the lock screen, say), it loads again and shows one form, not two.
        View form = again.get().findViewById(R.id.registerButton);
        // Pausing and resuming makes the screen load again; the next line waits for a register
        // button that is a different view from the one kept above.
        again.pause().resume();
        waitFor(() -> again.get().findViewById(R.id.registerButton) != form);
        // One child in the contents container shows that the reloaded form replaced the old one
        // instead of being added after it.
        assertEquals(1, ((android.view.ViewGroup) again.get().findViewById(R.id.contents)).getChildCount());
    }

    /**
     * A booking the server refuses shows its error inside the booking screen and leaves the screen
     * open.
     */
    @Test
    public void aFailedBookingIsShownInTheBookingScreen() {
        MainActivity main = start("suzuki0034", "hima2024");
        ActivityController<ModalActivity> modal = tapCardButton(main, "集荷予約");
        waitFor(() -> modal.get().findViewById(R.id.registerButton) != null);

        // Meanwhile the same pickup is booked from elsewhere: the server refuses the second one.
        Account.Entry shop = CLApplication.instance.getUserData().entries.get(0);
        NumberPicker dates = (NumberPicker) modal.get().findViewById(R.id.requestdate);
        // Removing non-digits from the first displayed date and keeping its first eight digits
        // gives the day string that the request takes.
        String day = dates.getDisplayedValues()[0].replaceAll("\\D", "").substring(0, 8);
        // Code 0 from this direct request means the day is now booked, so the tap below is a
        // second booking that the server refuses.
        assertEquals(0, send(new CargoBookingRegisterRequest(shop.head.incorporateId, shop, day, "1", 0)).code);

        tap(modal.get(), R.id.registerButton);
        waitForDialog();
        assertEquals("既に集荷予約があります。", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // After the error the modal stays open, and MainActivity shows no error dialog of its own.
        assertFalse(modal.get().isFinishing());
        assertFalse(main.isErrorDialogShown());
    }

    /**
     * Requests delivery of the listed slips, checks that the history marks them, then cancels from
     * the reopened screen.
     */
    @Test
    public void requestADeliveryAndCancelIt() {
        MainActivity main = start("tanaka0034", "aoba2024");

        ActivityController<ModalActivity> modal = tapCardButton(main, "配達依頼");
        waitFor(() -> modal.get().findViewById(R.id.registerButton) != null);
        ListView items = (ListView) modal.get().findViewById(R.id.listView);
        List<String> listed = new ArrayList<>();
        // Rows are built from the adapter, so off-screen rows are included; all their texts are
        // gathered into one list.
        for (View row : rows(items)) {
            listed.addAll(texts(row));
        }
        // The gathered texts are the failure message, so a missing slip shows what the list held
        // instead.
        assertTrue(listed.toString(), listed.contains("A-1009") && listed.contains("A-1013"));
        tap(modal.get(), R.id.registerButton);
        waitForDialog();
        assertEquals("配達依頼が完了しました", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(modal);

        // The history, shown again, has the slips marked for delivery.
        tap(main, R.id.tabItemHistoryLayout);
        // The history only counts once the slip with head code 1001 and slip 000119 has loaded
        // with its delivery flag set.
        waitFor(() -> CLApplication.instance.getHistoryList().saleHeaders.stream()
                .anyMatch(s -> s.slipNo.equals("000119") && s.headCode.equals("1001") && s.deliveryFlag));

        // tapCardButton searches the home tab's container, so the home tab must be shown again
        // first.
        tap(main, R.id.tabItemHomeLayout);
        ActivityController<ModalActivity> requested = tapCardButton(main, "配達依頼");
        waitFor(() -> requested.get().findViewById(R.id.registerButton) != null);
        assertTrue(text(requested, R.id.requestTextView).contains("ワンピース（白）"));
        assertEquals("配達依頼をキャンセルする", text(requested, R.id.registerButton));
        tap(requested.get(), R.id.registerButton);
        assertEquals("配達依頼をキャンセルしますか？", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForDialog("配達依頼をキャンセルしました");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        closeModal(requested);
    }

    /**
     * The booking fragment goes through withSavedState before it is given its shop entry and
     * started in a modal; it must still show the empty booking form.
     */
    @Test
    public void aBookingScreenRecreatedWithSavedStateShowsItsForm() {
        MainActivity main = start("tanaka0034", "aoba2024");
        CargoBookingFragment booking = new CargoBookingFragment();
        withSavedState(booking);
        booking.setBooking(CLApplication.instance.getUserData().entries.get(0));
        ModalActivity.start(main, booking);
        ActivityController<ModalActivity> modal = openModal(main);
        waitFor(() -> modal.get().findViewById(R.id.registerButton) != null);
        assertEquals("集荷を予約する", text(modal, R.id.registerButton));
        // The right title-bar item finishes the modal, which closeModal then asserts.
        tap(modal.get(), R.id.titleBarRightItemsLayout);
        closeModal(modal);
    }

    /**
     * Same round trip for the delivery fragment, plus the pause and resume check that only one
     * form follows each load.
     */
    @Test
    public void aDeliveryScreenRecreatedWithSavedStateShowsOneFormAfterEachLoad() {
        MainActivity main = start("tanaka0034", "aoba2024");
        DeliveryRequestFragment delivery = new DeliveryRequestFragment();
        withSavedState(delivery);
        delivery.setReservation(CLApplication.instance.getUserData().entries.get(0));
        ModalActivity.start(main, delivery);
        ActivityController<ModalActivity> modal = openModal(main);
        waitFor(() -> modal.get().findViewById(R.id.registerButton) != null);
        // Back on screen, it loads again and shows one form, not two.
        View form = modal.get().findViewById(R.id.registerButton);
        modal.pause().resume();
        // The wait ends only when the register button is a new view, which shows that the second
        // load has finished.
        waitFor(() -> modal.get().findViewById(R.id.registerButton) != form);
        assertEquals(1, ((ViewGroup) modal.get().findViewById(R.id.contents)).getChildCount());
        tap(modal.get(), R.id.titleBarRightItemsLayout);
        closeModal(modal);
    }

    @Test
    public void showTheLockerBarcodeFromTheMenu() {
        MainActivity main = start("tanaka0034", "aoba2024");
        // The right title-bar item opens the menu on the home tab; its list is read from the
        // fragment now on top.
        tap(main, R.id.titleBarRightItemsLayout);
        ListView menu = (ListView) top(main).getView().findViewById(R.id.listView);
        HistoryJobsTest.tapRow(menu, HistoryJobsTest.rowWith(menu, "ロッカーバーコード"));

        // Choosing the menu row pushes the locker barcode screen onto the current tab.
        assertTrue(top(main) instanceof LockerBarcodeFragment);
        View screen = top(main).getView();
        assertEquals("ロッカー解錠用バーコード", ((TextView) screen.findViewById(R.id.barcodeTextView)).getText().toString());
        BarcodeView barcode = (BarcodeView) screen.findViewById(R.id.barcodeView);
        // The barcode encodes the locker barcode of the member's first store entry.
        assertEquals(CLApplication.instance.getUserData().entries.get(0).store.lockerBarcode, barcode.getBarcodeString());
        // The string is set at once, but the test waits for the view to hold a BitmapDrawable
        // before it ends.
        waitFor(() -> barcode.getDrawable() instanceof BitmapDrawable);
    }
}
