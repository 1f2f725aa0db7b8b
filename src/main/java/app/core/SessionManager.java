package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.Manifest;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.api.Account;
import app.api.AppSettings;
import app.api.BaseModel;
import app.api.PresenceSummary;
import app.api.request.VersionRequest;
import app.api.request.BaseRequest;
import app.api.request.ConfirmRequest;
import app.api.request.EmailRequest;
import app.api.request.PasswordRequest;
import app.api.request.LoginRequest;
import app.api.request.AccountRegisterRequest;
import app.api.request.ShopAddRequest;
import app.api.request.ShopCheckRequest;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * The app's settings and stored credentials, its flags, the permission helpers, the shop QR
 * parser and the session calls. Every session call reports once through its Callback, on the main
 * thread (BaseRequest delivers there); a null Callback is allowed.
 */
public class SessionManager {

    /** Sent as "apikey" with every request; a plain setting read from the resources. */
    public static String API_KEY = "";

    // Keys of the general-purpose preferences (getPref / putPref).
    // The network state that BaseRequest writes ("0" reached, "1" failed) is the offline state
    // the coupon list reads, so both names are one key.
    public static String networkStatusKey = "network_status";
    public static String OFFLINE_STATE_KEY = networkStatusKey;
    public static String COUPON_CACHE_KEY = "coupon_cache";
    public static String KEY_ACCOUNT_MODE = "account_mode";
    public static String KEY_OFFLINE_BARCODE = "offline_barcode";
    public static String KEY_OFFLINE_USER_CODE = "offline_user_code";
    public static String MAIL_ADDRESS_KEY = "mail_address";
    // Online registration form: name, furigana, phone, sex, zip, address 1, address 2, birthday,
    // mail address, password, remark.
    public static String prefKeyName = "register_name";
    public static String prefKeyFurigana = "register_furigana";
    public static String prefKeyPhone = "register_phone";
    public static String prefKeySex = "register_sex";
    public static String prefKeyZip = "register_zip";
    public static String prefKeyAddress1 = "register_address1";
    public static String prefKeyAddress2 = "register_address2";
    public static String prefKeyBirthday = "register_birthday";
    public static String prefKeyEmail = "register_email";
    public static String prefKeyPassword = "register_password";
    public static String prefKeyRemark = "register_remark";
    // The register button looks up the phone of an earlier sign-up by this name.
    public static String prefKeyAccountCode = prefKeyPhone;
    public static String prefKeyHeadCode = "register_head_code";
    public static String prefKeyHeadName = "register_head_name";

    /** Set by the splash screen; the first home display after a launch reads and clears it. */
    public static boolean loggedOutFlag = false;

    /** Result of a session call. code 3 is an authentication error; see BaseRequest for the rest. */
    public interface Callback {
        void onSuccess(BaseModel model);
        void onError(int code, String message);
    }

    /**
     * Contents of a scanned QR code. A shop code carries headcode, storecode and incorporateid; a
     * company code carries headkey.
     */
    public static class ShopInfo {
        public String incorporateId;
        public String headCode;
        public String storeCode;
        public String headKey;
        /** The code is of a kind that this build does not register with. */
        public boolean isMismatch;
    }

    /**
     * Two files. settings holds the general-purpose preferences that clearAllPrefs wipes. session
     * holds the credentials and flags, which clearAllPrefs keeps.
     */
    private static final String PREFS_SETTINGS = "session.settings";
    private static final String PREFS_SESSION = "session.manager";

    /**
     * These strings are the names on disk. Renaming one makes values already stored on devices
     * unreadable, which is why some do not match their constant names.
     */
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_PASSWORD = "account_key";
    private static final String KEY_INCORPORATE_ID = "incorporate_id";
    private static final String KEY_AUTO_LOGIN = "auto_login";
    private static final String KEY_AGREED = "agreed";
    private static final String KEY_UPDATE_GUIDE_SHOWN = "offline_mode";
    private static final String KEY_REAUTH = "reauth";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_UPDATE_PACKAGE = "update_package";

    private static final String QR_HEAD_CODE = "headcode";
    private static final String QR_STORE_CODE = "storecode";
    private static final String QR_INCORPORATE_ID = "incorporateid";
    private static final String QR_HEAD_KEY = "headkey";

    /**
     * isTestMode returns this constant, so test mode is fixed when the app is built.
     */
    private static final boolean TEST_MODE = false;

    private final Context context;
    /**
     * This is an in-memory copy of KEY_REAUTH. Call saveReauthFlag after changing it, or a restart
     * brings back the old value.
     */
    private boolean reauthRequired;
    /**
     * This is a cache of KEY_INCORPORATE_ID. saveIncorporateId and logout write both the file and
     * this field, and loadIncorporateId rereads the file.
     */
    private String storedIncorporateId;
    private BaseModel pendingPoint;

    public SessionManager() {
        context = CLApplication.instance;
        // API_KEY is static, so every SessionManager constructed sets it again. Until the first
        // one is constructed it reads "".
        API_KEY = context.getString(R.string.session_api_key);
        // Both cached values must be loaded here, because isReauthRequired and getIncorporateId
        // never read the file themselves.
        loadReauthFlag();
        loadIncorporateId();
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
    }

    private SharedPreferences session() {
        return context.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
    }

    // ---- general-purpose preferences ----

    /**
     * null when the key was never stored, except the network state and the account mode, which
     * read "0" (online, normal account), and the coupon cache, which reads as an empty list,
     * until something stores them.
     */
    public String getPref(String key) {
        // Defaults apply only when reading and nothing is written. A stored value, even "", wins
        // over the default.
        String def = null;
        if (key.equals(networkStatusKey) || key.equals(KEY_ACCOUNT_MODE)) {
            def = "0";
        } else if (key.equals(COUPON_CACHE_KEY)) {
            def = "[]";
        }
        return settings().getString(key, def);
    }

    public void putPref(String key, String value) {
        // commit() writes synchronously on the caller's thread, so a getPref right after this
        // returns the new value.
        settings().edit().putString(key, value).commit();
    }

    /**
     * Drops every general-purpose preference and leaves the registration form keys empty ("").
     * Credentials and flags are kept.
     */
    public void clearAllPrefs() {
        // On commit, clear() is applied before the puts whatever their order, so the form keys
        // survive as "". Afterwards the network state and account mode read "0" again, and the
        // coupon cache reads "[]".
        SharedPreferences.Editor editor = settings().edit().clear();
        // prefKeyAccountCode names the same key as prefKeyPhone, so that key is simply written
        // twice.
        String[] formKeys = {prefKeyName, prefKeyFurigana, prefKeyPhone, prefKeySex, prefKeyZip,
                prefKeyAddress1, prefKeyAddress2, prefKeyBirthday, prefKeyEmail, prefKeyPassword,
                prefKeyRemark, prefKeyAccountCode, prefKeyHeadCode, prefKeyHeadName};
        for (String key : formKeys) {
            editor.putString(key, "");
        }
        editor.commit();
    }

    // ---- stored identity ----

    public void saveCredentials(String accountId, String password) {
        // Both values go in one commit. A null value removes its key, so a null accountId makes
        // getAccountId and isLoggedIn report no account.
        session().edit().putString(KEY_ACCOUNT_ID, accountId).putString(KEY_PASSWORD, password).commit();
    }

    /** The stored account id (with the company code appended), or null when none is stored. */
    public String getAccountId() {
        return session().getString(KEY_ACCOUNT_ID, null);
    }

    /** The stored password, or null. */
    public String getPassword() {
        return session().getString(KEY_PASSWORD, null);
    }

    /** The incorporate id this device was registered with, or null. */
    public String getIncorporateId() {
        return storedIncorporateId;
    }

    private void saveIncorporateId(String incorporateId) {
        // The file is written first and then the cache, so the two agree once this returns.
        session().edit().putString(KEY_INCORPORATE_ID, incorporateId).commit();
        storedIncorporateId = incorporateId;
    }

    /** Reads the stored incorporate id again. */
    public void loadIncorporateId() {
        storedIncorporateId = session().getString(KEY_INCORPORATE_ID, null);
    }

    /** Forgets the credentials, the incorporate id and the logged-in state. */
    public void logout() {
        // Auto-login, agreement, notification and update flags are kept, and so are the
        // general-purpose preferences.
        session().edit().remove(KEY_ACCOUNT_ID).remove(KEY_PASSWORD).remove(KEY_INCORPORATE_ID).commit();
        storedIncorporateId = null;
        // The flag is cleared in memory and saved too, so the next launch does not load it as true
        // again.
        reauthRequired = false;
        saveReauthFlag();
    }

    // ---- flags ----

    public boolean isAutoLoginEnabled() {
        return session().getBoolean(KEY_AUTO_LOGIN, false);
    }

    public void setAutoLoginEnabled(boolean enabled) {
        session().edit().putBoolean(KEY_AUTO_LOGIN, enabled).commit();
    }

    public boolean isAgreed() {
        return session().getBoolean(KEY_AGREED, false);
    }

    public void setAgreed(boolean agreed) {
        session().edit().putBoolean(KEY_AGREED, agreed).commit();
    }

    public boolean isUpdateGuideShown() {
        return session().getBoolean(KEY_UPDATE_GUIDE_SHOWN, false);
    }

    public void setUpdateGuideShown(boolean shown) {
        session().edit().putBoolean(KEY_UPDATE_GUIDE_SHOWN, shown).commit();
    }

    /** Stores the logged-in state kept in memory. */
    public void saveReauthFlag() {
        session().edit().putBoolean(KEY_REAUTH, reauthRequired).commit();
    }

    public void loadReauthFlag() {
        reauthRequired = session().getBoolean(KEY_REAUTH, false);
    }

    /**
     * True after an account login succeeded: the data requests then identify the user by the
     * account id, and the lists are refreshed whenever the main screen resumes.
     */
    public boolean isReauthRequired() {
        return reauthRequired;
    }

    public boolean isNotificationsEnabled() {
        return session().getBoolean(KEY_NOTIFICATIONS, false);
    }

    public void setNotificationsEnabled(boolean enabled) {
        session().edit().putBoolean(KEY_NOTIFICATIONS, enabled).commit();
    }

    /** An account id is stored. */
    public boolean isLoggedIn() {
        return getAccountId() != null;
    }

    /** The account mode preference is other than the normal account mode ("0"). */
    public boolean isShopMode() {
        // The default "0" means a fresh install is not in shop mode. Any other stored value counts
        // as shop mode, and that includes "".
        return !"0".equals(getPref(KEY_ACCOUNT_MODE));
    }

    public boolean isTestMode() {
        return TEST_MODE;
    }

    /** Point information waiting to be shown; null clears it. */
    public void setPendingPoint(BaseModel point) {
        pendingPoint = point;
    }

    // ---- version check ----

    /** The package to update to, or null when the installed version is current. */
    public String getUpdatePackageName() {
        return session().getString(KEY_UPDATE_PACKAGE, null);
    }

    public void clearVersionUpdateFlag() {
        session().edit().remove(KEY_UPDATE_PACKAGE).commit();
    }

    /**
     * Asks the server for the current version of the app; when it is newer than the installed
     * one, its package name is kept for getUpdatePackageName.
     */
    public void requestVersionCheck() {
        new VersionRequest().execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest req, BaseModel response) {
                AppSettings settings = (AppSettings) response;
                // Without a server version the stored update flag is left as it was.
                if (settings == null || settings.platform == null || settings.platform.platformVersion == null) {
                    return;
                }
                String installed;
                try {
                    // If the installed version cannot be read, the stored flag is also left
                    // unchanged.
                    installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }
                // The comparison is numeric by part, so server "1.10" against installed "1.9" is
                // newer. "1.2" against "1.2.0" is equal and clears the flag.
                if (compareVersions(settings.platform.platformVersion, installed) > 0) {
                    String packageName = settings.platform.platformId;
                    // An empty or missing platformId falls back to this app's own package name.
                    if (packageName == null || packageName.length() == 0) {
                        packageName = context.getPackageName();
                    }
                    session().edit().putString(KEY_UPDATE_PACKAGE, packageName).commit();
                } else {
                    clearVersionUpdateFlag();
                }
            }

            // A failed check leaves any stored update flag untouched.
            @Override
            public void onError(BaseRequest req, int status, String message) {
            }
        });
    }

    /** Compares dotted version numbers part by part; a part that is not a number counts as 0. */
    private static int compareVersions(String a, String b) {
        // a must not be null; the only caller checks it first. A null b is read as "", which
        // splits into one part that parses as 0.
        String[] pa = a.trim().split("\\.");
        String[] pb = (b == null ? "" : b.trim()).split("\\.");
        // Missing trailing parts count as 0, so "2" and "2.0.0" compare equal.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int y = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String s) {
        try {
            // Parts that are too large for an int, such as "99999999999", also fail to parse and
            // count as 0.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- permissions ----

    /**
     * Each returns true when the permission is already granted. Otherwise it asks for it, and
     * MainActivity.onRequestPermissionsResult goes on with requestCode.
     */
    public boolean requestCameraPermission(Fragment fragment, Activity activity, int requestCode) {
        // This goes straight to the system request and never shows a rationale dialog.
        return requestPermission(activity, requestCode, Manifest.permission.CAMERA);
    }

    public boolean requestCallPermission(Fragment fragment, Activity activity, int requestCode) {
        return requestPermission(activity, requestCode, Manifest.permission.CALL_PHONE);
    }

    /**
     * When the user has refused the permission before, the rationale message is shown first and
     * the permission is asked for when it is closed.
     */
    public boolean requestPermission(Fragment fragment, final Activity activity, final int requestCode, final String permission, int rationaleRes) {
        // Nothing is shown when the permission is already granted, and the caller can go on at
        // once.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // The dialog cannot be cancelled, so it closes only through OK, and OK always goes on
            // to the request.
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleRes)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        // false also means the answer arrives later, through onRequestPermissionsResult with
        // requestCode.
        return false;
    }

    private boolean requestPermission(Activity activity, int requestCode, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    // ---- QR codes ----

    /**
     * Reads a QR code of the form "[anything?]name=value&name=value...", values URL-encoded.
     * A shop code holds headcode, storecode and incorporateid; a company code holds headkey.
     * Returns null when the text is neither. A company code is a mismatch in a build for one
     * company (not general purpose), which registers by shop codes only.
     */
    public ShopInfo parseShopInfo(String qr) {
        // A null scan yields null, the same as unreadable text.
        if (qr == null) {
            return null;
        }
        String query = qr.trim();
        // Only the first '?' splits the text, and everything before it is dropped. Text with no
        // '?' is read whole as the query, so "headkey=K" works on its own.
        int mark = query.indexOf('?');
        if (mark >= 0) {
            query = query.substring(mark + 1);
        }
        ShopInfo info = new ShopInfo();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name, such as "=x" or "abc", are skipped.
            if (eq <= 0) {
                continue;
            }
            // Names are trimmed and compared case-insensitively, so "HeadCode" matches headcode.
            String name = pair.substring(0, eq).trim().toLowerCase();
            String value;
            try {
                // URLDecoder turns '+' into a space. A malformed escape such as "%G1" rejects the
                // whole code, not just that pair.
                value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
            // Unknown names are ignored. A repeated name keeps its last value.
            if (name.equals(QR_HEAD_CODE)) {
                info.headCode = value;
            } else if (name.equals(QR_STORE_CODE)) {
                info.storeCode = value;
            } else if (name.equals(QR_INCORPORATE_ID)) {
                info.incorporateId = value;
            } else if (name.equals(QR_HEAD_KEY)) {
                info.headKey = value;
            }
        }
        // A shop code needs all three values non-empty. For example, headcode and storecode with
        // no incorporateid and no headkey returns null.
        boolean shopCode = !isEmpty(info.headCode) && !isEmpty(info.storeCode) && !isEmpty(info.incorporateId);
        // When both a full shop code and a headkey are present, the text counts as a shop code, so
        // isMismatch is false.
        if (!shopCode && isEmpty(info.headKey)) {
            return null;
        }
        // The head codes of a shop code are the companies' own (not the app's company code, which
        // is what account ids carry), so only the server can tell whether a shop code is ours.
        info.isMismatch = !shopCode && !CLApplication.instance.isGeneralPurpose();
        return info;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ---- session calls ----

    /**
     * Logs in with the stored account. Returns false, and calls nothing back, when no account is
     * stored.
     */
    public boolean autoLogin(Callback callback) {
        String accountId = getAccountId();
        // The caller must handle a false result itself, because the Callback is never called in
        // that case.
        if (accountId == null) {
            return false;
        }
        // A null stored password is passed on as it is.
        sendLogin(accountId, getPassword(), null, callback);
        return true;
    }

    /** Logs in again with the stored account, which renews the user data. */
    public void refreshUserData(Callback callback) {
        sendLogin(getAccountId(), getPassword(), null, callback);
    }

    /**
     * Logs in; incorporateId (may be null) links the registered device to the account. On success
     * the credentials are stored and the account becomes the user data.
     */
    public void loginWithCode(String accountId, String password, String incorporateId, Callback callback) {
        sendLogin(accountId, password, incorporateId, callback);
    }

    private void sendLogin(final String accountId, final String password, final String incorporateId, final Callback callback) {
        new LoginRequest(accountId, password, incorporateId).execute(new Forward(callback) {
            @Override
            public void onSuccess(BaseRequest req, BaseModel response) {
                Account account = (Account) response;
                // Credentials are stored only after the server accepts them. A null incorporateId
                // keeps whatever incorporate id was stored before.
                saveCredentials(accountId, password);
                if (incorporateId != null) {
                    saveIncorporateId(incorporateId);
                }
                // The flag is saved so that it survives a restart, since the constructor loads it
                // from the file.
                reauthRequired = true;
                saveReauthFlag();
                // The user data is updated before the callback runs, so the callback already sees
                // the new account.
                CLApplication.instance.updateUserData(account);
                super.onSuccess(req, account);
            }
        });
    }

    /** Sets a new password for the stored account, and stores it. */
    public void changePassword(final String password, final Callback callback) {
        new PasswordRequest(getAccountId(), password).execute(new Forward(callback) {
            @Override
            public void onSuccess(BaseRequest req, BaseModel response) {
                // The stored account id is read again and only the password is replaced. A failed
                // request stores nothing.
                saveCredentials(getAccountId(), password);
                super.onSuccess(req, response);
            }
        });
    }

    /**
     * Creates an account for the shop of a scanned code; the reply is a ShopPresence with the
     * head and store names.
     */
    public void registerAccount(String headCode, String storeCode, final String incorporateId, String telNo, String accountId, String password, Callback callback) {
        // Registration stores nothing here, and the reply is handed on unchanged.
        new AccountRegisterRequest(headCode, storeCode, incorporateId, telNo, accountId, password).execute(new Forward(callback));
    }

    /**
     * Sends the confirmation code of a mail. A PresenceSummary comes back; presence 0 carries the
     * account id and incorporate id, which are stored.
     */
    public void submitConfirmCode(String confirmCode, String headCode, final Callback callback) {
        new ConfirmRequest(getIncorporateId(), confirmCode, getAccountId(), headCode).execute(new Forward(callback) {
            @Override
            public void onSuccess(BaseRequest req, BaseModel response) {
                PresenceSummary presence = (PresenceSummary) response;
                // Any other presence, or a null reply, still reaches onSuccess but stores nothing.
                if (presence != null && presence.presence == 0) {
                    if (presence.accountId != null) {
                        // Only the account id is replaced, and the stored password is kept.
                        saveCredentials(presence.accountId, getPassword());
                    }
                    if (presence.incorporateId != null) {
                        saveIncorporateId(presence.incorporateId);
                    }
                }
                super.onSuccess(req, response);
            }
        });
    }

    /**
     * Asks for a confirmation mail to the given address for the account of the phone number; the
     * address is stored under MAIL_ADDRESS_KEY.
     */
    public void requestConfirmationMail(String telNo, final String mailAddress, String headCode, final Callback callback) {
        new EmailRequest(getIncorporateId(), telNo, mailAddress, headCode).execute(new Forward(callback) {
            @Override
            public void onSuccess(BaseRequest req, BaseModel response) {
                // The address is stored only after the server accepted the request.
                putPref(MAIL_ADDRESS_KEY, mailAddress);
                super.onSuccess(req, response);
            }
        });
    }

    /**
     * Adds the shop of a scanned code to the account, then logs in again so the user data holds
     * it. The ShopPresence of the first reply is handed on.
     */
    public void addShop(String incorporateId, String headCode, String storeCode, final Callback callback) {
        new ShopAddRequest(incorporateId, headCode, storeCode).execute(new Forward(callback) {
            @Override
            public void onSuccess(BaseRequest req, final BaseModel response) {
                // The callback is called once, after the second login. If that login fails, the
                // callback gets its error even though the shop was already added.
                refreshUserData(new Callback() {
                    @Override
                    public void onSuccess(BaseModel model) {
                        // The ShopPresence from the add reply is handed on, not the login's
                        // Account.
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks the shop of a scanned code; the ShopPresence says whether the device is known there
     * (log in) or not (register).
     */
    public void checkShop(String headCode, String storeCode, String incorporateId, Callback callback) {
        new ShopCheckRequest(headCode, storeCode, incorporateId).execute(new Forward(callback));
    }

    /** Hands a request's outcome on to the callback, if any; a subclass does its own work on success first. */
    private static class Forward implements BaseRequest.Listener {
        private final Callback callback;

        Forward(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(BaseRequest req, BaseModel response) {
            // A null Callback turns every result into a no-op, but subclass work such as saving
            // credentials still runs.
            if (callback != null) {
                callback.onSuccess(response);
            }
        }

        @Override
        public void onError(BaseRequest req, int status, String message) {
            if (callback != null) {
                callback.onError(status, message);
            }
        }
    }
}
