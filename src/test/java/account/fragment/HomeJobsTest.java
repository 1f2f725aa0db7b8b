/*
 * Robolectric tests of the member home screen: most tests log in through shared helpers, start
 * MainActivity on the home fragment, then drive taps, swipes, dialogs and broadcasts and check
 * views, started intents and the application's stored state. Small static helpers find a card page
 * by store name, tap a list row by its label, open the title-bar menu, and turn an intent the
 * activity started into a built ModalActivity, because Robolectric records started activities
 * instead of launching them. Steps rely on order: a screen is awaited on top before its views are
 * read, and each dialog is pressed before the next step. Before every test freshServer calls
 * fresh, and some tests change server data with reseed or direct requests first.
 */
package account.fragment;

import static account.fragment.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import app.api.Account;
import app.ui.base.BaseFragment;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.ModalActivity;

/** The home tab of a logged-in member: the cards, the menu and the screens it opens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class HomeJobsTest extends AppTest {

    static HomeFragment home(String id, String pw) {
        // As the start prompt did when the app was new on the device.
        CLApplication.instance.getSettingsStore().setNotificationsEnabled(true);
        // Notifications are switched on before login and start, so both run with that setting
        // already stored; the returned fragment is the one waitTop found on top of the started
        // activity.
        login(id, pw);
        MainActivity main = startMain(0);
        return waitTop(main, HomeFragment.class);
    }

    /** The card page the status pager shows for entry i. */
    static View card(HomeFragment home, int i) {
        // ViewPager holds only the pages it has laid out as children, so the page is matched by
        // the shop name of entry i in the user data, not by child index; e.g. entry 0's store name
        // picks the page whose shopNameTextView shows the same text, and the first such page wins
        // if two match.
        ViewPager pager = (ViewPager) view(home, R.id.statusViewPager);
        for (int c = 0; c < pager.getChildCount(); c++) {
            View page = pager.getChildAt(c);
            if (((TextView) page.findViewById(R.id.shopNameTextView)).getText().toString()
                    .equals(CLApplication.instance.getUserData().entries.get(i).store.storeName)) {
                return page;
            }
        }
        // Reached when no laid-out page shows that store, for example when entry i lies beyond the
        // pages the pager has created around its current item.
        throw new AssertionError("no card " + i);
    }

    static String cardText(View card, int id) {
        // Casts to TextView, so an id missing from the card ends in a NullPointerException, not in
        // a failed assertion.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static MainActivity main(BaseFragment f) {
        // Casts the fragment's host activity, so the fragment must still be attached.
        return (MainActivity) f.getActivity();
    }

    static void titleRight(MainActivity main) {
        // The idle call after the click lets the screen it opens settle before the caller looks
        // for it.
        main.findViewById(R.id.titleBarRightItemsLayout).performClick();
        idle();
    }

    static void titleLeft(MainActivity main) {
        // In reloadCards this tap makes the home fragment rebuild its cards from the server.
        main.findViewById(R.id.titleBarLeftItemsLayout).performClick();
        idle();
    }

    /** Starts the modal the activity asked for, as the system would. */
    static ActivityController<ModalActivity> modal(MainActivity main) {
        // getNextStartedActivity removes each intent it returns, so any non-modal intent skipped
        // here is gone for later checks.
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !ModalActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        // A null here means the queue ran out before any ModalActivity intent appeared.
        assertNotNull("no modal", next);
        // setup drives the built activity through create, start and resume, so its fragment is in
        // place when the helper returns.
        return Robolectric.buildActivity(ModalActivity.class, next).setup();
    }

    static BaseFragment modalFragment(ModalActivity modal) {
        return (BaseFragment) modal.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    @Test
    public void memberCards() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        View card = card(home, 0);
        // Card 0 is read through entry 0's store name and shows company, store, 1000 points, the
        // member code and a next-rank text that includes 750.
        assertEquals("クリーニングあおば", cardText(card, R.id.copamyNameTextView));
        assertEquals("駅前店", cardText(card, R.id.shopNameTextView));
        assertEquals("1000", cardText(card, R.id.usePointTextView));
        assertEquals("1000000001", cardText(card, R.id.codeToSpecifyUserTextView));
        assertTrue(cardText(card, R.id.nextRankDescriptionTextView).contains("750"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.barcodeView).getVisibility());
        // The adapter count covers all cards, while the pager's children are only the laid-out
        // pages.
        assertEquals(3, ((ViewPager) view(home, R.id.statusViewPager)).getAdapter().getCount());
        // The first of three cards: only the arrow to the next one shows.
        assertEquals(View.VISIBLE, view(home, R.id.nextButton).getVisibility());
        // The company's news comes up once, over the cards.
        assertNotNull(shownDialogWith(R.id.popupDialogBackgroundLinearLayout));
    }

    @Test
    public void reloadCards() throws Exception {
        HomeFragment home = home("suzuki0034", "hima2024");
        MainActivity main = main(home);
        // The pager instance is kept so the wait below can tell when the home screen has built a
        // new one.
        View before = view(home, R.id.statusViewPager);
        // The only card: no arrow to a next one.
        assertEquals(View.INVISIBLE, view(home, R.id.nextButton).getVisibility());
        // The account changed on the server meanwhile: a shop added from another device.
        assertEquals(0, send(new app.api.request.ShopAddRequest("1000000003", "1001", "0001")).code);
        titleLeft(main);
        // All three checks are needed: the view exists, the pager is a different instance from
        // before, and its adapter now holds two cards.
        waitFor(() -> home.getView() != null && home.getView().findViewById(R.id.statusViewPager) != before
                && ((ViewPager) home.getView().findViewById(R.id.statusViewPager)).getAdapter().getCount() == 2);
        assertEquals(2, CLApplication.instance.getUserData().entries.size());
        // Still on the first card, which now has one after it.
        assertEquals(0, ((ViewPager) view(home, R.id.statusViewPager)).getCurrentItem());
        assertEquals(View.VISIBLE, view(home, R.id.nextButton).getVisibility());
    }

    @Test
    public void swipeToAnotherCompany() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        ((ViewPager) view(home, R.id.statusViewPager)).setCurrentItem(2, false);
        idle();
        waitFor(() -> home.getView() != null && ((ViewPager) home.getView().findViewById(R.id.statusViewPager)).getCurrentItem() == 2);
        // The app's current code follows the card now shown, here the third entry's.
        assertEquals("1002", CLApplication.instance.getCurrentCode());
        View card = card(home, 2);
        assertEquals("ひまわりクリーニング", cardText(card, R.id.copamyNameTextView));
        assertEquals(View.VISIBLE, card.findViewById(R.id.noPointTextLinearLayout).getVisibility());
        // The next start shows the same card.
        HomeFragment next = waitTop(startMain(0), HomeFragment.class);
        assertEquals(2, ((ViewPager) view(next, R.id.statusViewPager)).getCurrentItem());
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(ListView list, String label) {
        // Each row is built with getView(i, null, list), a detached view, and its R.id.textView
        // text is compared with the label; rows without that view are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.textView);
            if (t != null && t.getText().toString().equals(label)) {
                // performItemClick passes the position and adapter id to the list's item listener,
                // as a real tap would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // No row's text matched the label exactly.
        throw new AssertionError("no row " + label);
    }

    static SubMenuFragment menu(HomeFragment home) {
        // The title bar's right item opens the sub-menu; the sub-menu fragment is returned once it
        // is on top.
        titleRight(main(home));
        return waitTop(main(home), SubMenuFragment.class);
    }

    @Test
    public void shopsAndNoticeSwitches() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        SubMenuFragment menu = menu(home);
        tapRow((ListView) view(menu, R.id.listView), main.getString(R.string.home_shop_title));
        HomeShopFragment shops = waitTop(main, HomeShopFragment.class);
        ListView list = (ListView) view(shops, R.id.shopListView);
        idle();
        // Two shops are on this account; the second row's notice switch starts off and it lists at
        // least one of the company's shops.
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        Switch notice = second.findViewById(R.id.noticeSwitch);
        assertFalse(notice.isChecked());
        assertTrue(((ViewGroup) second.findViewById(R.id.companyShopsList)).getChildCount() > 0);
        // The switch is changed in the detached row view and the update button sends the switches
        // to the server.
        notice.setChecked(true);
        click(shops, R.id.noticeUpdateButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.home_update_notice_completed)));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the completion dialog the navigator goes back to the menu kept from before.
        waitFor(() -> top(main) == menu);
        // The server keeps the switch: a new login reads it back.
        login("tanaka0034", "aoba2024");
        // heads index 1 is the second shop, whose switch was turned on above.
        assertTrue(CLApplication.instance.getUserData().heads.get(1).notice);
    }

    @Test
    public void storeMenuEntryOpensItsPage() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        // The store's own entries follow the fixed ones; this one is a page link (type 4).
        tapRow((ListView) view(menu(home), R.id.listView), "よくあるご質問");
        // nextStarted drops any earlier intents until it meets an ACTION_VIEW one.
        assertTrue(nextStarted(main, Intent.ACTION_VIEW).getDataString().endsWith("/faq.html"));
    }

    @Test
    public void addShopByQr() throws Exception {
        // Camera permission is granted before anything starts so the barcode reader can open.
        grantCamera();
        HomeFragment home = home("suzuki0034", "hima2024");
        MainActivity main = main(home);
        SubMenuFragment menu = menu(home);
        tapRow((ListView) view(menu, R.id.listView), main.getString(R.string.home_shop_title));
        HomeShopFragment shops = waitTop(main, HomeShopFragment.class);
        click(shops, R.id.barcodeButton);
        app.barcode.BarcodeReaderFragment reader = waitTop(main, app.barcode.BarcodeReaderFragment.class);
        // Another member's card: refused, and the reader closes.
        scan(reader, "headcode=1001&storecode=0001&incorporateid=1000000001");
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.account_regist_failed_message_invalid_infomation)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> top(main) == shops);
        click(shops, R.id.barcodeButton);
        reader = waitTop(main, app.barcode.BarcodeReaderFragment.class);
        // A shop already on the account: said so, and the reader goes on.
        scan(reader, "headcode=1002&storecode=0101&incorporateid=2000000002");
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.home_already_regist_shop_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        // A valid QR for a new shop: the confirmation dialog names its company and store, and the
        // list grows from one shop to two.
        scan(reader, "headcode=1001&storecode=0001&incorporateid=1000000003");
        waitDialog();
        String shown = dialogText();
        assertTrue(shown, shown.contains("クリーニングあおば") && shown.contains("駅前店"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> top(main) == shops);
        assertEquals(2, ((ListView) view(shops, R.id.shopListView)).getAdapter().getCount());
        // Back home, the card of the new shop is the one shown.
        main.getNavigator().goBack();
        main.getNavigator().goBack();
        idle();
        HomeFragment again = waitTop(main, HomeFragment.class);
        waitFor(() -> ((ViewPager) again.getView().findViewById(R.id.statusViewPager)).getAdapter().getCount() == 2);
        ViewPager pager = (ViewPager) view(again, R.id.statusViewPager);
        // The pager's current item points at the entry of the shop just added, whose head code is
        // 1001 as in the scanned QR.
        assertEquals("1001", CLApplication.instance.getUserData().entries.get(pager.getCurrentItem()).head.headCode);
    }

    @Test
    public void homeAddress() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        SubMenuFragment menu = menu(home);
        tapRow((ListView) view(menu, R.id.listView), main.getString(R.string.home_address_title));
        // The address screen opens in ModalActivity, so the intent is built into an activity by
        // hand.
        ActivityController<ModalActivity> controller = modal(main);
        ModalActivity modal = controller.get();
        HomeAddressFragment address = (HomeAddressFragment) modalFragment(modal);
        waitFor(() -> address.getView() != null && address.getView().findViewById(R.id.zipEditText) != null);
        // Each resume loads the address again and shows the form once.
        View first = view(address, R.id.zipEditText);
        controller.pause().resume();
        waitFor(() -> address.getView().findViewById(R.id.zipEditText) != first);
        // One child in contents means the resume swapped the form instead of adding a second one.
        assertEquals(1, ((ViewGroup) view(address, R.id.contents)).getChildCount());
        assertEquals("1000001", text(address, R.id.zipEditText));
        assertEquals("東京都みどり区駅前2-10-5", text(address, R.id.address1EditText));
        assertEquals("グリーンハイツ301", text(address, R.id.address2EditText));
        type(address, R.id.address2EditText, "グリーンハイツ502");
        click(address, R.id.registerButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.address_register_completed)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(modal.isFinishing());
        // The change is checked on the server by reading the address back with a direct request.
        assertEquals("グリーンハイツ502", ((app.api.HomeAddress) send(new app.api.request.AddressRequest("1000000001")).body).addressLine2);
    }

    @Test
    public void changePasswordFromMenu() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        SubMenuFragment menu = menu(home);
        tapRow((ListView) view(menu, R.id.listView), main.getString(R.string.home_account_title));
        AccountFragment account = waitTop(main, AccountFragment.class);
        assertEquals("tanaka", text(account, R.id.accountIdTextView));
        // The account screen fills the password field with the stored password.
        assertEquals("aoba2024", text(account, R.id.passwordEditText));
        type(account, R.id.passwordEditText, "aoba2025x");
        type(account, R.id.passwordConfirmationEditText, "aoba2025x");
        click(account, R.id.accountButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.home_update_password_success_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> top(main) == menu);
        // The settings store now holds the new password, and the login helper is called with it.
        assertEquals("aoba2025x", CLApplication.instance.getSettingsStore().getPassword());
        login("tanaka0034", "aoba2025x");
    }

    @Test
    public void deleteAccount() throws Exception {
        HomeFragment home = home("suzuki0034", "hima2024");
        MainActivity main = main(home);
        SubMenuFragment menu = menu(home);
        tapRow((ListView) view(menu, R.id.listView), main.getString(R.string.home_account_title));
        AccountFragment account = waitTop(main, AccountFragment.class);
        click(account, R.id.deleteButton);
        DeleteAccountFragment delete = waitTop(main, DeleteAccountFragment.class);
        waitFor(() -> delete.getView().findViewById(R.id.deleteButton) != null);
        click(delete, R.id.deleteButton);
        // The first press confirms the deletion question; the dialog awaited next is the server's
        // answer.
        press(DialogInterface.BUTTON_POSITIVE);
        waitDialog();
        assertTrue(dialogText().contains("アカウントを削除しました"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Finishing the account restarts MainActivity, so the next started intent must name it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The restarted activity is built by hand from that intent, as Robolectric does not launch
        // it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        prompt(again);
        assertFalse(CLApplication.instance.getSettingsStore().isLoggedIn());
        // The old credentials now get code 3 from the server, not the 0 the successful requests in
        // these tests return.
        assertEquals(3, send(new app.api.request.LoginRequest("suzuki0034", "hima2024", null)).code);
    }

    /** Waits for a dialog on screen that holds the view, and returns it. */
    static android.app.Dialog shownDialogWith(int id) {
        // A one-element array carries the match out of the lambda, which cannot assign a local
        // variable.
        android.app.Dialog[] found = new android.app.Dialog[1];
        waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                // Only showing dialogs count, so a dismissed one that held the same view is passed
                // over.
                if (d.isShowing() && d.findViewById(id) != null) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The store alert: a test stands in for the radio and tells the library's notifier of a region entry. */
    @Test
    public void beaconStoreAlert() throws Exception {
        // Location permission and the BLE feature are set before the home screen starts, so the
        // app begins beacon monitoring and registers its notifier.
        shadowOf(CLApplication.instance).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(CLApplication.instance.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(main);
        waitFor(() -> !beacons.getMonitoringNotifiers().isEmpty());
        // The first registered notifier is taken; beaconNotifiersAfterResume checks there is only
        // one.
        MonitorNotifier notifier = beacons.getMonitoringNotifiers().iterator().next();
        // The region is built from three identifiers and handed straight to didEnterRegion, as the
        // beacon library would after a detection.
        notifier.didEnterRegion(new Region("ibeaconID0", Identifier.parse("6F2A4C10-9B3E-4D7A-8C55-1E0F7A2B3C01"),
                Identifier.parse("34"), Identifier.parse("1")));
        android.app.Dialog alert = shownDialogWith(R.id.beaconTextTitle);
        assertEquals("駅前店へようこそ", ((TextView) alert.findViewById(R.id.beaconTextTitle)).getText().toString());
        assertTrue(((TextView) alert.findViewById(R.id.beaconMessage)).getText().toString().contains("ワイシャツ"));
        android.widget.Button begin = alert.findViewById(R.id.beginButton);
        assertEquals("料金表を見る", begin.getText().toString());
        // The alert's button opens the store's price page in a browser intent.
        begin.performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        // Intents other than ACTION_VIEW are skipped and dropped from the queue.
        while (browse != null && !Intent.ACTION_VIEW.equals(browse.getAction())) {
            browse = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(browse);
        assertTrue(browse.getDataString().endsWith("price_1001.html"));
    }

    static Intent nextStarted(MainActivity main, String actionOrClass) {
        Intent next;
        // Intents are drained until one matches by action or by component class name; e.g. passing
        // ModalActivity's class name matches the modal's explicit intent, which has no action.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (actionOrClass.equals(next.getAction())
                    || (next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName()))) {
                return next;
            }
        }
        // The queue emptied without a match; every intent looked at has been consumed.
        throw new AssertionError("not started: " + actionOrClass);
    }

    @Test
    public void bannerOpensItsTab() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        ViewPager banners = (ViewPager) view(home, R.id.carouselViewPager);
        // Banner pages appear only after the carousel is filled, so the loop waits for at least
        // one child.
        waitFor(() -> banners.getChildCount() > 0);
        View first = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            // There is no break, so if several laid-out pages show this title the last one is
            // clicked.
            if (((TextView) banners.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString().equals("ワイシャツ5枚以上で100円引き")) {
                first = banners.getChildAt(i);
            }
        }
        assertNotNull(first);
        first.performClick();
        idle();
        // The coupon tab, which opens the coupon the banner shows.
        assertEquals(3, main.getNavigator().getCurrentIndex());
    }

    @Test
    public void cardButtons() throws Exception {
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        assertEquals("利用履歴", text(home, R.id.homeBtn0));
        click(home, R.id.homeBtn0);
        // The first card button switches to navigator index 1 and the home tab item brings the
        // home screen back.
        assertEquals(1, main.getNavigator().getCurrentIndex());
        main.findViewById(R.id.tabItemHomeLayout).performClick();
        idle();
        click(home, R.id.homeBtn1);
        assertEquals(3, main.getNavigator().getCurrentIndex());
        main.findViewById(R.id.tabItemHomeLayout).performClick();
        idle();
        click(home, R.id.homeBtn2);
        // Each modal call consumes the intent of the modal just started, so the two button checks
        // read their own intents.
        assertTrue(modalFragment(modal(main).get()) instanceof app.cargo.booking.CargoBookingFragment);
        click(home, R.id.homeBtn3);
        assertTrue(modalFragment(modal(main).get()) instanceof app.cargo.booking.DeliveryRequestFragment);
        // The next card is another store of the same company, with buttons of its own.
        ((ViewPager) view(home, R.id.statusViewPager)).setCurrentItem(1, false);
        idle();
        assertEquals("料金表", text(home, R.id.homeBtn3));
        click(home, R.id.homeBtn2);
        waitDialog();
        // This store's pickup button answers with a not-ready message instead of opening a modal.
        assertTrue(dialogText().contains("本町店では集荷・配達を準備中です。"));
        press(DialogInterface.BUTTON_POSITIVE);
        click(home, R.id.homeBtn3);
        assertTrue(nextStarted(main, Intent.ACTION_VIEW).getDataString().endsWith("price_1001.html"));
    }

    /** A swipe to a store with fewer card buttons hides the buttons that store doesn't have. */
    @Test
    public void cardButtonsOfAStoreWithFewerButtons() throws Exception {
        // reseed gets the seed text with btncount 4 and the same text with btncount 2; both
        // include the store's not-ready message, which ties the change to that store.
        reseed("本町店では集荷・配達を準備中です。\"\n           btncount=\"4\"", "本町店では集荷・配達を準備中です。\"\n           btncount=\"2\"");
        HomeFragment home = home("tanaka0034", "aoba2024");
        main(home);
        // The first store still shows all four buttons, so btn3 is visible before the swipe.
        assertEquals(View.VISIBLE, view(home, R.id.homeBtn3).getVisibility());
        ((ViewPager) view(home, R.id.statusViewPager)).setCurrentItem(1, false);
        idle();
        assertEquals(View.VISIBLE, view(home, R.id.homeBtn1).getVisibility());
        assertEquals(View.GONE, view(home, R.id.homeBtn2).getVisibility());
        // With two buttons, btn1 stays and btn2 and btn3 are hidden with GONE.
        assertEquals(View.GONE, view(home, R.id.homeBtn3).getVisibility());
    }

    @Test
    public void callStore() throws Exception {
        // CALL_PHONE is granted so the app can start ACTION_CALL, not only open a dialer.
        shadowOf(CLApplication.instance).grantPermissions(android.Manifest.permission.CALL_PHONE);
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        View card = card(home, 0);
        // The telephone button is hidden until the home switch below is turned on.
        assertEquals(View.GONE, card.findViewById(R.id.telephoneButton).getVisibility());
        ((Switch) view(home, R.id.switch1)).setChecked(true);
        idle();
        // The card is looked up again after the switch, as its page may have been rebound.
        View call = card(home, 0).findViewById(R.id.telephoneButton);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        waitDialog();
        assertTrue(dialogText().contains("駅前店"));
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming the dialog the call intent carries the store's number as a tel: URI.
        assertEquals("tel:03-1111-2201", nextStarted(main, Intent.ACTION_CALL).getDataString());
    }

    /** A member's home in an activity the test can pause and resume. */
    static ActivityController<MainActivity> homeActivity(String id, String pw) {
        CLApplication.instance.getSettingsStore().setNotificationsEnabled(true);
        login(id, pw);
        // The statusCode extra 0 is put on the intent by hand; the controller is kept so a test
        // can pause and resume it.
        Intent intent = new Intent(CLApplication.instance, MainActivity.class).putExtra("statusCode", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitTop(controller.get(), HomeFragment.class);
        return controller;
    }

    /** The home screens brought back with saved state work as when first shown, through a pause and resume. */
    @Test
    public void restoredScreens() throws Exception {
        ActivityController<MainActivity> controller = homeActivity("tanaka0034", "aoba2024");
        MainActivity main = controller.get();
        // restored is handed a new HomeFragment, and the adapter is awaited before its three cards
        // are counted.
        HomeFragment home = restored(main, new HomeFragment());
        waitFor(() -> ((ViewPager) view(home, R.id.statusViewPager)).getAdapter() != null);
        assertEquals(3, ((ViewPager) view(home, R.id.statusViewPager)).getAdapter().getCount());
        // Pause and resume come before the next restored screens, so they are built after a
        // resume.
        controller.pause().resume();
        idle();
        HomeShopFragment shops = restored(main, new HomeShopFragment());
        assertEquals(2, ((ListView) view(shops, R.id.shopListView)).getAdapter().getCount());
        DeleteAccountFragment delete = restored(main, new DeleteAccountFragment());
        waitFor(() -> delete.getView().findViewById(R.id.deleteButton) != null);
        HomeAddressFragment address = new HomeAddressFragment();
        // The address screen needs an entry and saved state set before ModalActivity.start, whose
        // intent modal then builds.
        address.setEntry(CLApplication.instance.getUserData().entries.get(0));
        withSavedState(address);
        ModalActivity.start(main, address);
        modal(main);
        waitFor(() -> address.getView() != null && address.getView().findViewById(R.id.zipEditText) != null);
        assertEquals("1000001", text(address, R.id.zipEditText));
    }

    /** The offline page (no member data) gets the member data and news broadcasts without a crash. */
    @Test
    public void broadcastsOnOfflinePage() throws Exception {
        MainActivity main = startMain(0);
        HomeFragment home = waitTop(main, HomeFragment.class);
        // No login ran, so the user data has no entries and the home screen shows its offline
        // state.
        assertTrue(CLApplication.instance.getUserData().entries.isEmpty());
        main.sendBroadcast(new Intent(CLApplication.ACTION_USER_DATA));
        idle();
        // The general-purpose build (several companies in one app) reads the first shop on the news.
        java.lang.reflect.Field gp = CLApplication.class.getDeclaredField("generalPurpose");
        gp.setAccessible(true);
        gp.setBoolean(CLApplication.instance, true);
        main.sendBroadcast(new Intent(CLApplication.ACTION_TOPNEWS));
        idle();
        // The card must still show the offline text after both broadcasts.
        assertEquals(main.getString(R.string.offline_mode_text),
                cardText(((ViewPager) view(home, R.id.statusViewPager)).getChildAt(0), R.id.shopNameTextView));
    }

    /** Each resume binds the beacon service again; the store alert still has one notifier of each kind. */
    @Test
    public void beaconNotifiersAfterResume() throws Exception {
        shadowOf(CLApplication.instance).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(CLApplication.instance.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<MainActivity> controller = homeActivity("tanaka0034", "aoba2024");
        BeaconManager beacons = BeaconManager.getInstanceForApplication(controller.get());
        waitFor(() -> !beacons.getMonitoringNotifiers().isEmpty());
        // Two pause and resume cycles bind the beacon service twice more.
        controller.pause().resume();
        controller.pause().resume();
        idle();
        // Exactly one notifier of each kind shows that the notifiers are not added again on each
        // bind.
        assertEquals(1, beacons.getMonitoringNotifiers().size());
        assertEquals(1, beacons.getRangingNotifiers().size());
    }

    /** The zip lookup of the home address where the geocoder finds the zip but no address for its point. */
    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void homeAddressZipLookupWithNoAddressForPoint() throws Exception {
        // The shadow geocoder is given the address it returns, and its static flag makes the point
        // lookup find nothing.
        geocoderFinds("東京都みどり区駅前2-10-5");
        OneAddressGeocoder.noAddressForPoint = true;
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        tapRow((ListView) view(menu(home), R.id.listView), main.getString(R.string.home_address_title));
        HomeAddressFragment address = (HomeAddressFragment) modalFragment(modal(main).get());
        waitFor(() -> address.getView() != null && address.getView().findViewById(R.id.zipEditText) != null);
        click(address, R.id.zipUpdateButton);
        // The first address line is filled from the address the geocoder found for the zip.
        assertEquals("東京都みどり区駅前2-10-5", text(address, R.id.address1EditText));
    }

    /** The server refuses the deletion (the account is gone meanwhile): its message is shown. */
    @Test
    public void deleteAccountRefused() throws Exception {
        HomeFragment home = home("suzuki0034", "hima2024");
        MainActivity main = main(home);
        tapRow((ListView) view(menu(home), R.id.listView), main.getString(R.string.home_account_title));
        click(waitTop(main, AccountFragment.class), R.id.deleteButton);
        DeleteAccountFragment delete = waitTop(main, DeleteAccountFragment.class);
        waitFor(() -> delete.getView().findViewById(R.id.deleteButton) != null);
        // The account is withdrawn on the server directly, before the app's own delete request is
        // sent.
        assertEquals(0, send(new app.api.request.WithdrawRequest(CLApplication.instance.getCompanyCode(),
                CLApplication.instance.getUserData().entries.get(0).head.incorporateId)).code);
        click(delete, R.id.deleteButton);
        press(DialogInterface.BUTTON_POSITIVE);
        waitDialog();
        assertTrue(dialogText().contains("会員情報が確認できません。"));
        // On refusal the activity stays open instead of finishing as a successful deletion does.
        assertFalse(main.isFinishing());
    }

    /** The zip lookup of the home address where the address line has no space and names no street. */
    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void homeAddressZipLookupOfPlainAddressLine() throws Exception {
        geocoderFinds("東京都みどり区駅前2-10-5");
        HomeFragment home = home("tanaka0034", "aoba2024");
        MainActivity main = main(home);
        tapRow((ListView) view(menu(home), R.id.listView), main.getString(R.string.home_address_title));
        HomeAddressFragment address = (HomeAddressFragment) modalFragment(modal(main).get());
        waitFor(() -> address.getView() != null && address.getView().findViewById(R.id.zipEditText) != null);
        // The first address line is cleared before the lookup, so the zip lookup alone must fill
        // it.
        type(address, R.id.address1EditText, "");
        click(address, R.id.zipUpdateButton);
        assertEquals("東京都みどり区駅前2-10-5", text(address, R.id.address1EditText));
    }

    @Before
    public void freshServer() throws Exception {
        // fresh runs before every test in this class.
        fresh();
    }

    /** A member of the web store (0000) by online sign-up, logged in. */
    static void webMember(String phone, String password) {
        app.api.request.MemberRegisterRequest.MemberData data = new app.api.request.MemberRegisterRequest.MemberData();
        // The member data uses a space-free first address line and empty second line, birthday and
        // remark fields other than the password.
        data.name = "山田　五郎"; data.furigana = "ヤマダ　ゴロウ"; data.phone = phone; data.sex = "0";
        data.zip = "1000004"; data.address1 = "東京都"; data.address2 = ""; data.birthday = "";
        data.emailAddress = phone + "@example.jp"; data.password = password; data.remark = password;
        // Code 0 is expected from the registration request.
        assertEquals(0, send(new app.api.request.MemberRegisterRequest(data)).code);
        app.api.PresenceSummary done = (app.api.PresenceSummary) send(
                new app.api.request.PhoneConfirmRequest(phone, server.confirmCode(phone))).body;
        assertEquals(0, done.presence);
        // The login uses the account id returned by the phone confirmation, not the phone number.
        login(done.accountId, password);
    }

    /** After a launch: the one-time guide, then the store map of a web member and the new version notice. */
    @Test
    public void guideThenFirstDisplay() throws Exception {
        // The seeded version text is changed so the version check finds a newer version.
        reseed("version=\"8.8.0\"", "version=\"8.9.0\"");
        webMember("09011110009", "goro2024");
        // What the splash does.
        CLApplication.instance.getSettingsStore().requestVersionCheck();
        waitFor(() -> CLApplication.instance.getSettingsStore().getUpdatePackageName() != null);
        // The static loggedOutFlag is set before the start so the main activity shows the
        // first-launch guide.
        app.core.SessionManager.loggedOutFlag = true;
        MainActivity main = startMain(0);
        HomeFragment home = waitTop(main, HomeFragment.class);
        // The guide arrives as a ModalActivity intent, found by its class name.
        Intent guideIntent = nextStarted(main, ModalActivity.class.getName());
        ActivityController<ModalActivity> guide = Robolectric.buildActivity(ModalActivity.class, guideIntent).setup();
        BaseFragment guideFragment = modalFragment(guide.get());
        assertTrue(guideFragment instanceof UpdateInfoGuideFragment);
        guideFragment.getView().findViewById(R.id.updateInfoGuideCover).performClick();
        assertTrue(guide.get().isFinishing());
        // The guide's cancelled result is delivered to the main activity by hand, as the system
        // would after the guide finishes.
        shadowOf(main).receiveResult(guideIntent, android.app.Activity.RESULT_CANCELED, null);
        idle();
        // After the guide, a web member gets the store map modal and then the version dialog.
        assertTrue(modalFragment(modal(main).get()) instanceof app.core.StoreMapFragment);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.dialog_message_version_up)));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store listing for this app's package.
        assertEquals("market://details?id=jp.drabelio.android.cl_smart.CLsenka0034",
                nextStarted(main, Intent.ACTION_VIEW).getDataString());
        // The stored update package name is cleared once the member has gone to the store.
        assertNull(CLApplication.instance.getSettingsStore().getUpdatePackageName());
    }

    /** No connection at the start and no member data: the offline card with the coupon shortcut. */
    @Test
    public void offlineCard() throws Exception {
        // A status code other than 0 starts the app in its no-connection state.
        MainActivity main = startMain(20001);
        HomeFragment home = waitTop(main, HomeFragment.class);
        waitDialog();
        // The negative button of the first dialog leaves the offline home screen in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        ViewPager pager = (ViewPager) view(home, R.id.statusViewPager);
        // Only one page, the offline card, is expected in the pager.
        waitFor(() -> pager.getChildCount() == 1);
        assertEquals(main.getString(R.string.offline_mode_text),
                cardText(pager.getChildAt(0), R.id.shopNameTextView));
        // The coupon shortcut shows on the offline card.
        assertEquals(View.VISIBLE, view(home, R.id.offlineKupon).getVisibility());
    }
}
