/*
 * Shows the terms of use fetched from the server in a WebView and records the user's agreement in
 * the settings store. onCreate reads the runtime flag and the head code from the intent, starts
 * loadAgreement, and sets up the title bar and the decision button. A successful load marks the
 * screen agreed, which unlocks both the close item and the button. In runtime mode only the close
 * item is shown, and closing reports RESULT_OK. Otherwise the decision button reports RESULT_OK,
 * and closing sends the task to the back.
 */
package jp.drabelio.android.cl_smart.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import app.api.BaseModel;
import app.api.request.AgreementRequest;
import app.api.request.BaseRequest;
import app.dialog.ConfirmDialog;
import app.ui.base.TitleBarActivity;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

public class UseAgreementActivity extends TitleBarActivity {

    public static final String EXTRA_HEADCODE = "headcode";
    public static final String EXTRA_RUNTIME = "runtime";

    /**
     * Title bar setup: only the right item, labelled with the close string, does anything. The
     * left, second and centre items report themselves disabled, and their click handlers are
     * empty.
     */
    private TitleBarSource pageConfig = new TitleBarSource() {
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public int getTitleRes() {
            return R.string.use_agreement_title;
        }

        @Override
        public String getSubtitle() {
            return null;
        }

        @Override
        public int getSubtitleRes() {
            return 0;
        }

        @Override
        public boolean isCenterClickable() {
            return false;
        }

        @Override
        public void onCenterClick() {

        }

        @Override
        public boolean isLeftItemsEnabled() {
            return false;
        }

        @Override
        public int getLeftImage() {
            return 0;
        }

        @Override
        public int getLeftTextRes() {
            return 0;
        }

        @Override
        public String getLeftText() {
            return null;
        }

        @Override
        public void onLeftItemsClick() {

        }

        @Override
        public boolean isLeftItems2Enabled() {
            return false;
        }

        @Override
        public int getLeftImage2() {
            return 0;
        }

        @Override
        public void onLeftItems2Click() {

        }

        @Override
        public boolean isRightItemsEnabled() {
            return false;
        }

        @Override
        public int getRightImage() {
            return 0;
        }

        @Override
        public int getRightTextRes() {
            return R.string.close;
        }

        @Override
        public String getRightText() {
            return null;
        }

        @Override
        public void onRightItemsClick() {
            // Ignored until the agreement text has loaded, except in runtime mode, where the
            // screen starts agreed.
            if(!checkAgreed(UseAgreementActivity.this)) {
                return;
            }
            if(isRuntimeMode(UseAgreementActivity.this)) {
                setResult(RESULT_OK, null);
                CLApplication.instance.getSettingsStore().setAgreed(true);
            }
            else {
                // Outside runtime mode, closing does not agree: the task goes to the background
                // and the stored agreement keeps the false that onResume wrote.
                moveTaskToBack(true);
            }
            finish();
        }

        @Override
        public boolean isRightItems2Enabled() {
            return false;
        }

        @Override
        public int getRightImage2() {
            return 0;
        }

        @Override
        public void onRightItems2Click() {

        }
    };

    /**
     * These static helpers forward to the private members of the given instance, and they are what
     * the anonymous listeners below call.
     */
    public static boolean checkAgreed(UseAgreementActivity act) {
        return act.isAgreed();
    }
    public static void setAgreedState(UseAgreementActivity act, boolean agreed) {
        act.setAgreed(agreed);
    }
    public static void showNetworkError(UseAgreementActivity act) {
        act.showNetworkErrorDialog();
    }
    public static void reloadAgreement(UseAgreementActivity act) {
        act.loadAgreement();
    }
    public static boolean isRuntimeMode(UseAgreementActivity act) {return act.isRuntime; }

    private boolean isRuntime;
    private String headcode;
    /**
     * True once the screen may be accepted or closed. setAgreed also enables or disables the right
     * title bar item to match.
     */
    private boolean agreed;
    // The stored agreement as it was when the screen came to the front, put back on the back key.
    private boolean storedAgreed;

    private boolean isAgreed() {
        return agreed;
    }

    private void loadAgreement() {

        // With no head code passed in the intent, the app's current code is used. When FC mode is
        // on, the code "0000" is swapped for the FC company code before the request.
        if(headcode == null) {
            headcode = CLApplication.instance.getCurrentCode();
        }
        if(CLApplication.instance.isFcEnabled() && headcode.equals("0000")) {
            headcode = CLApplication.instance.getFcCompanyCode();
        }

        BaseRequest req = new AgreementRequest(headcode);
        req.setSilent(true);
        req.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest request, BaseModel result) {
                BaseRequest.BaseResponse res = (BaseRequest.BaseResponse) result;
                // Any response code below 400 counts as success. Its message is loaded as HTML
                // with an empty base URL, and only then is the screen marked agreed.
                if(res.code < 400) {
                    WebView webView = (WebView) findViewById(R.id.webView);
                    webView.loadDataWithBaseURL("", res.message, "text/html", "UTF-8", "");
                    setAgreedState(UseAgreementActivity.this, true);
                }
                else {
                    showNetworkError(UseAgreementActivity.this);
                }
            }
            @Override
            public void onError(BaseRequest request, int code, String message) {
            }
        });
    }

    private void setAgreed(boolean agreed) {
        this.agreed = agreed;
        setRightItemsEnabled(agreed);
    }

    private void showNetworkErrorDialog() {
        ConfirmDialog dlg = new ConfirmDialog(this, R.string.home_network_error_title);
        dlg.setMessageRes(R.string.home_network_error_message);
        // Only outside runtime mode does the dialog offer retry. Its dismiss listener reloads the
        // agreement however the dialog is closed.
        if(!isRuntime) {
            dlg.setPositiveTextRes(R.string.common_retry);
            dlg.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    reloadAgreement(UseAgreementActivity.this);
                }
            });
        }
        dlg.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_agreement);

        Intent intent = getIntent();
        isRuntime = intent.getBooleanExtra(EXTRA_RUNTIME, false);
        // A runtime-mode screen recreated from saved state closes at once, without loading or
        // setting a result.
        if(isRuntime && savedInstanceState != null) {
            finish();
            return;
        }

        // ヘッドコード引数が有ればそれを使う（無ければCurrentCode）
        headcode = getIntent().getStringExtra(EXTRA_HEADCODE);
        loadAgreement();

        applyTitleBar(pageConfig);
        setupTitleBarClicks();

        View contents = findViewById(R.id.contentsLayout);
        if(contents != null) {
            Integer bgColor = CLApplication.getColorConfig().getBackgroundColor();
            if(bgColor != null) {
                contents.setBackgroundColor(bgColor);
            }
        }

        // The decision button and its spacer are only shown outside runtime mode.
        findViewById(R.id.buttonMarginSpace).setVisibility(isRuntime ? View.GONE : View.VISIBLE);
        Button button = (Button) findViewById(R.id.decisionButton);
        button.setVisibility(isRuntime ? View.GONE : View.VISIBLE);
        button.setBackgroundColor(CLApplication.getColorConfig().getButtonColor());
        button.setText(getString(R.string.common_agreement));
        button.setTextColor(CLApplication.getColorConfig().getTextColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before the agreement text has loaded are ignored.
                if(!checkAgreed(UseAgreementActivity.this)) {
                    return;
                }
                setResult(RESULT_OK, null);
                CLApplication.instance.getSettingsStore().setAgreed(true);
                finish();
            }
        });

        // Runtime mode starts agreed, so the close item works at once. Otherwise both controls
        // stay locked until the request's success callback sets agreed to true.
        setAgreed(isRuntime);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for other keys, so they are not consumed here. Back puts the stored agreement
        // back as it was and finishes, with no result set.
        if(keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Without this, the false written in onResume would remain after the user leaves with the
        // back key.
        CLApplication.instance.getSettingsStore().setAgreed(storedAgreed);
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored agreement is cleared on every resume. It is set true again when the user closes
        // or agrees, and put back as it was when the user leaves with the back key.
        storedAgreed = storedAgreed || CLApplication.instance.getSettingsStore().isAgreed();
        CLApplication.instance.getSettingsStore().setAgreed(false);
    }
}
