/*
 * Shows the account prompt: each resume fetches the user record with a CardRequest, and the
 * success callback rebuilds the prompt view from it. The prompt's buttons lead to several flows.
 * One is online registration, which opens a browser link or runs a phone lookup through
 * checkAccount. Others are a company QR scan, a shop QR scan for registration or login, and a
 * direct login screen. Each flow ends by pushing an AccountFragment or OnlineRegisterFragment, or
 * by starting UseAgreementActivity. Shared state ties these together: userInfo must be loaded and
 * accountManager assigned by setupView before any button handler runs, and the processing flag
 * lets only one scan be handled at a time.
 */
package account.fragment;

import android.support.v4.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.BaseModel;
import app.api.PresenceStatus;
import app.api.ShopPresence;
import app.api.request.BaseRequest;
import app.api.request.CardRequest;
import app.api.request.HeadkeyRequest;
import app.api.request.PhoneLookupRequest;
import app.api.session.UpdateInfo;
import app.barcode.BarcodeReaderFragment;
import app.core.SessionManager;
import app.dialog.ConfirmDialog;
import app.dialog.TakeoverGuideDialog;
import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;
import jp.drabelio.android.cl_smart.base.CustomButtonConstraintLayout;
import jp.drabelio.android.cl_smart.menu.UseAgreementActivity;

/**
 * Holds the views saved from onCreateView, the last loaded user record, the settings store and the
 * scan guard flag, all read later from asynchronous callbacks.
 */
public class AccountPromptFragment extends BaseFragment {
    private final static String TAG = "AccountPromptFragment";

    /**
     * Kept as a field because its own click handler disables it after revealing btnLayout.
     */
    private CustomButton yesButton;

    private LinearLayout contentsLayout;

    /**
     * Saved here because setupView runs later from the network callback, and it dereferences both
     * values. setupView therefore only works after onCreateView has run.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    /**
     * Set true when a scanned value is accepted and cleared when that attempt ends, either
     * directly or when its dialog closes. While it is true, further scan callbacks are ignored.
     */
    private boolean processing;

    public AccountPromptFragment() {
        // Inherited title resource, set in the constructor so it is in place before the base class
        // builds the view.
        titleRes = R.string.account_prompt_description_summary;
        // Building this fragment marks the update info guide as shown.
        CLApplication.instance.setUpdateGuideShown(true);
    }

    // attach: add an empty back stack entry
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An empty back stack entry is added each time the fragment attaches; nothing is cleared.
        addEmptyBackStackEntry();
    }

    // create view: the prompt itself is added later by setupView()
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the common base layout is inflated here. The prompt itself goes into R.id.contents
        // once the user record arrives.
        View view = inflater.inflate(R.layout.fragment_common_base, container, false);

        this.inflater = inflater;
        this.container = container;

        contentsLayout = (LinearLayout) view.findViewById(R.id.contents);

        return view;
    }

    /**
     * Called on every resume. It shows a progress message and sends a CardRequest. On success the
     * response becomes userInfo and the prompt is rebuilt. On error only the progress closes, so
     * the contents keep whatever prompt was added before, or stay empty on the first run.
     */
    public void loadUserInfo() {
        showProgress(R.string.common_getting_data_progress_message);
        new CardRequest().execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest req, BaseModel resp) {
                // The progress is closed before setupView so the rebuilt prompt is not left behind
                // the progress display.
                requestClose();
                // Assumes the CardRequest response is an UpdateInfo; any other model type fails
                // this cast.
                userInfo = (UpdateInfo) resp;
                setupView();
            }

            @Override
            public void onError(BaseRequest req, int errorCode, String responseBody) {
                requestClose();
            }
        });
    }

    /**
     * Null until the first successful CardRequest. setupView and the button handlers read
     * isOnline, isTakeover and onlineUrl from it.
     */
    private UpdateInfo userInfo;
    /**
     * Assigned in setupView, so checkAccount and both scan flows rely on setupView having run
     * first.
     */
    private SessionManager accountManager;
    /**
     * An instance field, so it survives resumes. For example, the first setupView with isTakeover
     * 1 pushes the information screen and sets it to 1. Later resumes see 1 and skip the automatic
     * push.
     */
    private int informationShownCount = 0;

    /**
     * Decides which registration screen follows from the stored account code. If the code is
     * empty, the input layout is pushed with no request. Otherwise a PhoneLookupRequest is sent
     * and its presence value picks the next screen.
     */
    private void checkAccount() {
        final String accountCode = accountManager.getPref(SessionManager.prefKeyAccountCode);
        if (accountCode.length() < 1) {
            OnlineRegisterFragment frag = new OnlineRegisterFragment();
            frag.setLayout(R.layout.fragment_online_register_input);
            pushFragment(frag);
            return;
        }

        showProgress(R.string.common_getting_data_progress_message);
        new PhoneLookupRequest(accountCode).execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest req, BaseModel resp) {
                requestClose();
                // Routing by presence value: 1 pushes the authentication layout; 2 shows a
                // message, then the input layout; 9 shows a dialog with the account code; any
                // other value pushes the input layout.
                switch (((PresenceStatus) resp).presence) {
                    case 1:
                        OnlineRegisterFragment frag1 = new OnlineRegisterFragment();
                        frag1.setLayout(R.layout.fragment_online_register_auth);
                        pushFragment(frag1);
                        break;
                    case 2:
                        ConfirmDialog dlg = new ConfirmDialog(AccountPromptFragment.this, null);
                        dlg.setMessageRes(R.string.online_register_account_expired_message);
                        // The input screen is pushed from the dismiss listener, so it follows
                        // however the message dialog is closed.
                        dlg.setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                OnlineRegisterFragment frag2 = new OnlineRegisterFragment();
                                frag2.setLayout(R.layout.fragment_online_register_input);
                                pushFragment(frag2);
                            }
                        });
                        dlg.showDialog();
                        break;
                    case 9:
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_common, null);
                        TextView tv1 = (TextView) layout.findViewById(R.id.textView1);
                        // The account code that was looked up is shown large and centred above the
                        // explanatory text.
                        tv1.setText(accountCode);
                        tv1.setGravity(Gravity.CENTER);
                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        TextView tv2 = (TextView) layout.findViewById(R.id.textView2);
                        tv2.setText(R.string.online_register_call_clerk_message);
                        tv2.setGravity(Gravity.CENTER);
                        tv2.setVisibility(View.VISIBLE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setView(layout);
                        // One listener serves both buttons. Only the positive button pushes the
                        // input layout; the negative button just closes the dialog.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    OnlineRegisterFragment frag3 = new OnlineRegisterFragment();
                                    frag3.setLayout(R.layout.fragment_online_register_input);
                                    pushFragment(frag3);
                                }
                            }
                        };
                        builder.setNegativeButton(R.string.close, listener);
                        builder.setPositiveButton(R.string.online_register_diff_phone_button, listener);
                        builder.create();
                        builder.show();
                        break;
                    default:
                        OnlineRegisterFragment frag4 = new OnlineRegisterFragment();
                        frag4.setLayout(R.layout.fragment_online_register_input);
                        pushFragment(frag4);
                        break;
                }
            }

            @Override
            public void onError(BaseRequest req, int errorCode, String responseBody) {
                // A failed lookup only closes the progress; the user stays on the prompt with no
                // message from this code.
                requestClose();
            }
        });
    }

    /**
     * Shows the invalid QR code dialog; scanning is accepted again once it is dismissed.
     */
    private void showInvalidQrDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, R.string.common_invalid_qr_code);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Because processing stays true while this dialog is open, scans that arrive
                // meanwhile are dropped until it closes.
                processing = false;
            }
        });
        dialog.showDialog();
    }

    /**
     * Pushes a barcode reader set to accountType 0 for shop registration or login. The accountType
     * field is static, so it is set before the push and applies to the reader class as a whole.
     * Every return path in the listener below returns false.
     */
    public void scanQrForRegister() {
        BarcodeReaderFragment frag = new BarcodeReaderFragment();
        BarcodeReaderFragment.accountType = 0;
        frag.setScanListener(new BarcodeReaderFragment.ScanListener() {
            @Override
            public boolean onScanned(String value) {
                // Only one call please.
                if (processing || ((MainActivity)getActivity()).isErrorDialogShown()) {
                    return false;
                }
                processing = true;
                // barcode has scanned..
                SessionManager.ShopInfo info = CLApplication.instance.getSettingsStore().parseShopInfo(value);
                if (info == null) {
                    processing = false;
                    Log.e(TAG, "Invalid QR Code");
                    return false;
                }
                // For a mismatched code the flag stays true; showInvalidQrDialog clears it when
                // its dialog closes.
                if (info.isMismatch) {
                    showInvalidQrDialog();
                    return false;
                }
                showProgress(R.string.account_check_progress_message);
                // A final copy so the callbacks and the delayed runnable below can read the parsed
                // codes.
                final SessionManager.ShopInfo shopInfo = info;
                // Checks the head code, store code and incorporate id against the server before
                // choosing a screen.
                CLApplication.instance.getSettingsStore().checkShop(info.headCode, info.storeCode, info.incorporateId, new SessionManager.Callback() {
                    @Override
                    public void onError(int errorCode, String responseBody) {
                        requestClose();
                        // When isSuccess accepts the error code, the invalid QR dialog is shown
                        // and the flag is cleared on its dismissal. For any other code the flag is
                        // cleared at once without a message.
                        if (BaseRequest.isSuccess(errorCode)) {
                            showInvalidQrDialog();
                        } else {
                            processing = false;
                        }
                    }

                    @Override
                    public void onSuccess(BaseModel response) {
                        requestClose();
                        ShopPresence presence = (ShopPresence) response;

                        AccountFragment accountFragment = new AccountFragment();
                        // For an account present at the shop, notifications are re-enabled and the
                        // authentication layout is used. Otherwise the registration layout is
                        // used.
                        if (presence.present) {
                            CLApplication.instance.getSettingsStore().setNotificationsEnabled(true);
                            processing = false;

                            accountFragment.setLayoutId(R.layout.fragment_account_authentication);
                        } else {
                            accountFragment.setLayoutId(R.layout.fragment_account_registration);
                            if (CLApplication.instance.isGeneralPurpose()) {
                                // In general-purpose mode the agreement screen opens 400 ms later,
                                // after the AccountFragment push below has already run. processing
                                // stays true until the runnable fires, so scans during the delay
                                // are ignored.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getActivity(), UseAgreementActivity.class);
                                        intent.putExtra("runtime", false);
                                        intent.putExtra("headcode", shopInfo.headCode);
                                        startActivity(intent);
                                        processing = false;
                                    }
                                }, 400);
                            } else {
                                processing = false;
                            }
                        }
                        // headCode, storeCode and incorporateId from the scanned code are passed
                        // on for the registration or the login.
                        accountFragment.setHeadCode(shopInfo.headCode);
                        accountFragment.setStoreCode(shopInfo.storeCode);
                        accountFragment.setIncorporateId(shopInfo.incorporateId);
                        // Runs in both branches, so the account screen is pushed before the
                        // delayed agreement activity starts.
                        pushFragment(accountFragment);
                    }
                });
                return false;
            }
        });
        pushFragment(frag);
    }

    /**
     * Pushes a barcode reader set to accountType 2 for a company code. The scanned head key is
     * looked up, and if it is present, the user is asked to confirm the company by its name. Its
     * listener returns false on every path.
     */
    public void scanQrForCompany() {
        BarcodeReaderFragment frag = new BarcodeReaderFragment();
        BarcodeReaderFragment.accountType = 2;
        frag.setScanListener(new BarcodeReaderFragment.ScanListener() {
            @Override
            public boolean onScanned(String value) {
                // Only one call please.
                if (processing || ((MainActivity)getActivity()).isErrorDialogShown()) {
                    return false;
                }
                processing = true;
                // barcode has scanned..
                SessionManager.ShopInfo info = CLApplication.instance.getSettingsStore().parseShopInfo(value);
                if (info == null) {
                    processing = false;
                    Log.e(TAG, "Invalid QR Code");
                    return false;
                }
                if (info.isMismatch) {
                    showInvalidQrDialog();
                    return false;
                }
                showProgress(R.string.common_getting_data_progress_message);
                // Only the head key from the parsed value is sent; the shop codes are not used in
                // this flow.
                new HeadkeyRequest(info.headKey).execute(new BaseRequest.Listener() {
                    @Override
                    public void onSuccess(BaseRequest req, BaseModel resp) {
                        requestClose();
                        ShopPresence presence = (ShopPresence) resp;
                        // A head key reported as not present is treated as an invalid code, and
                        // the invalid QR dialog is shown.
                        if (presence.present) {
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_common, null);
                            TextView tv1 = (TextView) layout.findViewById(R.id.textView1);
                            tv1.setText(presence.headName);
                            tv1.setGravity(Gravity.CENTER);
                            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            TextView tv2 = (TextView) layout.findViewById(R.id.textView2);
                            tv2.setText(R.string.account_qrcode_notread_company_confirm_message);
                            tv2.setGravity(Gravity.CENTER);
                            tv2.setVisibility(View.VISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setView(layout);
                            // The positive button stores the head code and name, calls goBack,
                            // then starts UseAgreementActivity and pushes the registration input
                            // layout, in that order. The negative button clears all stored prefs.
                            // Both buttons clear processing.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        accountManager.putPref(SessionManager.prefKeyHeadCode, presence.headCode);
                                        accountManager.putPref(SessionManager.prefKeyHeadName, presence.headName);
                                        goBack();
                                        Intent intent = new Intent(getActivity(), UseAgreementActivity.class);
                                        intent.putExtra("runtime", false);
                                        intent.putExtra("headcode", presence.headCode);
                                        startActivity(intent);

                                        OnlineRegisterFragment frag5 = new OnlineRegisterFragment();
                                        frag5.setLayout(R.layout.fragment_online_register_input);
                                        pushFragment(frag5);
                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        accountManager.clearAllPrefs();
                                    }
                                    processing = false;
                                }
                            };
                            builder.setNegativeButton(R.string.account_qrcode_notread_company_confirm_negative_button, listener);
                            builder.setPositiveButton(R.string.account_qrcode_notread_company_confirm_positive_button, listener);
                            // setOnDismissListener on the builder exists only from API 17. On
                            // older devices processing is cleared only through a button click.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        processing = false;
                                    }
                                });
                            }
                            builder.create();
                            builder.show();
                        } else {
                            showInvalidQrDialog();
                        }
                    }

                    @Override
                    public void onError(BaseRequest req, int errorCode, String responseBody) {
                        requestClose();
                        // Same split as in scanQrForRegister: an error code accepted by isSuccess
                        // shows the invalid QR dialog, and any other code only clears the flag.
                        if (BaseRequest.isSuccess(errorCode)) {
                            showInvalidQrDialog();
                        } else {
                            processing = false;
                        }
                    }
                });
                return false;
            }
        });
        pushFragment(frag);
    }

    /**
     * Commits a transaction that performs no operation and only adds a back stack entry. It needs
     * getActivity() to be non-null, which holds when it is called from onAttach after super.
     */
    public void addEmptyBackStackEntry() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * On press only the text colour changes. On release the background is also tinted with the
     * configured button colour through the inherited tintDrawable.
     */
    public class ButtonTouchListener implements CustomButton.OnTouchUpListener {
        @Override
        public void onButtonPressed(CustomButton btn) {
            btn.setTextColor(CLApplication.getColorConfig().getButtonTextColor());
        }
        @Override
        public void onButtonReleased(CustomButton btn) {
            btn.setTextColor(CLApplication.getColorConfig().getButtonTextColor());
            tintDrawable(btn.getBackground(), CLApplication.getColorConfig().getButtonColor());
        }
    }

    private LinearLayout btnLayout;

    /**
     * Styles the button black on white and white on the configured colour when pressed. Corner
     * radius depends on the fragment being attached.
     */
    public void styleButton(CustomButton btn) {
        btn.setButtonTextColor(Color.BLACK);
        btn.setPressedTextColor(Color.WHITE);

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.WHITE);
        // Resources are read only while getContext() is non-null, so styling before attach keeps a square
        // white background.
        if (getContext() != null) {
            backgroundDrawable.setCornerRadius(getResources().getDimension(R.dimen.button_corner_radius));
        }
        btn.setBgDrawable(backgroundDrawable);
        btn.setPressedBackgroundColor(CLApplication.getColorConfig().getButtonColor());
    }

    /**
     * Same scheme as styleButton, but the pressed text colour comes from the colour config and the
     * resting background is left as the layout defines it.
     */
    public void styleLayout(CustomButtonConstraintLayout constraintLayout) {
        constraintLayout.setButtonTextColor(Color.BLACK);
        constraintLayout.setPressedTextColor(CLApplication.getColorConfig().getButtonTextColor());
        constraintLayout.setPressedBackgroundColor(CLApplication.getColorConfig().getButtonColor());
    }

    private LinearLayout startBtnLayout;

    /**
     * Rebuilds the prompt from userInfo, which must already be loaded. The steps are: assign
     * accountManager, adjust the question text, wire the register button or show btnLayout,
     * auto-push the information screen when allowed, then wire the takeover, barcode, login and
     * yes buttons. The finished view replaces the previous contents.
     */
    public void setupView() {
        View userView = inflater.inflate(R.layout.fragment_account_prompt, container, false);
        accountManager = CLApplication.instance.getSettingsStore();
        // When notifications are off and no head code is stored, all prefs are cleared and
        // notifications are switched back on before any button can read them.
        if (!accountManager.isNotificationsEnabled() && accountManager.getPref(SessionManager.prefKeyHeadCode) == null) {
            accountManager.clearAllPrefs();
            accountManager.setNotificationsEnabled(true);
        }
        // The alternative question text is set only when the app is general-purpose and FC is
        // disabled.
        if (CLApplication.instance.isGeneralPurpose()) {
            if (!CLApplication.instance.isFcEnabled()) {
                TextView questionTextView = (TextView)userView.findViewById(R.id.textView2);
                questionTextView.setText(R.string.account_prompt_question_hanyou);
            }
        }

        // When isOnline is not 1, the register button opens an explanatory dialog. When it is 1,
        // the question and start buttons are hidden and btnLayout is shown at once.
        if (userInfo.isOnline != 1) {
            CustomButton registerButton = (CustomButton) userView.findViewById(R.id.registerButton);

            // Skipped entirely when detached, which leaves the register button with its layout
            // defaults rather than a square white background.
            if (getContext() != null) {
                styleButton(registerButton);
            }
            registerButton.setOnTouchUpListener(new ButtonTouchListener());
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewGroup layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_common, null);
                    TextView tv1 = (TextView) layout.findViewById(R.id.textView1);
                    tv1.setText(R.string.online_register_dialog_description1);
                    tv1.setTypeface(Typeface.DEFAULT_BOLD);
                    tv1.setGravity(Gravity.CENTER);
                    TextView tv2 = (TextView) layout.findViewById(R.id.textView2);
                    tv2.setText(R.string.online_register_dialog_description2);
                    tv2.setTypeface(Typeface.DEFAULT_BOLD);
                    tv2.setGravity(Gravity.CENTER);
                    tv2.setVisibility(View.VISIBLE);
                    TextView tv3 = (TextView) layout.findViewById(R.id.textView3);
                    tv3.setText(R.string.online_register_dialog_description3);
                    tv3.setGravity(Gravity.CENTER);
                    tv3.setVisibility(View.VISIBLE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(layout);
                    // The positive button in general-purpose mode checks for a stored head code.
                    // If there is one, the company confirmation dialog appears; if not, the
                    // company scan starts. Outside that mode, isOnline 2 opens onlineUrl in a
                    // browser and any other value runs checkAccount. The negative button only
                    // resets the register button's look.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (CLApplication.instance.isGeneralPurpose()) {
                                    if (accountManager.getPref(SessionManager.prefKeyHeadCode).length() > 0) {
                                        LayoutInflater inflater = getActivity().getLayoutInflater();
                                        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_common, null);
                                        TextView tv1 = (TextView) layout.findViewById(R.id.textView1);
                                        tv1.setText(accountManager.getPref(SessionManager.prefKeyHeadName));
                                        tv1.setGravity(Gravity.CENTER);
                                        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                        TextView tv2 = (TextView) layout.findViewById(R.id.textView2);
                                        tv2.setText(R.string.account_qrcode_notread_company_confirm_message);
                                        tv2.setGravity(Gravity.CENTER);
                                        tv2.setVisibility(View.VISIBLE);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setView(layout);
                                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming the stored company follows the same
                                                // isOnline routing as the non-general-purpose path.
                                                // Rejecting it clears all prefs and starts a company
                                                // scan.
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    if (userInfo.isOnline == 2) {
                                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse(userInfo.onlineUrl));
                                                        startActivity(browserIntent);
                                                    } else {
                                                        checkAccount();
                                                    }
                                                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                    accountManager.clearAllPrefs();
                                                    // The scan starts right away only when
                                                    // requestCameraPermission returns true for request
                                                    // code 100.
                                                    if (accountManager.requestCameraPermission(AccountPromptFragment.this, getActivity(), 100)) {
                                                        scanQrForCompany();
                                                    }
                                                }
                                            }
                                        };
                                        builder.setNegativeButton(R.string.account_qrcode_notread_company_confirm_negative_button, listener);
                                        builder.setPositiveButton(R.string.account_qrcode_notread_company_confirm_positive_button, listener);
                                        builder.create();
                                        builder.show();
                                    } else {
                                        if (accountManager.requestCameraPermission(AccountPromptFragment.this, getActivity(), 100)) {
                                            scanQrForCompany();
                                        }
                                    }
                                } else {
                                    if (userInfo.isOnline == 2) {

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(userInfo.onlineUrl));
                                        startActivity(browserIntent);
                                    } else {
                                        checkAccount();
                                    }
                                }
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                // Undoes the pressed colours that ButtonTouchListener left on the
                                // register button.
                                tintDrawable(registerButton.getBackground(), Color.WHITE);
                                registerButton.setTextColor(Color.BLACK);
                            }
                        }
                    };
                    builder.setNegativeButton(R.string.back, listener);
                    builder.setPositiveButton(R.string.closeOk, listener);
                    builder.create();
                    builder.show();
                }
            });
        } else {
            TextView questionTextView = (TextView)userView.findViewById(R.id.textView2);
            questionTextView.setVisibility(View.GONE);
            startBtnLayout = (LinearLayout) userView.findViewById(R.id.startBtnLayout);
            startBtnLayout.setVisibility(View.GONE);
            btnLayout = (LinearLayout) userView.findViewById(R.id.btnLayout);
            btnLayout.setVisibility(View.VISIBLE);
        }

        // 1. MainActivityのaccountId取得
        String accountId = null;
        // getActivity() can be null when detached. accountId then stays null, which blocks the
        // automatic information push and the information layout for the login button.
        MainActivity host = (MainActivity) this.getActivity();
        if (host != null)
            accountId = host.getAccountId();

        // 2. 引継ぎ可能な場合は自動間借り
        if (userInfo.isTakeover == 1 && informationShownCount == 0 && accountId != null) {
            AccountFragment accountFragment = new AccountFragment();
            accountFragment.setLayoutId(R.layout.fragment_account_information);
            pushFragment(accountFragment);
            informationShownCount++;
        }

        // 3. 引継ぎボタン
        if (userInfo.isTakeover == 1) {
            // The takeover button is shown, and given its guide dialog, only when isTakeover is 1.
            Button takeOverButton = (Button) userView.findViewById(R.id.takeOverButton);
            takeOverButton.setVisibility(View.VISIBLE);
            takeOverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TakeoverGuideDialog(getActivity()).showGuideDialog();
                }
            });
        }

        // The barcode button requests camera permission with request code 103 and starts the
        // registration scan only when permission is already granted.
        CustomButtonConstraintLayout barcodeButton = (CustomButtonConstraintLayout) userView.findViewById(R.id.barcodeButtonLayout);
        styleLayout(barcodeButton);
        barcodeButton.setTouchUpListener(new CustomButtonConstraintLayout.TouchUpListener() {
            @Override
            public void onTouchUp() {
                if (accountManager.requestCameraPermission(AccountPromptFragment.this, getActivity(), 103)) {
                    scanQrForRegister();
                }
            }
        });

        CustomButtonConstraintLayout loginButton = (CustomButtonConstraintLayout) userView.findViewById(R.id.loginButtonLayout);

        styleLayout(loginButton);
        // Captured at setupView time, so the login choice uses the accountId from the last
        // rebuild.
        final String finalAccountId = accountId;
        loginButton.setTouchUpListener(new CustomButtonConstraintLayout.TouchUpListener() {
            @Override
            public void onTouchUp() {
                AccountFragment accountFragment = new AccountFragment();
                // For example, isTakeover 1 with a non-null accountId gives the information
                // layout. isTakeover 0, or a null accountId, gives the second authentication
                // layout.
                accountFragment.setLayoutId((userInfo.isTakeover == 1 && finalAccountId != null) ? R.layout.fragment_account_information : R.layout.fragment_account_authentication_2);
                pushFragment(accountFragment);
            }
        });

        // Looked up again because the else branch above assigns it only when isOnline is 1, while
        // the yes button needs it in every case.
        btnLayout = (LinearLayout) userView.findViewById(R.id.btnLayout);
        yesButton = (CustomButton) userView.findViewById(R.id.yesButton);

        yesButton.setOnTouchUpListener(new ButtonTouchListener());
        styleButton(yesButton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the button row and then disables the yes button, so the row is shown by
                // a single tap.
                btnLayout.setVisibility(View.VISIBLE);
                yesButton.applyEnabledState(false, true);
            }
        });
        // The prompt view replaces the one of the last run (this runs on each resume).
        contentsLayout.removeAllViews();
        contentsLayout.addView(userView);
    }

    // resume: reload the user information
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means the prompt reflects the latest user record each time the
        // fragment comes back. It runs after onCreateView, which setupView relies on.
        loadUserInfo();
    }
}
