/*
 * Shows a takeover dialog with two buttons that both try to launch a companion app and pass it the
 * current account id. The app's package name is built from the first account's head data. When
 * that launch fails, an alert offers to open a web page built from the API base URL and the
 * account's head code. The fragment builds a transparent dialog with no title, inflates the layout
 * in onCreateView for text sizing and click handling, and fits the window to the visible frame in
 * onActivityCreated. Callers use the host constructor and then showLaunchDialog.
 */
package app.dialog;

import android.support.v4.app.FragmentActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.api.Account;
import app.api.request.ApiEndpoints;
import app.ui.base.BaseDialog;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.base.CustomButton;

/**
 * Both the dialog built in onCreateDialog and the view inflated in onCreateView use
 * R.layout.dialog_takeover, so the close button and border listeners are attached to each copy
 * separately.
 */
@SuppressLint("ValidFragment")
public class TakeoverLaunchDialog extends BaseDialog{

    private FragmentActivity host;
    private ArrayList<Account.Entry> accounts;
    public TakeoverLaunchDialog() {
    }

    /**
     * The host is kept only so that showLaunchDialog can pass its getSupportFragmentManager()
     * to show() under the tag "dialog".
     */
    public TakeoverLaunchDialog(FragmentActivity host) {
        this.host = host;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before setContentView, because the window rejects feature
        // requests once content exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_takeover);
        // The transparent background hides the default dialog frame so that only the layout's
        // drawing is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView takeDialogClose = (TextView)dialog.findViewById(R.id.take_close_button);
        takeDialogClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // Tapping the bordered info area works the same as the close button, since both call dismiss().
        View linearLayout = dialog.findViewById(R.id.takeOverInfoBorderLinearLayout);
        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Dialog dialog = getDialog();
        // The parameters are read, edited and written back by the setAttributes call below.
        // Editing them alone has no effect.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        Rect rect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // For example, a 720×1280 visible frame yields a window 720 px wide and (int)(1280 × 0.6)
        // = 768 px tall. A zero-sized frame leaves the parameters as they were, and they are still
        // reapplied.
        if (rect.width() > 0 && rect.height() > 0) {
            // アプリのウィンドウに合わせる
            lp.width = rect.width();
            lp.height = (int)(rect.height() * 0.6);
        }
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * host must be non-null, so this only works on instances made with the host constructor.
     */
    public void showLaunchDialog()
    {
        show(host.getSupportFragmentManager(), "dialog");
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_takeover, container, false);

        // Both launch handlers and the store link read only the first entry of this list.
        accounts = CLApplication.instance.getUserData().entries;
        CustomButton downLoadBtn = (CustomButton) view.findViewById(R.id.downloadBtn);
        CustomButton launchBtn = (CustomButton) view.findViewById(R.id.takeBtn);

        TextView takeOverInfoTypeTitleTextView1 = (TextView)view.findViewById(R.id.takeOverInfoTypeTitleTextView1);
        TextView downloadText = (TextView)view.findViewById(R.id.DownloadText);
        TextView takeText = (TextView)view.findViewById(R.id.TakeText);
        TextView takeOverInfoTitleTextView = (TextView)view.findViewById(R.id.takeOverInfoTitleTextView);
        TextView takeOverInfoTitleTextView1 = (TextView)view.findViewById(R.id.takeOverInfoTitleTextView1);
        // Auto-sizing is available only from API 26. The buttons and main texts range from 12 to
        // 14 sp, and the two small title texts from 9 to 10 sp, all in 1 sp steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            takeOverInfoTypeTitleTextView1.setAutoSizeTextTypeUniformWithConfiguration(12,14,1, TypedValue.COMPLEX_UNIT_SP);
            downLoadBtn.setAutoSizeTextTypeUniformWithConfiguration(12,14,1, TypedValue.COMPLEX_UNIT_SP);
            launchBtn.setAutoSizeTextTypeUniformWithConfiguration(12,14,1, TypedValue.COMPLEX_UNIT_SP);

            downloadText.setAutoSizeTextTypeUniformWithConfiguration(12,14,1, TypedValue.COMPLEX_UNIT_SP);
            takeText.setAutoSizeTextTypeUniformWithConfiguration(12,14,1, TypedValue.COMPLEX_UNIT_SP);

            takeOverInfoTitleTextView.setAutoSizeTextTypeUniformWithConfiguration(9 , 10, 1, TypedValue.COMPLEX_UNIT_SP);
            takeOverInfoTitleTextView1.setAutoSizeTextTypeUniformWithConfiguration(9, 10, 1, TypedValue.COMPLEX_UNIT_SP);
        }


        downLoadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The target package name is the fixed prefix followed by the first account's
                    // takeover.
                    String strTake = "jp.drabelio.android.cl_smart." + accounts.get(0).head.takeover;
                    // getLaunchIntentForPackage returns null for a package that is not installed.
                    // The next line then throws, so any failure in this block, including an empty
                    // account list, ends in the catch block's alert.
                    Intent intent2 = CLApplication.instance.getPackageManager().getLaunchIntentForPackage( strTake );
                    // The launched app receives the account id from the settings store under the
                    // key accountid.
                    intent2.putExtra("accountid", CLApplication.instance.getSettingsStore().getAccountId());
                    // NEW_TASK puts the launched app in its own task instead of stacking it on
                    // this activity.
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
                catch(Exception e)
                {
                    // App not installed: offer to open the store page
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ストアに遷移します\n 完了後はもう一度該当アプリから\n「引き継ぐ」ボタンを押してください");
                    builder.setPositiveButton(R.string.closeOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The store link is built from baseUrl with type=02 and the first
                            // account's headCode.
                            String urlString = ApiEndpoints.baseUrl + "smt_web_takeover.php?type=02&head=" + accounts.get(0).head.headCode;
                            // ACTION_VIEW on this URL is handed to whichever app handles web
                            // links. The alert closes itself after the button is pressed.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // The message view exists only after show(), because AlertDialog builds its
                    // content then. Looking it up before show() would return null.
                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    // setTextSize with a plain number uses sp, so this is 14 sp, centred to suit
                    // the multi-line message.
                    message.setTextSize(14);
                    message.setGravity(Gravity.CENTER);
                }

            }
        });

        // This listener does exactly the same as the download button: the same package, the same
        // extra, and the same store-page fallback.
        launchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String strTake = "jp.drabelio.android.cl_smart." + accounts.get(0).head.takeover;
                    Intent intent2 = CLApplication.instance.getPackageManager().getLaunchIntentForPackage( strTake );
                    intent2.putExtra("accountid", CLApplication.instance.getSettingsStore().getAccountId());
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
                catch(Exception e)
                {
                    // App not installed: offer to open the store page
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ストアに遷移します\n 完了後はもう一度該当アプリから\n「引き継ぐ」ボタンを押してください");
                    builder.setPositiveButton(R.string.closeOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String urlString = ApiEndpoints.baseUrl + "smt_web_takeover.php?type=02&head=" + accounts.get(0).head.headCode;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    TextView message = (TextView) dialog.findViewById(android.R.id.message);
                    message.setTextSize(14);
                    message.setGravity(Gravity.CENTER);
                }
            }
        });


        // The inflated view needs its own close and border listeners, because the listeners set in
        // onCreateDialog are attached to a separate inflation.
        TextView takeOverClose = (TextView)view.findViewById(R.id.take_close_button);
        takeOverClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // Tapping the bordered info area on this view also dismisses the dialog.
        view.findViewById(R.id.takeOverInfoBorderLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
}
}
