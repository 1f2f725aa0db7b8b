/*
 * Keeps the device's Firebase push token registered with the app server, caching the last token
 * together with the app version code in SharedPreferences. checkRegistration reads the cache; with
 * no token, or one saved under another version code, it asks Firebase for a token asynchronously,
 * and the callback sends that token, paired with any stale one, and caches it. onTokenRefresh
 * sends a new token paired with the cached one, then caches the new token. sendRegistration posts
 * the pair through a TokenRequest and ignores the outcome. staleToken and pendingToken are shared
 * between these calls and the Firebase callback.
 */
package app.push.registration;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.iid.FirebaseInstanceId;

import app.api.BaseModel;
import app.api.request.BaseRequest;
import app.api.request.TokenRequest;

import jp.drabelio.android.cl_smart.CLApplication;

public class PushTokenManager {

    /**
     * The token and the version code it was saved under live side by side in one preferences file.
     */
    private final static String PREFERENCES_NAME = "CL_SMART_PREF_KEY";
    private final static String KEY_REGISTRATION_ID = "registration_id";
    private final static String KEY_APP_VERSION = "appVersion";

    public PushTokenManager() {

    }

    /**
     * Holds a cached token found under a different version code. It is sent as the old token so
     * the server can replace it.
     */
    private String staleToken = null;

    /**
     * The last token delivered by the Firebase callback. It stays null until the first callback
     * runs.
     */
    private String pendingToken = null;

    /**
     * The cached token counts only if its stored version equals the current version code. With
     * stored 41 and current 42 the token moves into staleToken and null is returned. A token saved
     * with no version reads Integer.MIN_VALUE, which matches no real version code, so it is
     * treated as stale.
     */
    private String getStoredToken() {
        String result = null;
        SharedPreferences preferences = getPreferences();
        int appVersion = preferences.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersionCode = getAppVersionCode();
        result = preferences.getString(KEY_REGISTRATION_ID, null);
        if (appVersion != currentVersionCode) {
            staleToken = result;
            result = null;
        }

        return result;
    }

    private SharedPreferences getPreferences() {
        return CLApplication.instance.getSharedPreferences(PREFERENCES_NAME, 0);
    }

    /**
     * From API 28 the long version code is narrowed to int. If the package lookup fails, the
     * result is 0.
     */
    private int getAppVersionCode() {
        int result = 0;
        try {
            PackageInfo packageInfo = CLApplication.instance.getPackageManager()
                                                            .getPackageInfo(CLApplication.instance.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result = (int) packageInfo.getLongVersionCode();
            } else {
                result = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        return result;
    }

    private void storeToken(String token) {
        SharedPreferences preferences = getPreferences();
        int appVersionCode = getAppVersionCode();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_REGISTRATION_ID, token);
        editor.putInt(KEY_APP_VERSION, appVersionCode);
        // commit writes to disk synchronously before returning, so the next getStoredToken sees
        // the new pair.
        editor.commit();
    }

    private void requestToken() {
        // The token arrives later through the success callback, which sends it, with any stale
        // token as the old one, and stores it.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
            @Override
            public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                pendingToken = token;
                sendRegistration(token, staleToken);
                storeToken(token);
            }
        });
    }

    public void checkRegistration() {
        String currentToken = getStoredToken();
        if (currentToken == null) {
            requestToken();
            // requestToken is asynchronous, so pendingToken here is whatever an earlier request
            // left, and may still be null on the first call; the callback sends the new token.
            currentToken = pendingToken;
        }
        if (currentToken != null) {
            // The old token sent is the stale one, or null when the cached token matched the
            // current version.
            sendRegistration(currentToken, staleToken == null ? null : staleToken);
        }
    }

    public void onTokenRefresh(String token) {
        // When the cached token was saved under another version code, this returns null and null
        // goes out as the old token; the cached value is left in staleToken instead.
        String storedToken = getStoredToken();

        sendRegistration(token, storedToken);
        storeToken(token);
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed send is not retried, and callers
     * cache the token regardless of the result.
     */
    public void sendRegistration(String token, String oldToken) {
        TokenRequest tokenRequest = new TokenRequest(oldToken, token);
        tokenRequest.setSilent(true);
        tokenRequest.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, BaseModel response) {

            }

            @Override
            public void onError(BaseRequest request, int errorCode, String errorMsg) {

            }
        });
    }
}
