package jp.drabelio.android.cl_smart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.SessionManager;
import app.api.BaseModel;
import app.push.registration.PushTokenManager;

import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.menu.UseAgreementActivity;

/**
 * Splash screen that either shows the use agreement or tries auto-login, then hands a status code
 * to MainActivity once at least splashDuration ms have passed since the login attempt began.
 */
public class SplashActivity extends Activity {
    private static long splashDuration = 1000;
    private static int requestCode = 1;
    /**
     * Integer.MIN_VALUE marks "no status waiting"; any other value is a status that could not be
     * delivered because the window lacked focus.
     */
    private int pendingStatus = Integer.MIN_VALUE;
    private String pendingMessage;
    private long startTime;

    private void finishAfterDelay(final int status) {
        this.finishAfterDelayWithMessage(status, null);
    }

    private void finishAfterDelayWithMessage(final int status, final String message) {
        // Pads the splash to splashDuration: a login that took 300 ms gives a 700 ms wait; one
        // that took 1500 ms gives -500, clamped to 1 ms.
        long remaining = splashDuration - (System.currentTimeMillis() - this.startTime);
        final long delay = remaining < 0 ? 1L : remaining;
        // Sleeps on a worker thread so the login callback does not block; finishWithStatus then
        // runs on the main thread, in turn with onResume and onWindowFocusChanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                }
                // Not forced, so the hand-off is deferred until the splash has focus again if it
                // is not in front when the wait ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithStatus(status, message, false);
                    }
                });
            }

        }).start();
    }

    /**
     * Starts MainActivity with the status, message and the incoming "accountid" extra, or parks
     * the status for onResume or onWindowFocusChanged when not forced and the window has no focus.
     */
    private void finishWithStatus(final int statusCode, final String message, final boolean force) {

        String accountid = getIntent().getStringExtra("accountid");

        if (force || hasWindowFocus()) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_STATUS_CODE, statusCode);
            intent.putExtra(MainActivity.EXTRA_STATUS_MESSAGE, message);
            intent.putExtra("accountid", accountid);
            startActivity(intent);
            finish();
        } else {
            // Delivered from onResume or onWindowFocusChanged once the activity is in front again
            this.pendingStatus = statusCode;
            this.pendingMessage = message;
        }
    }

    private void resumeWithStatus(final int statusCode, final boolean force) {
        this.finishWithStatus(statusCode, pendingMessage, force);
    }

    /**
     * Waits splashDuration on a worker thread, then opens the use agreement for a result keyed by
     * requestCode.
     */
    private void showUseAgreement() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SplashActivity.splashDuration);
                } catch (InterruptedException ex) {
                }
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, UseAgreementActivity.class);
                startActivityForResult(intent, SplashActivity.requestCode);
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SplashActivity.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                CLApplication.instance.getSettingsStore().setAutoLoginEnabled(true);
                // Accepting the agreement turns on auto-login for later launches and continues
                // with status -2, the same code used when auto-login did not start.
                resumeWithStatus(-2, false);
            } else {
                // Declining closes the splash without opening MainActivity.
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        findViewById(R.id.splashLayout);
        if (!CLApplication.instance.getSettingsStore().isAutoLoginEnabled()) {
            new PushTokenManager().checkRegistration();
            this.showUseAgreement();
        } else {
            // autoLogin's return value says whether a login was started; when it was, the callback
            // delivers the status instead.
            boolean loginStarted = CLApplication.instance.getSettingsStore().autoLogin(new SessionManager.Callback() {
                @Override
                public void onSuccess(BaseModel model) {
                    invokeFinish(SplashActivity.this, 0);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    invokeFinishWithMessage(SplashActivity.this, errorCode, errorMessage);
                }
            });
            // Set after autoLogin returns, so the splash wait is measured from here, not from
            // onCreate.
            this.startTime = System.currentTimeMillis();
            if (!loginStarted) {
                this.finishAfterDelay(-2);
            }
        }
        CLApplication.instance.getSettingsStore().requestVersionCheck();
        SessionManager.loggedOutFlag = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        int status = this.pendingStatus;
        // Forced delivery: onResume means the activity is in front, so the focus check is skipped.
        // The sentinel is restored afterwards so the status is sent once.
        if (status != Integer.MIN_VALUE) {
            this.resumeWithStatus(status, true);
            this.pendingStatus = Integer.MIN_VALUE;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window can lose focus without a pause (a dialog or the notification shade), or get
        // it back only after onResume ran: the parked status is delivered when it returns.
        if (hasFocus && this.pendingStatus != Integer.MIN_VALUE) {
            this.resumeWithStatus(this.pendingStatus, true);
            this.pendingStatus = Integer.MIN_VALUE;
        }
    }

    public static void invokeFinish(SplashActivity activity, int status) {
        activity.finishAfterDelay(status);
    }

    public static void invokeFinishWithMessage(SplashActivity activity, int status, String message) {
        activity.finishAfterDelayWithMessage(status, message);
    }

    public static void invokeFinishWithStatus(SplashActivity activity, int status, String message, boolean force) {
        activity.finishWithStatus(status, message, force);
    }

    public static long getSplashDuration() {
        return splashDuration;
    }

    public static int getRequestCode() {
        return requestCode;
    }
}
