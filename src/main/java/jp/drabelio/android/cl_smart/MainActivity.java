/*
 * Runs the main tabbed screen, whose start-up state is driven by an integer status code taken from
 * saved state or from the launching intent. In onCreate that code picks the first tab's fragment
 * and may raise an auth or network-error dialog. When the code is non-zero, every tab but the
 * first is disabled; a retry from the network-error dialog calls autoLogin, and on success
 * reloadTabs rebuilds the tabs and enables them all. A broadcast receiver refreshes the tab badges
 * from the newest push ticket list. Error dialogs raised while the application is not marked
 * active are held in pending fields and shown by onResume, and permission results are routed by
 * request code to the fragment in a tab container.
 */
package jp.drabelio.android.cl_smart;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.core.SessionManager;
import app.dialog.ConfirmDialog;
import app.api.BaseModel;
import app.api.PushTicketList;
import app.api.request.BaseRequest;
import account.fragment.AccountPromptFragment;
import account.fragment.HomeFragment;
import account.fragment.HomeShopFragment;
import account.fragment.OnlineRegisterFragment;
import app.coupon.detail.CouponListFragment;
import app.history.HistoryDetailFragment;
import app.history.HistoryFragment;
import app.notice.NoticeListFragment;
import app.question.ui.QuestionListFragment;
import app.navigation.TabEntry;
import app.navigation.TabNavigator;
import app.ui.base.BaseFragment;
import app.ui.base.TitleBarActivity;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * Registers itself with CLApplication.setMainActivity early in onCreate, so application-wide code
 * can reach the running instance.
 */
public class MainActivity extends TitleBarActivity {

    static private String TAG = "AbstractBaseActivity";

    /**
     * EXTRA_STATUS_CODE is read from both the saved bundle and the launching intent and is written
     * back by saveStatusCode; EXTRA_STATUS_MESSAGE is only ever read from the intent.
     */
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_STATUS_MESSAGE = "statusMessage";


    public static final int MODE_DEFAULT = 0;
    public static final int MODE_FIRST = MODE_DEFAULT + 1;
    public static final int MODE_SECOND = MODE_DEFAULT + 2;
    public static final int MODE_THIRD = MODE_DEFAULT + 3;
    public static final int MODE_FOURTH = MODE_DEFAULT + 4;

    /**
     * ON_RESUME_ACTION is broadcast from onResume, and only while the settings store reports that
     * re-authentication is required.
     */
    public static final String ON_RESUME_ACTION = CLApplication.buildActionName(MainActivity.class, "on_resume");
    public static final String ON_PAUSE_ACTION = CLApplication.buildActionName(MainActivity.class, "on_pause");

    /**
     * 0 means a normal start; 10000 marks "no code found yet" inside onCreate; 3 and -2 select the
     * account prompt; any other value shows the network-error dialog. reloadTabs resets it to 0.
     */
    private int statusCode;

    private String accountId;
    private BroadcastReceiver receiver;
    /**
     * Lets showErrorDialog keep at most one error dialog open; the dialog's dismiss listener sets
     * it back to false.
     */
    private boolean errorDialogShown;
    private Bundle savedState = null;
    /**
     * Set through setPendingDialog and shown, then cleared, on the next onResume.
     */
    private ConfirmDialog pendingDialog;
    /**
     * 0 means nothing is pending; showErrorDialog fills this and pendingStatusMessage when the
     * application is inactive, and onResume replays them.
     */
    private int pendingStatusCode;
    private String pendingStatusMessage;
    /**
     * Set in onCreate from the createTabs length (5); reloadTabs loops over it, so it must be set
     * before reloadTabs runs.
     */
    private int tabCount;

    /**
     * Persists application data through saveAll, then stores the current code so a recreated
     * activity takes the saved-state branch in onCreate instead of rereading the intent.
     */
    private void saveStatusCode(Bundle outState) {
        CLApplication app = CLApplication.instance;
        app.saveAll();
        outState.putInt(EXTRA_STATUS_CODE, this.statusCode);
    }

    /**
     * Tab indices 1 to 4 each get the unchecked count for the same number; with createTabs order,
     * countUnchecked(3) = 2 shows a badge of 2 on index 3, the coupon tab. Index 0, the home tab,
     * gets no badge here.
     */
    private void updateTabBadges() {
        CLApplication app = CLApplication.instance;
        PushTicketList tickets = app.getNewestList();
        this.navigator.setBadgeCount(1, tickets.countUnchecked(1));
        this.navigator.setBadgeCount(2, tickets.countUnchecked(2));
        this.navigator.setBadgeCount(3, tickets.countUnchecked(3));
        this.navigator.setBadgeCount(4, tickets.countUnchecked(4));
    }

    /**
     * These static wrappers take the activity explicitly, and the anonymous callbacks in this
     * class use them to reach its private members.
     */
    public static void refreshTabBadges(MainActivity activity) {
        activity.updateTabBadges();
    }

    /**
     * Returns the value it was given, so a caller can set and test the flag in one expression.
     */
    public static boolean setErrorDialogShown(MainActivity activity, boolean shown) {
        activity.errorDialogShown = shown;
        return shown;
    }

    public static void showProgressMessage(final MainActivity activity, int progressMessage) {
        activity.showMessageById(progressMessage);
    }

    /**
     * Both the success and the failure callbacks only close the progress message; the failure path
     * then reopens the network-error dialog itself.
     */
    public static void onDataLoaded(MainActivity activity) {
        activity.dismissMessage();
    }

    public static void onDataLoadFailed(final MainActivity activity) {
        activity.dismissMessage();
    }

    public static void showNetworkErrorDialog(MainActivity activity) {
        activity.showNetworkError();
    }

    public static void onRetryCancelled(final MainActivity activity) {
        activity.dismissMessage();
    }

    private void releaseSessions() {
        CLApplication app = CLApplication.instance;
        app.getRepository().unregisterReceiver();
        CLApplication.instance.getSettingsStore().logout();
    }

    /**
     * Always yields five entries in the same order: home or account prompt, history, notices,
     * coupons, questions. That order defines the indices used for badges and disabling. Each call
     * creates new fragments for tabs 1 to 4.
     */
    private TabEntry[] createTabs(BaseFragment firstFragment) {
        return new TabEntry[]{
                new TabEntry(R.id.fragmentLayout1, firstFragment, R.id.tabItemHomeLayout, R.id.tabItemHomeImage, R.id.tabItemHomeText, R.drawable.tab01_home2),
                new TabEntry(R.id.fragmentLayout2, new HistoryFragment(), R.id.tabItemHistoryLayout, R.id.tabItemHistoryImage, R.id.tabItemHistoryText, R.drawable.tab02_receipt),
                new TabEntry(R.id.fragmentLayout3, new NoticeListFragment(), R.id.tabItemNotificationLayout, R.id.tabItemNotificationImage, R.id.tabItemNotificationText, R.drawable.tab03_info),
                new TabEntry(R.id.fragmentLayout4, new CouponListFragment(), R.id.tabItemCouponLayout, R.id.tabItemCouponImage, R.id.tabItemCouponText, R.drawable.tab04_coupon),
                new TabEntry(R.id.fragmentLayout5, new QuestionListFragment(), R.id.tabItemQuestionLayout, R.id.tabItemQuestionImage, R.id.tabItemQuestionText, R.drawable.tab05_question)
        };
    }

    /**
     * The dialog cannot be cancelled, so the user must choose retry or offline. Retry shows
     * progress and calls autoLogin. On error the progress is closed and this same dialog opens
     * again, so retries can repeat any number of times. On success the tabs are rebuilt. Offline
     * only closes the progress, and the tabs that onCreate disabled stay disabled.
     */
    private void showNetworkError() {
        ConfirmDialog dialog = new ConfirmDialog(this, R.string.home_network_error_title);
        dialog.setMessageRes(R.string.home_network_error_message);
        dialog.setPositiveTextRes(R.string.common_retry);
        dialog.setNegativeTextRes(R.string.offline_node);
        dialog.setCancelable(false);
        dialog.setPositiveListener(new ConfirmDialog.PositiveListener() {
            @Override
            public void onPositive(ConfirmDialog dialog) {
                showProgressMessage(MainActivity.this, R.string.common_getting_data_progress_message);
                CLApplication.instance.getSettingsStore().autoLogin(new SessionManager.Callback() {
                    @Override
                    public void onError(int statusCode, String statusMessage) {
                        onDataLoadFailed(MainActivity.this);
                        showNetworkErrorDialog(MainActivity.this);
                    }

                    @Override
                    public void onSuccess(BaseModel model) {
                        onDataLoaded(MainActivity.this);
                        reloadTabs();
                    }
                });
            }
        });
        dialog.setNegativeListener(new ConfirmDialog.NegativeListener() {
            @Override
            public void onNegative(ConfirmDialog dialog) {
                onRetryCancelled(MainActivity.this);
            }
        });
        dialog.showDialog();
    }

    /**
     * Starts CLApplication's asynchronous data load; onCreate calls this only when restoring with
     * status code 0.
     */
    private void initApplication(Bundle savedInstanceState) {
        CLApplication app = CLApplication.instance;
        app.loadDataAsync(new CLApplication.ReadyCallback() {
            @Override
            public void onReady(CLApplication app) {
            }
        });
    }

    /**
     * SRC_IN keeps the drawable's own alpha shape and replaces its colour. BlendModeColorFilter
     * exists only from API 29 (Q), so older devices use the PorterDuff overload.
     */
    public void tintDrawable(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Resets the status to 0 and always rebuilds with a fresh HomeFragment, which replaces an
     * AccountPromptFragment shown at start, then re-reads the badges and enables every tab.
     */
    public void reloadTabs() {
        this.statusCode = 0;
        TabNavigator navigator = getNavigator();
        TabEntry[] tabs = createTabs(new HomeFragment());
        navigator.setTabs(tabs);
        updateTabBadges();
        // 全タブを有効にする
        for (int i = 0; i < this.tabCount; i++) {
            navigator.setTabDisabled(i, false);
        }
    }

    /**
     * Only the most recent dialog is kept; it is shown on the next onResume.
     */
    @Override
    public void setPendingDialog(ConfirmDialog dialog) {
        pendingDialog = dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Any fragment back stack left from an earlier instance is popped before the tabs are set up.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        String statusMessage = null;
        if (backStackEntryCount > 0) {
            Log.w(TAG, "FragmentBackStackEntryCount is " + backStackEntryCount);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // 10000 stands for "no code": a saved 10000, or no saved state at all, falls through to
        // the intent, where a missing extra leaves 10000 as well.
        CLApplication.instance.setMainActivity(this);
        this.statusCode = 10000;
        if (savedInstanceState != null) {
            this.statusCode = savedInstanceState.getInt(EXTRA_STATUS_CODE, 10000);
        }
        // The status message comes from the intent only on this path. After a restore with a real
        // saved code, it stays null. The account id is read from the intent on both.
        if (this.statusCode == 10000) {
            Intent intent = getIntent();
            this.statusCode = intent.getIntExtra(MainActivity.EXTRA_STATUS_CODE, 10000);
            statusMessage = intent.getStringExtra(MainActivity.EXTRA_STATUS_MESSAGE);
        }
        // Read from the "accountid" extra on every start, restored or not; it is null when the
        // extra is absent.
        this.accountId = getIntent().getStringExtra("accountid");
        setupTitleBarClicks();

        BaseFragment firstFragment;
        // With code 3, the account prompt opens with an auth-error dialog whose message comes from
        // the intent's statusMessage or a string resource. With code -2, the prompt opens with no
        // dialog, the incorporate id is reloaded and the repository records are cleared.
        if (this.statusCode == 3 || this.statusCode == -2) {
            firstFragment = new AccountPromptFragment();
            if (this.statusCode == 3) {
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.account_auth_error_title);
                dialog.setMessageOrRes(R.string.account_auth_error_message, statusMessage);
                dialog.showDialog();
            } else if (this.statusCode == -2) {
                CLApplication.instance.getSettingsStore().loadIncorporateId();
                CLApplication.instance.getRepository().clearRecords();
            }
        } else {
            HomeFragment homeFragment = new HomeFragment();
            firstFragment = homeFragment;
            // On a fresh start with code 0, no data load is started here; initApplication runs
            // only when restoring saved state.
            if (this.statusCode == 0) {
                if (savedInstanceState != null) {
                    initApplication(savedInstanceState);
                }
            } else {
                // Any other code, including the 10000 fallback when the intent carries none, hides
                // the home content and opens the retryable network-error dialog.
                homeFragment.setHidden(true);
                showNetworkError();
            }
        }
        // tabCount becomes 5. When the code is non-zero, the loop below starts at index 1, so only
        // the first tab stays usable until reloadTabs.
        TabEntry[] tabs = createTabs(firstFragment);
        this.tabCount = tabs.length;
        // 最初のタブ以外を無効にする
        if (this.statusCode != 0) {
            for (int i = 1; i < this.tabCount; i++) {
                tabs[i].setDisabled(true);
            }
        }
        initNavigator(tabs);
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLApplication.ACTION_NEWESTS);
        filter.addAction(CLApplication.ACTION_HISTORIES);
        filter.addAction(CLApplication.ACTION_NOTICES);
        filter.addAction(CLApplication.ACTION_COUPONS);
        filter.addAction(CLApplication.ACTION_QUESTIONS);
        filter.addAction(CLApplication.ACTION_TOPNEWS);
        // Every one of the six actions triggers the same full badge refresh from the newest list,
        // whichever data set changed.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshTabBadges(MainActivity.this);
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(this.receiver, filter);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O), so older devices skip this.
        if (notificationManager != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        // The home tab's background must be a LayerDrawable with a centerButtonItem layer; this
        // cast and lookup sit outside the try below.
        RelativeLayout homeButton = (RelativeLayout) findViewById(R.id.tabItemHomeLayout);
        LayerDrawable btnDrawable = (LayerDrawable) homeButton.getBackground();
        Drawable item = btnDrawable.findDrawableByLayerId(R.id.centerButtonItem);

        tintDrawable(item, CLApplication.getColorConfig().getColor18());
        btnDrawable.setDrawableByLayerId(R.id.centerButtonItem, item);
        btnDrawable.invalidateSelf();
        int height = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
        try {
            ViewGroup.LayoutParams params = homeButton.getLayoutParams();
            // For example, a 56 px tab bar gives 56 * 1.3 = 72.8, truncated to 72 px for the
            // button and 36 px for its icon.
            int newHeight = (int) (height * 1.3);
            params.width = newHeight;
            params.height = newHeight;
            homeButton.setLayoutParams(params);
            ImageView imageView = (ImageView) homeButton.findViewById(R.id.tabItemHomeImage);
            ViewGroup.LayoutParams imageParam = imageView.getLayoutParams();
            imageParam.height = newHeight / 2;
            imageParam.width = newHeight / 2;
            imageView.setLayoutParams(imageParam);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering keeps a second onDestroy call from unregistering
        // twice.
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once the application is inactive, showErrorDialog stores errors instead of showing them.
        CLApplication.clearActive();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 100 and 103 (camera) go to AccountPromptFragment, 101 (camera) to
        // HomeShopFragment, 150 (call) to HistoryDetailFragment in the second tab, and 200
        // (contacts) to OnlineRegisterFragment. Other codes are ignored. Each action runs only for
        // a granted permission and only if that fragment type is currently in the container.
        if (requestCode != 100 && requestCode != 103) {
            if (requestCode == 101) {
                // permissions and grantResults are parallel arrays, so index i pairs a permission
                // with its result.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1);
                        if (fragment != null && (fragment instanceof HomeShopFragment)) {
                            HomeShopFragment homeShopFragment = (HomeShopFragment) fragment;
                            homeShopFragment.startQrRegistration();
                        }
                    }
                }
                return;
            }
            // Reached only for codes other than 100, 101 and 103.
            if (requestCode != 150) {
                if (requestCode != 200) {
                    return;
                }
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int grantResult = grantResults[i];
                    if (permission.equals(Manifest.permission.READ_CONTACTS) && grantResult == PackageManager.PERMISSION_GRANTED) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1);
                        if (fragment != null && (fragment instanceof OnlineRegisterFragment)) {
                            OnlineRegisterFragment onlineRegisterFragment = (OnlineRegisterFragment) fragment;
                            onlineRegisterFragment.fillFromContacts();
                        }
                    }
                }
                return;
            }
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.CALL_PHONE) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout2);
                    if (fragment != null && (fragment instanceof HistoryDetailFragment)) {
                        HistoryDetailFragment historyDetailFragment = (HistoryDetailFragment) fragment;
                        historyDetailFragment.callCurrentPhone();
                    }
                }
            }
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if (permission.equals(Manifest.permission.CAMERA) && grantResult == PackageManager.PERMISSION_GRANTED) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1);
                if (fragment != null && (fragment instanceof AccountPromptFragment)) {
                    AccountPromptFragment accountPromptFragment = (AccountPromptFragment) fragment;
                    if (requestCode == 100) {
                        accountPromptFragment.scanQrForCompany();
                    } else {
                        accountPromptFragment.scanQrForRegister();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CLApplication.markActive();

        // The field is cleared before the dialog is shown, so each pending dialog appears only
        // once.
        if (pendingDialog != null) {
            ConfirmDialog dialog = pendingDialog;
            pendingDialog = null;
            dialog.showDialog();
        }

        // Replays an error that arrived while inactive, now that markActive has run, then resets
        // the pending fields to 0 and an empty message.
        if (pendingStatusCode != 0) {
            showErrorDialog(pendingStatusCode, pendingStatusMessage);
            pendingStatusCode = 0;
            pendingStatusMessage = "";
        }

        if (CLApplication.instance.getSettingsStore().isReauthRequired()) {
            CLApplication.broadcastAction(ON_RESUME_ACTION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        saveStatusCode(outState);
    }

    /**
     * Null when the launching intent carried no "accountid" extra.
     */
    public String getAccountId() {
        return this.accountId;
    }

    public boolean isErrorDialogShown() {
        return errorDialogShown;
    }

    /**
     * Closes any progress message first, and does nothing more while an error dialog is already
     * open. When inactive, the error is stored for onResume, overwriting any earlier pending one.
     * Client errors with an empty message get an untitled dialog showing the code through the
     * system-error format; a non-empty message becomes the title. All other codes get the generic
     * network-error dialog.
     */
    public void showErrorDialog(int statusCode, String statusMessage) {
        dismissMessage();
        if (!this.errorDialogShown) {
            if (!CLApplication.isActive()) {
                pendingStatusCode = statusCode;
                pendingStatusMessage = statusMessage;
                return;
            }

            errorDialogShown = true;
            ConfirmDialog dialog;
            if (BaseRequest.isClientError(statusCode)) {
                if (statusMessage.length() == 0) {
                    String msg = getString(R.string.common_system_error_message_format, String.valueOf(statusCode));
                    dialog = new ConfirmDialog(this, null);
                    dialog.setMessage(msg);
                } else {
                    dialog = new ConfirmDialog(this, statusMessage);
                }
            } else {
                dialog = new ConfirmDialog(this, R.string.common_network_error_title);
                dialog.setMessageRes(R.string.common_network_error_message);
            }
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Dismissing the dialog clears the flag, so the next error can be shown.
                    MainActivity.setErrorDialogShown(MainActivity.this, false);
                }
            });
            dialog.showDialog();
        }
    }
}
