/*
 * Robolectric tests that drive MainActivity through the account screens of the first tab and check
 * what each one shows and stores. They cover the yes/no prompt, sign-up from a member QR code, the
 * online sign-up form with its confirm and mailed-code pages, login, account recovery, takeover,
 * sign-up from a company QR code, filling the form from contacts, and sign-up on a web page.
 * Before each test, the server is restarted from the seed file and ApiEndpoints is pointed at its
 * new port, so no test sees another's sign-ups. The static helpers read the top fragment of the
 * current tab through TabNavigator, act on its views or on the dialog showing, and then run the
 * main looper, so that each assertion sees the screen the action led to.
 */
package account.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.request.ApiEndpoints;
import app.barcode.BarcodeReaderFragment;
import app.navigation.TabNavigator;
import app.ui.base.BaseFragment;
import jp.drabelio.android.cl_smart.AppTest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import stubs.StubServer;

/** The account screens, from the prompt a new or logged-out user sees in the first tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AccountJobsTest extends AppTest {

    // ---- helpers shared with HomeJobsTest

    static void idle() {
        // Runs the tasks queued on the main looper, so that fragment transactions, dialogs and
        // posted work started by the last action are in place before the test looks at views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the current tab is read, so a fragment pushed onto another tab's stack is not seen
     * here.
     */
    static BaseFragment top(MainActivity main) {
        // This reaches the same fragment as TabNavigator's private getTopFragment: the last entry
        // in the stack of the tab at the current index.
        TabNavigator nav = main.getNavigator();
        return nav.getTabs()[nav.getCurrentIndex()].getFragment();
    }

    /** Waits until a fragment of the class is on top of the current tab with its view, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends BaseFragment> T waitTop(MainActivity main, Class<T> type) {
        // Both the type and the view are checked, because a pushed fragment is on the navigator's
        // stack before its transaction has run and before onCreateView has given it a view.
        waitFor(() -> type.isInstance(top(main)) && top(main).getView() != null);
        // The cast relies on the isInstance check that waitFor just passed. top is read again
        // here, so the stack must not change in between.
        return (T) top(main);
    }

    static View view(BaseFragment f, int id) {
        // Looks inside the fragment's own view, so an id that exists only in another fragment or
        // in the activity is not found.
        View v = f.getView().findViewById(id);
        // The failure message uses the resource entry name, so a missing view is reported by its
        // layout name instead of a number.
        assertNotNull("view " + f.getResources().getResourceEntryName(id), v);
        return v;
    }

    /**
     * performClick runs the view's OnClickListener synchronously. The idle that follows lets the
     * navigator pushes and dialogs that the listener queued take effect.
     */
    static void click(BaseFragment f, int id) {
        view(f, id).performClick();
        idle();
    }

    /** A finger down and up on the view (CustomButtonConstraintLayout acts on the touch). */
    static void touch(View v) {
        // Both events share this down time, so together they form one gesture.
        long t = SystemClock.uptimeMillis();
        // Coordinates (1, 1) fall inside the view, and meta state 0 means no modifier keys. The
        // event goes straight to dispatchTouchEvent, which reaches views that act on touch rather
        // than through performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event comes 50 ms after the down event, short enough to count as a tap rather
        // than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * setText notifies TextWatchers but sends no key events, so a form reads the value only when
     * its button is pressed.
     */
    static void type(BaseFragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    static String text(BaseFragment f, int id) {
        // Returns the TextView's current text as a String, including text that a fragment filled
        // in itself.
        return ((TextView) view(f, id)).getText().toString();
    }

    /** The dialog on screen now (the app's ConfirmDialogs are AlertDialogs too). */
    static AlertDialog dialog() {
        // Idling first lets a dialog that the last action posted, rather than showed directly,
        // appear before the lookup.
        idle();
        // The latest dialog stays the latest even after it is dismissed, hence the isShowing check
        // below.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        assertTrue("dialog not showing", d.isShowing());
        return d;
    }

    static void waitDialog() {
        // This also checks isShowing, because after press() the latest AlertDialog is still the
        // one just dismissed until a new one is shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** All the texts of the dialog on screen, title, message and its own views. */
    static String dialogText() {
        // dialog() asserts that a dialog is showing, so dialogText never reads a dismissed dialog.
        AlertDialog d = dialog();
        StringBuilder sb = new StringBuilder();
        // Walks the whole window rather than getting the message, so custom views and button
        // labels are included. Button extends TextView, so a confirm dialog may read like
        // "title|message|OK|Cancel|".
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * A depth-first walk: a view's own text is added before its children's text.
     */
    private static void collect(View v, StringBuilder sb) {
        // Only the view's own visibility is checked, so a visible TextView inside a hidden group
        // is still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        }
        // The recursion into a ViewGroup does not depend on its visibility.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * `which` is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    static void press(int which) {
        // dialog() idles and asserts first, so the click lands on the dialog showing now. The idle
        // afterwards runs whatever the button's listener queued, such as a pop back or the next
        // dialog.
        dialog().getButton(which).performClick();
        idle();
    }

    /** Hands a scanned code to the reader as its camera callback would. */
    static void scan(BarcodeReaderFragment reader, String code) throws Exception {
        // Reads the fragment's private callback by reflection, so renaming that field makes
        // getDeclaredField throw NoSuchFieldException.
        Field f = BarcodeReaderFragment.class.getDeclaredField("barcodeCallback");
        // Without this, reading a private field from outside its class throws
        // IllegalAccessException.
        f.setAccessible(true);
        ((BarcodeCallback) f.get(reader)).barcodeResult(
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        // The Result carries only the text and the QR_CODE format, with no raw bytes or points,
        // and the BarcodeResult has no source image. This works as long as the reader looks only
        // at the text.
        idle();
    }

    /**
     * Waits in two steps: first for the prompt to be on top with a view, then for its yes button.
     * The prompt builds its contents after its view exists and rebuilds them on each resume.
     */
    static AccountPromptFragment prompt(MainActivity main) {
        AccountPromptFragment p = waitTop(main, AccountPromptFragment.class);
        waitFor(() -> p.getView().findViewById(R.id.yesButton) != null);
        return p;
    }

    static void grantCamera() {
        // Granted on the application's shadow, so the reader opens without a permission request.
        // Tests that need the camera call this before they start the activity.
        shadowOf(CLApplication.instance).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Shows the fragment on the current tab as the framework brings one back with its saved state:
     * onCreate and onCreateView are handed a Bundle.
     */
    static <T extends BaseFragment> T restored(MainActivity main, T fragment) {
        // This must come before push, because push commits at once, and onCreate and onCreateView
        // run during that commit with the saved state.
        withSavedState(fragment);
        main.getNavigator().push(fragment);
        // Runs any work the restored fragment posted, so its view is ready when the caller uses
        // it.
        idle();
        return fragment;
    }

    /** A geocoder that finds the one address for any zip and point (there is no geocoding service here). */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * These fields are static, so every Geocoder in the test shares them. geocoderFinds sets
         * them before the activity starts.
         */
        static android.location.Address address;
        /**
         * When true, a lookup by point finds nothing while a lookup by name still finds the
         * address.
         */
        static boolean noAddressForPoint;

        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocationName(String name, int max) {
            // The name and the limit are ignored, so any zip finds this one address.
            return java.util.Collections.singletonList(address);
        }

        @org.robolectric.annotation.Implementation
        protected java.util.List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            // The point and the limit are ignored, and the list holds at most one address.
            return noAddressForPoint ? java.util.Collections.emptyList() : java.util.Collections.singletonList(address);
        }
    }

    /** An address whose line has no space and that names no street, as a geocoder may give it. */
    static void geocoderFinds(String line) {
        // The address has a single line and no street or locality fields, so any code that reads
        // those fields gets null.
        android.location.Address a = new android.location.Address(java.util.Locale.JAPAN);
        a.setAddressLine(0, line);
        a.setLatitude(35.68);
        a.setLongitude(139.76);
        // Replaces the address used by every later lookup in the test.
        OneAddressGeocoder.address = a;
        // Reset here so that a value set earlier does not hide the address in a lookup by point.
        OneAddressGeocoder.noAddressForPoint = false;
    }

    // ---- jobs

    @Test
    public void promptForNewUser() throws Exception {
        // Built by hand instead of through startMain, so that the controller can be kept for the
        // pause and resume below.
        Intent intent = new Intent(CLApplication.instance, MainActivity.class).putExtra("statusCode", -2);
        // setup runs the activity through create, start and resume, and posts the visible state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        AccountPromptFragment p = prompt(main);
        // Uses the string resource of the single-company build. The general-purpose build shows
        // another question, as registerByCompanyQr checks.
        assertEquals(main.getString(R.string.account_prompt_question), text(p, R.id.textView2));
        // The row of account buttons stays hidden until the user answers yes.
        assertEquals(View.GONE, view(p, R.id.btnLayout).getVisibility());
        click(p, R.id.yesButton);
        assertEquals(View.VISIBLE, view(p, R.id.btnLayout).getVisibility());
        // Each resume asks for the card settings again and builds the prompt anew, once.
        View first = view(p, R.id.yesButton);
        controller.pause().resume();
        // A different view object under the same id shows that the prompt was built anew, not
        // merely shown again.
        waitFor(() -> p.getView().findViewById(R.id.yesButton) != first);
        // One child shows that the rebuilt prompt replaced the old contents instead of being added
        // next to them.
        assertEquals(1, ((android.view.ViewGroup) view(p, R.id.contents)).getChildCount());
    }

    @Test
    public void registerByMemberQr() throws Exception {
        // Granted before startMain, since the reader checks the permission when it opens.
        grantCamera();
        MainActivity main = startMain(-2);
        AccountPromptFragment p = prompt(main);
        click(p, R.id.yesButton);
        // This uses touch rather than click, because the layout acts on the touch gesture.
        touch(view(p, R.id.barcodeButtonLayout));
        BarcodeReaderFragment reader = waitTop(main, BarcodeReaderFragment.class);
        // The seed data decides what the server answers for this card; for this one, the
        // registration form follows.
        scan(reader, "headcode=1001&storecode=0001&incorporateid=1000000003");
        AccountFragment form = waitTop(main, AccountFragment.class);
        // AccountFragment serves several account pages, and its layout id tells which one is
        // showing.
        assertEquals(R.layout.fragment_account_registration, form.getLayoutId());
        type(form, R.id.telNoEditText, "07011112222");
        // Typing the phone number copies it into the account id field, which the next line
        // overwrites.
        assertEquals("07011112222", text(form, R.id.accountIdEditText));
        type(form, R.id.accountIdEditText, "satoken");
        type(form, R.id.passwordEditText, "sato2024");
        type(form, R.id.passwordConfirmationEditText, "sato2024");
        click(form, R.id.accountButton);
        waitDialog();
        String shown = dialogText();
        // The confirmation dialog names the company and the store that the server sent back for
        // the scanned card.
        assertTrue(shown, shown.contains("クリーニングあおば") && shown.contains("駅前店"));
        press(DialogInterface.BUTTON_POSITIVE);
        HomeFragment home = waitTop(main, HomeFragment.class);
        // The stored account id is the typed id with a suffix: "satoken" entered becomes
        // "satoken0034".
        assertEquals("satoken0034", CLApplication.instance.getUserData().accountId);
    }

    static OnlineRegisterFragment openRegisterForm(MainActivity main) {
        AccountPromptFragment p = prompt(main);
        // The register button asks first in a dialog, and only its positive button opens the form.
        click(p, R.id.registerButton);
        press(DialogInterface.BUTTON_POSITIVE);
        OnlineRegisterFragment form = waitTop(main, OnlineRegisterFragment.class);
        return form;
    }

    /**
     * Fills every field the form checks, so one test can blank or change a single field to make a
     * chosen error. The phone is the key that server.confirmCode later reads the mailed code by.
     */
    static void fillForm(OnlineRegisterFragment form, String phone, String mail) {
        type(form, R.id.nameEditText, "山田　太郎");
        type(form, R.id.furiganaEditText, "ヤマダ　タロウ");
        // Each test passes its own phone number, so it reads back the code for its own sign-up.
        type(form, R.id.phoneEditText, phone);
        ((android.widget.RadioButton) view(form, R.id.radiobutton_man)).setChecked(true);
        // The zip is typed as seven digits with no hyphen.
        type(form, R.id.zipEditText, "1000004");
        type(form, R.id.address1EditText, "東京都みどり区駅前9-9-9");
        // The birthday is typed as eight digits, year, then month, then day.
        type(form, R.id.birthdayEditText, "19900401");
        type(form, R.id.emailaddressEditText, mail);
        type(form, R.id.passwordEditText, "yamada2024");
        type(form, R.id.rePasswordEditText, "yamada2024");
    }

    @Test
    public void onlineRegistration() throws Exception {
        MainActivity main = startMain(-2);
        OnlineRegisterFragment form = openRegisterForm(main);
        fillForm(form, "09011110000", "taro.yamada@example.jp");
        // Passing the form's own checks pushes a new fragment for the confirm page rather than
        // changing this one.
        click(form, R.id.confirmButton);
        OnlineRegisterFragment confirm = waitTop(main, OnlineRegisterFragment.class);
        assertNotSame(form, confirm);
        assertEquals("山田　太郎", text(confirm, R.id.nameConfirm));
        // The radio choice comes back on the confirm page as the label text of the chosen button.
        assertEquals(main.getString(R.string.online_register_sex_radiobutton_man), text(confirm, R.id.sexConfirm));
        click(confirm, R.id.registButton);
        // The code page is another OnlineRegisterFragment, so waitTop alone could return the
        // confirm page. This wait rules it out first.
        waitFor(() -> top(main) != confirm && top(main).getView() != null);
        OnlineRegisterFragment auth = waitTop(main, OnlineRegisterFragment.class);
        assertEquals("taro.yamada@example.jp", text(auth, R.id.emailaddressText));
        // The code comes from the server, looked up by the phone typed on the form.
        type(auth, R.id.confirmEditText, server.confirmCode("09011110000"));
        click(auth, R.id.sendButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.online_register_auth_complete)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(main, HomeFragment.class);
        // A new member starts with one entry. Compare three after a login in loginFromPrompt.
        assertEquals(1, CLApplication.instance.getUserData().entries.size());
    }

    @Test
    public void onlineRegistrationFieldErrors() throws Exception {
        MainActivity main = startMain(-2);
        OnlineRegisterFragment form = openRegisterForm(main);
        // The form's own checks: a missing name and passwords that differ.
        fillForm(form, "09011110001", "jiro.yamada@example.jp");
        // Blanking the name while the passwords differ tests two of the form's own checks in one
        // press.
        type(form, R.id.nameEditText, "");
        type(form, R.id.rePasswordEditText, "other2024");
        click(form, R.id.confirmButton);
        // When the form's own checks fail, nothing is pushed and the form stays on top.
        assertSame(form, top(main));
        assertEquals(View.VISIBLE, view(form, R.id.nameMessage).getVisibility());
        assertEquals(main.getString(R.string.online_register_name_input_error_message), text(form, R.id.nameMessage));
        // This uses contains because the password message holds the mismatch text, possibly with
        // more.
        assertTrue(text(form, R.id.passwordMessage).contains(main.getString(R.string.account_unmatched_passwords_error_title)));
        // The furigana from fillForm passes the form's check, so its message stays hidden.
        assertEquals(View.GONE, view(form, R.id.furiganaMessage).getVisibility());
        // The server's checks come back from the confirm page onto the form, field by field.
        type(form, R.id.nameEditText, "山田　次郎");
        type(form, R.id.rePasswordEditText, "yamada2024");
        // Hiragana passes the form's own check but not the server's, which is checked only after
        // the confirm page is sent.
        type(form, R.id.furiganaEditText, "やまだ　じろう");
        click(form, R.id.confirmButton);
        OnlineRegisterFragment confirm = waitTop(main, OnlineRegisterFragment.class);
        assertNotSame(form, confirm);
        click(confirm, R.id.registButton);
        // A server-side error pops the confirm page and returns to the same form instance.
        waitFor(() -> top(main) == form);
        assertEquals(View.VISIBLE, view(form, R.id.furiganaMessage).getVisibility());
        // This text is the server's message, placed under the field it names.
        assertEquals("フリガナは全角カタカナで入力してください。", text(form, R.id.furiganaMessage));
        // The name message from the first round is hidden again once the name passes.
        assertEquals(View.GONE, view(form, R.id.nameMessage).getVisibility());
        // What the user typed is kept, so only the wrong field needs to be changed.
        assertEquals("やまだ　じろう", text(form, R.id.furiganaEditText));
    }

    @Test
    public void onlineRegistrationWrongCodeAndNewMail() throws Exception {
        MainActivity main = startMain(-2);
        OnlineRegisterFragment form = openRegisterForm(main);
        fillForm(form, "09011110002", "saburo@example.jp");
        click(form, R.id.confirmButton);
        click(waitTop(main, OnlineRegisterFragment.class), R.id.registButton);
        // Besides leaving the form, this waits for the code field, so it is the code page rather
        // than another OnlineRegisterFragment.
        waitFor(() -> top(main) != form && top(main).getView() != null
                && top(main).getView().findViewById(R.id.confirmEditText) != null);
        OnlineRegisterFragment auth = (OnlineRegisterFragment) top(main);
        // The test expects the server to reject this code.
        type(auth, R.id.confirmEditText, "000000");
        click(auth, R.id.sendButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.online_register_auth_error1)));
        press(DialogInterface.BUTTON_POSITIVE);
        // A new mail to another address.
        click(auth, R.id.clickableTextView);
        OnlineRegisterFragment mail = waitTop(main, OnlineRegisterFragment.class);
        assertEquals("saburo@example.jp", text(mail, R.id.emailaddressEditText));
        type(mail, R.id.emailaddressEditText, "saburo.yamada@example.jp");
        click(mail, R.id.sendButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.online_register_send_mail_completed)));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the mail is sent and confirmed, the page pops back to the same code page instance.
        waitFor(() -> top(main) == auth);
        // The code is read after the new mail was sent.
        type(auth, R.id.confirmEditText, server.confirmCode("09011110002"));
        click(auth, R.id.sendButton);
        waitDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(main, HomeFragment.class);
    }

    /** The account screens brought back with saved state work as when first shown. */
    @Test
    public void restoredScreens() throws Exception {
        MainActivity main = startMain(-2);
        // Waits for startup to finish, so the pushes below land above the first prompt.
        prompt(main);
        // A new instance, not the one already shown, so nothing but the saved state is carried
        // over.
        AccountPromptFragment p = restored(main, new AccountPromptFragment());
        waitFor(() -> p.getView().findViewById(R.id.yesButton) != null);
        click(p, R.id.yesButton);
        assertEquals(View.VISIBLE, view(p, R.id.btnLayout).getVisibility());
        AccountFragment login = new AccountFragment();
        // Must be set before the push, because the layout is inflated during the commit that push
        // runs.
        login.setLayoutId(R.layout.fragment_account_authentication_2);
        // Pushed with saved state like the prompt above, to show the login page works the same
        // after a restore.
        restored(main, login);
        type(login, R.id.accountIdEditText, "tanaka");
        type(login, R.id.passwordEditText, "aoba2024");
        click(login, R.id.accountButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.account_auth_success_message)));
    }

    /** The zip lookup where the address line has no space and names no street: the line fills the address. */
    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void zipLookupOfPlainAddressLine() throws Exception {
        // Set before the activity starts, so every Geocoder it makes finds this address.
        geocoderFinds("東京都千代田区千代田1-1");
        MainActivity main = startMain(-2);
        OnlineRegisterFragment form = openRegisterForm(main);
        // The geocoder ignores the zip, so the value only needs to pass the form's own checks.
        type(form, R.id.zipEditText, "1000001");
        click(form, R.id.zipUpdateButton);
        // With no space to split on, the whole address line goes into the first address field.
        assertEquals("東京都千代田区千代田1-1", text(form, R.id.address1EditText));
    }

    @Test
    public void registerPhoneCheckRoutes() throws Exception {
        MainActivity main = startMain(-2);
        prompt(main);
        // The check before sign-up reads the phone number saved here.
        app.core.SessionManager settings = CLApplication.instance.getSettingsStore();
        // A phone whose sign-up expired: a notice, then the form.
        settings.putPref(app.core.SessionManager.prefKeyPhone, "09055556666");
        openRegisterDialog(main);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.online_register_account_expired_message)));
        press(DialogInterface.BUTTON_POSITIVE);
        OnlineRegisterFragment form = waitTop(main, OnlineRegisterFragment.class);
        assertNotNull(form.getView().findViewById(R.id.confirmButton));
        // Pops the form, so the prompt is on top again for the next openRegisterDialog.
        main.getNavigator().goBack();
        // A member's phone: call a clerk, or register another phone.
        settings.putPref(app.core.SessionManager.prefKeyPhone, "09012345678");
        openRegisterDialog(main);
        waitDialog();
        String shown = dialogText();
        // The dialog shows the phone number as well as the message asking the user to call a
        // clerk.
        assertTrue(shown, shown.contains("09012345678") && shown.contains(main.getString(R.string.online_register_call_clerk_message)));
        press(DialogInterface.BUTTON_POSITIVE);
        form = waitTop(main, OnlineRegisterFragment.class);
        assertNotNull(form.getView().findViewById(R.id.confirmButton));
        main.getNavigator().goBack();
        // A sign-up waiting for its code: the code page.
        settings.putPref(app.core.SessionManager.prefKeyPhone, "09011110003");
        // Sends a sign-up straight to the server, so this phone has a sign-up waiting for its code
        // before the app asks.
        app.api.request.MemberRegisterRequest.MemberData data = new app.api.request.MemberRegisterRequest.MemberData();
        data.name = "山田　四郎"; data.furigana = "ヤマダ　シロウ"; data.phone = "09011110003"; data.sex = "0";
        data.zip = "1000004"; data.address1 = "東京都"; data.address2 = ""; data.birthday = "";
        data.emailAddress = "shiro@example.jp"; data.password = "yamada2024"; data.remark = "yamada2024";
        // Code 0 is what this request answers when the sign-up is accepted.
        assertEquals(0, send(new app.api.request.MemberRegisterRequest(data)).code);
        openRegisterDialog(main);
        form = waitTop(main, OnlineRegisterFragment.class);
        // With a sign-up waiting, the code page opens directly: no dialog comes first, and the
        // form's confirm button is absent.
        assertNotNull(form.getView().findViewById(R.id.confirmEditText));
    }

    /**
     * Stops after the positive press. Whether a dialog, a form or a browser follows depends on the
     * seed data and the stored phone.
     */
    static void openRegisterDialog(MainActivity main) {
        AccountPromptFragment p = prompt(main);
        click(p, R.id.registerButton);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static BarcodeReaderFragment openReader(MainActivity main) {
        // Granted before the prompt leads to the reader.
        grantCamera();
        AccountPromptFragment p = prompt(main);
        click(p, R.id.yesButton);
        touch(view(p, R.id.barcodeButtonLayout));
        return waitTop(main, BarcodeReaderFragment.class);
    }

    @Test
    public void loginFromPrompt() throws Exception {
        MainActivity main = startMain(-2);
        AccountPromptFragment p = prompt(main);
        click(p, R.id.yesButton);
        touch(view(p, R.id.loginButtonLayout));
        // The login page uses authentication_2, not the authentication layout that
        // memberQrOfRegisteredCardThenRecovery reaches.
        AccountFragment login = waitTop(main, AccountFragment.class);
        assertEquals(R.layout.fragment_account_authentication_2, login.getLayoutId());
        type(login, R.id.accountIdEditText, "tanaka");
        type(login, R.id.passwordEditText, "wrong2024");
        click(login, R.id.accountButton);
        waitDialog();
        // A literal check of the server's message text, which is not a string resource of the app.
        assertTrue(dialogText().contains("アカウントIDまたはパスワードが正しくありません"));
        press(DialogInterface.BUTTON_POSITIVE);
        type(login, R.id.passwordEditText, "aoba2024");
        click(login, R.id.accountButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.account_auth_success_message)));
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(main, HomeFragment.class);
        // This seed account brings three entries with it on login.
        assertEquals(3, CLApplication.instance.getUserData().entries.size());
    }

    /** A card that has an account: log in, or recover the account by phone and mail with a mailed code. */
    @Test
    public void memberQrOfRegisteredCardThenRecovery() throws Exception {
        MainActivity main = startMain(-2);
        BarcodeReaderFragment reader = openReader(main);
        scan(reader, "headcode=1001&storecode=0001&incorporateid=1000000001");
        AccountFragment auth = waitTop(main, AccountFragment.class);
        // A card that already has an account opens the authentication layout rather than the
        // registration form.
        assertEquals(R.layout.fragment_account_authentication, auth.getLayoutId());
        click(auth, R.id.clickableTextView);
        AccountFragment tel = waitTop(main, AccountFragment.class);
        assertEquals(R.layout.fragment_account_tel_no_confirmation, tel.getLayoutId());
        // A phone number that does not match the card's account gives the error below.
        type(tel, R.id.telNoEditText, "09099999999");
        type(tel, R.id.mailAddressEditText, "hanako.tanaka@example.jp");
        click(tel, R.id.accountButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.account_tel_no_error_message)));
        press(DialogInterface.BUTTON_POSITIVE);
        // Only the phone number is retyped, and the mail address from the first try is kept.
        type(tel, R.id.telNoEditText, "09012345678");
        click(tel, R.id.accountButton);
        AccountFragment code = waitTop(main, AccountFragment.class);
        // The code page is a new fragment pushed over the phone page.
        assertNotSame(tel, code);
        assertEquals("hanako.tanaka@example.jp", text(code, R.id.emailaddressText));
        // The test expects the server to reject this code.
        type(code, R.id.confirmEditText, "1");
        click(code, R.id.sendButton);
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.account_qrcode_notread_message_invalid)));
        press(DialogInterface.BUTTON_POSITIVE);
        type(code, R.id.confirmEditText, server.confirmCode("09012345678"));
        click(code, R.id.sendButton);
        AccountFragment info = waitTop(main, AccountFragment.class);
        assertNotSame(code, info);
        // The account id is shown without the suffix that the stored id carries.
        assertEquals("tanaka", text(info, R.id.accountIdTextView));
        type(info, R.id.passwordEditText, "hanako2025");
        type(info, R.id.passwordConfirmationEditText, "hanako2025");
        click(info, R.id.accountButton);
        waitDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(main, HomeFragment.class);
        // The new password is saved in the settings store after the change is confirmed.
        assertEquals("hanako2025", CLApplication.instance.getSettingsStore().getPassword());
    }

    @Test
    public void registrationErrors() throws Exception {
        MainActivity main = startMain(-2);
        BarcodeReaderFragment reader = openReader(main);
        // Not a code of this app: the reader goes on; a card the server does not know: invalid code.
        scan(reader, "hello");
        assertSame(reader, top(main));
        // A code in the right format whose card the server does not know.
        scan(reader, "headcode=1001&storecode=0001&incorporateid=1000009999");
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.common_invalid_qr_code)));
        press(DialogInterface.BUTTON_POSITIVE);
        scan(reader, "headcode=1001&storecode=0001&incorporateid=1000000003");
        AccountFragment form = waitTop(main, AccountFragment.class);
        // Each row changes one field from an accepted set. The columns are phone, account id,
        // password, password again, and the text the dialog must show.
        String[][] cases = {
            // tel, id, password, again, expected text
            {"0701111222x", "satoken", "sato2024", "sato2024", main.getString(R.string.account_input_telno_invalid_error_message)},
            {"07011112222", "sat", "sato2024", "sato2024", main.getString(R.string.account_input_account_id_length_error_message)},
            {"07011112222", "sato-ken", "sato2024", "sato2024", main.getString(R.string.account_input_account_id_invalid_error_message)},
            {"07011112222", "satoken", "satosato", "satosato", main.getString(R.string.account_input_password_length_error_message)},
            {"07011112222", "satoken", "sato2024", "sato2025", main.getString(R.string.account_unmatched_passwords_error_title)},
            {"07011112222", "tanaka", "sato2024", "sato2024", main.getString(R.string.account_auth_already_used_account_id_message)},
            {"07099998888", "satoken", "sato2024", "sato2024", main.getString(R.string.account_tel_no_error_message)},
        };
        // Every field is typed again on each round, so a bad value from the row before does not
        // carry over.
        for (String[] c : cases) {
            type(form, R.id.telNoEditText, c[0]);
            type(form, R.id.accountIdEditText, c[1]);
            type(form, R.id.passwordEditText, c[2]);
            type(form, R.id.passwordConfirmationEditText, c[3]);
            click(form, R.id.accountButton);
            waitDialog();
            String shown = dialogText();
            // The account id leads the failure message, to tell rows that share an id apart by the
            // text shown.
            assertTrue(c[1] + ": " + shown, shown.contains(c[4]));
            press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void qrNotReadHelp() throws Exception {
        MainActivity main = startMain(-2);
        BarcodeReaderFragment reader = openReader(main);
        // The help link is in the reader's own layout, so click finds it through the reader's
        // view.
        click(reader, R.id.clickableTextView);
        AccountQrNotReadFragment help = waitTop(main, AccountQrNotReadFragment.class);
        assertEquals(main.getString(R.string.account_qrcode_notread_member_description), text(help, R.id.textView1));
        click(help, R.id.accountButton);
        AccountFragment tel = waitTop(main, AccountFragment.class);
        assertEquals(R.layout.fragment_account_tel_no_confirmation, tel.getLayoutId());
        // Pops the phone page, so the help page is on top again for the next click.
        main.getNavigator().goBack();
        click(help, R.id.closeButton);
        // Closing the help page goes back past the reader to the prompt.
        waitTop(main, AccountPromptFragment.class);
    }

    /** Runs a fresh stand-in on a copy of the seed with one text replaced. */
    static void reseed(String from, String to) throws Exception {
        // The path is relative to the working directory the tests run in.
        String seed = new String(Files.readAllBytes(Paths.get("stubs", "seed.xml")), StandardCharsets.UTF_8);
        // Fails at once if the seed no longer holds the text; otherwise the replacement would
        // silently do nothing.
        assertTrue(seed.contains(from));
        Path copy = Files.createTempFile("seed", ".xml");
        // String.replace changes every occurrence, not just the first.
        Files.write(copy, seed.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The copy is removed when the JVM exits, not when the test ends.
        copy.toFile().deleteOnExit();
        // The old server stops first, so each test has one server running.
        server.stop();
        // Port 0 lets the system choose a free port.
        server = new StubServer(0, copy);
        server.start();
        // The real port is known only after start, so the base URL must be set after it.
        ApiEndpoints.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Each test starts from the seed data, whatever the tests before it changed, and from a home not asked to reload. */
    static void fresh() throws Exception {
        // Replacing the text with itself gives an unchanged copy, so this only restarts the server
        // on the seed data.
        reseed("<seed>", "<seed>");
        // The flag is static, so one test's value would otherwise reach the next.
        HomeFragment.setNeedsRefresh(false);
    }

    @Before
    public void freshServer() throws Exception {
        // Runs before every test here, including those that call reseed again with their own
        // change.
        fresh();
    }

    /** Takeover: the app opened with an account id sets a password for that account. */
    @Test
    public void takeover() throws Exception {
        // Rewrites the matching seed text so that the server offers takeover.
        reseed("new=\"0\" takeover=\"0\"", "new=\"0\" takeover=\"1\"");
        // Built by hand because startMain is given only a status code, and takeover needs the
        // account id extra as well.
        Intent intent = new Intent(CLApplication.instance, MainActivity.class)
                .putExtra("statusCode", -2).putExtra("accountid", "suzuki0034");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AccountFragment info = waitTop(main, AccountFragment.class);
        // With takeover, the app opens the account information page directly, over the prompt.
        assertEquals(R.layout.fragment_account_information, info.getLayoutId());
        // "suzuki0034" passed in is shown as "suzuki", without the suffix.
        assertEquals("suzuki", text(info, R.id.accountIdTextView));
        assertEquals(main.getString(R.string.account_infomation_desctiption_4), text(info, R.id.textView3));
        // The prompt under it offers the takeover guide.
        BaseFragment p = main.getNavigator().getTabs()[0].getFragments().get(0);
        // view() searches the prompt's own view, even though the prompt is not on top.
        assertEquals(View.VISIBLE, view(p, R.id.takeOverButton).getVisibility());
        click(p, R.id.takeOverButton);
        // Checked through ShadowDialog, so the guide counts whether or not it is an AlertDialog.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Dismissed by hand so that the dialog does not stay over the page as the test goes on.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        type(info, R.id.passwordEditText, "ichiro2025");
        type(info, R.id.passwordConfirmationEditText, "ichiro2025");
        click(info, R.id.accountButton);
        waitDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(main, HomeFragment.class);
        // The stored id is the one passed in the intent, suffix included.
        assertEquals("suzuki0034", CLApplication.instance.getUserData().accountId);
    }

    /**
     * The general-purpose build (several companies in one app, general_purpose_flag 1): the user
     * reads the company's QR code, confirms the company, and signs up with that company's head code.
     */
    @Test
    public void registerByCompanyQr() throws Exception {
        // Sets the application's private flag by reflection. It must be set before startMain,
        // since the prompt reads it when it builds its text.
        Field gp = CLApplication.class.getDeclaredField("generalPurpose");
        gp.setAccessible(true);
        gp.setBoolean(CLApplication.instance, true);
        grantCamera();
        MainActivity main = startMain(-2);
        AccountPromptFragment p = prompt(main);
        // The general-purpose build asks a different question than the prompt in promptForNewUser.
        assertEquals(main.getString(R.string.account_prompt_question_hanyou), text(p, R.id.textView2));
        click(p, R.id.registerButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // In this build the register dialog leads to the reader rather than the form.
        BarcodeReaderFragment reader = waitTop(main, BarcodeReaderFragment.class);
        // A key the server does not know gives the invalid-code dialog.
        scan(reader, "headkey=NOSUCHKEY");
        waitDialog();
        assertTrue(dialogText().contains(main.getString(R.string.common_invalid_qr_code)));
        press(DialogInterface.BUTTON_POSITIVE);
        scan(reader, "headkey=HIMA5566");
        waitDialog();
        // A known key shows the company's name for the user to confirm.
        assertTrue(dialogText().contains("ひまわりクリーニング"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the started activity but does not run it, so the form is on top
        // right after.
        assertEquals("jp.drabelio.android.cl_smart.menu.UseAgreementActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        OnlineRegisterFragment form = waitTop(main, OnlineRegisterFragment.class);
        fillForm(form, "09011110005", "rokuro@example.jp");
        click(form, R.id.confirmButton);
        OnlineRegisterFragment confirm = waitTop(main, OnlineRegisterFragment.class);
        click(confirm, R.id.registButton);
        waitFor(() -> top(main) != confirm && top(main).getView() != null
                && top(main).getView().findViewById(R.id.confirmEditText) != null);
        OnlineRegisterFragment auth = (OnlineRegisterFragment) top(main);
        type(auth, R.id.confirmEditText, server.confirmCode("09011110005"));
        click(auth, R.id.sendButton);
        waitDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        waitTop(main, HomeFragment.class);
        // The head code comes from the company that was read, not from the member QR codes of the
        // other tests.
        assertEquals("1002", CLApplication.instance.getUserData().heads.get(0).headCode);
    }

    /** The device owner's own contact card, as the contacts app keeps it. */
    public static class OwnerContacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Keys are the generic ContactsContract data columns, and their meaning depends on the
            // row's mimetype.
            java.util.Map<String, String> card = new java.util.HashMap<>();
            card.put("data2", "次郎");            // given name
            card.put("data3", "佐々木");          // family name
            card.put("data9", "ササキ");          // phonetic family name
            card.put("data7", "ジロウ");          // phonetic given name
            // The first selection argument is taken as the mimetype. An email row gives its
            // address here, and any other row gives the full postal text.
            card.put("data1", android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(args[0])
                    ? "jiro.sasaki@example.jp" : "100-0005 東京都みどり区駅前3-3-3");
            // This overwrites the phonetic family name put above, but only for a postal row, where
            // data9 holds the postcode.
            card.put("data9", android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(args[0])
                    ? "100-0005" : "ササキ");
            // A one-column cursor with a single row, holding only the first requested column. A
            // column the map lacks gives null.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            c.addRow(new Object[]{card.get(projection[0])});
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Only query is used by the test. The other methods answer nothing.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void formFromContacts() throws Exception {
        // Registered under the contacts authority, so the app's ContentResolver queries for
        // contacts reach this provider.
        Robolectric.setupContentProvider(OwnerContacts.class, android.provider.ContactsContract.AUTHORITY);
        MainActivity main = startMain(-2);
        OnlineRegisterFragment form = openRegisterForm(main);
        click(form, R.id.addressButton);
        // Not allowed yet: the app asks, and goes on when the user allows it.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(CLApplication.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer the request itself, so the test hands the result to the
        // activity with 200 as the request code.
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        idle();
        // Family name then given name, joined with no space.
        assertEquals("佐々木次郎", text(form, R.id.nameEditText));
        assertEquals("ササキジロウ", text(form, R.id.furiganaEditText));
        // The postcode "100-0005" loses its hyphen in the zip field.
        assertEquals("1000005", text(form, R.id.zipEditText));
        // The leading postcode and space are cut from the postal text.
        assertEquals("東京都みどり区駅前3-3-3", text(form, R.id.address1EditText));
        assertEquals("jiro.sasaki@example.jp", text(form, R.id.emailaddressEditText));
    }

    /** A company that signs up on its web page: the register button opens it. */
    @Test
    public void registerOnWebPage() throws Exception {
        // Rewrites the matching seed text so that the company signs up on its web page.
        reseed("takeover=\"0\" online=\"0\"", "takeover=\"0\" online=\"2\"");
        MainActivity main = startMain(-2);
        openRegisterDialog(main);
        // The register dialog starts a view intent instead of opening the form.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the end of the URL is checked, since its start follows the server's port.
        assertTrue(web.getDataString().endsWith("/online.html"));
    }
}
