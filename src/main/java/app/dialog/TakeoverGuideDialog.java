/*
 * Shows a guide dialog that explains how to start a takeover from another app, with one button
 * that launches that app by a fixed package name. onCreateDialog builds a bare dialog with no
 * title and a transparent background. onCreateView inflates the same layout, sets its texts and
 * image, hides the sections this guide does not use, and wires the launch and close buttons.
 * onActivityCreated then sizes the window to the visible screen area. Callers build it with the
 * host-activity constructor and then call showGuideDialog.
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
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.Account;
import app.ui.base.BaseDialog;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.base.CustomButton;

@SuppressLint("ValidFragment")
public class TakeoverGuideDialog extends BaseDialog{

    /**
     * Set only by the one-argument constructor and read only by showGuideDialog.
     */
    private FragmentActivity host;
    private ArrayList<Account.Entry> accounts;
    public TakeoverGuideDialog() {
    }

    public TakeoverGuideDialog(FragmentActivity host) {
        this.host = host;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, because the window throws
        // once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_takeover);
        // A transparent window background removes the default dialog frame, so only the layout's
        // own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView takeDialogClose = (TextView)dialog.findViewById(R.id.take_close_button);
        takeDialogClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // Tapping the bordered info block closes the dialog just as the close text does.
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
        // The attributes are changed in place and only take effect through the setAttributes call
        // at the end of the method.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();Rect rect = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame leaves out the system bars. For example, a 1080×1920 frame gives a
        // dialog 1080 px wide and (int)(1920 × 0.6) = 1152 px tall. If the frame is still empty,
        // the current parameters are written back unchanged.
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
     * This only works on an instance built with the host constructor, because host is dereferenced
     * here.
     */
    public void showGuideDialog()
    {
        show(host.getSupportFragmentManager(), "dialog");
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_takeover, container, false);

        accounts = CLApplication.instance.getUserData().entries;

        TextView takeOverInfoTypeTitleTextView = (TextView)view.findViewById(R.id.takeOverInfoTypeTitleTextView);
        takeOverInfoTypeTitleTextView.setText("スマクリから引き継ぐ方法");
        ImageView takeOverIconImageView = (ImageView)view.findViewById(R.id.takeOverIconImageView);
        takeOverIconImageView.setImageResource(R.drawable.takeover_guide);
        TextView takeOverInfoTypeTitleTextView1 = (TextView)view.findViewById(R.id.takeOverInfoTypeTitleTextView1);
        takeOverInfoTypeTitleTextView1.setText("スマクリを起動して「引き継ぐ」を押す");
        LinearLayout takeDialogButton = (LinearLayout)view.findViewById(R.id.takeDialogButton);
        // Hides the parts of the shared layout that this guide does not use, so that only the
        // single-button row below is shown.
        takeDialogButton.setVisibility(View.GONE);
        LinearLayout takeOverInfoText = (LinearLayout)view.findViewById(R.id.takeOverInfoText);
        takeOverInfoText.setVisibility(View.GONE);
        TextView titleText = (TextView)view.findViewById(R.id.takeOverInfoTitleTextView);
        titleText.setVisibility(View.GONE);


        TextView bottomText = (TextView)view.findViewById(R.id.takeOverInfoTitleTextView1);
        bottomText.setText("ポップアップを閉じてしまった場合は左上の更新\nマークを押してください");

        LinearLayout takeDialogButton2 = (LinearLayout)view.findViewById(R.id.takeDialogButton2);
        takeDialogButton2.setVisibility(View.VISIBLE);
        CustomButton takeOverButton2 = (CustomButton) view.findViewById(R.id.takeOverButton2);

        // Auto-sizing exists only from API 26, and below that the texts keep their layout sizes.
        // The button text shrinks from 14 to 12 sp and the hint from 12 to 10 sp, in 1 sp steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            takeOverButton2.setAutoSizeTextTypeUniformWithConfiguration(12,14,1, TypedValue.COMPLEX_UNIT_SP);
            bottomText.setAutoSizeTextTypeUniformWithConfiguration(10,12,1, TypedValue.COMPLEX_UNIT_SP);
        }
        takeOverButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the package is not installed. The
                // addFlags call then throws, and the catch block shows an alert with a single
                // close button instead.
                try {
                    String strTake = "jp.drabelio.android.cl_smart.general";
                    Intent intent2 = CLApplication.instance.getPackageManager().getLaunchIntentForPackage( strTake );
                    // NEW_TASK starts the other app in its own task rather than on this app's back
                    // stack.
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
                catch(Exception e)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("スマクリが端末内にありません");
                    builder.setPositiveButton(R.string.closeOk, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        // The left padding is in raw pixels, so its visible width changes with screen density.
        bottomText.setPadding(110, 0, 0, 0);

        // This close listener belongs to the inflated view, separate from the one set on the
        // dialog's own content.
        TextView takeOverClose = (TextView)view.findViewById(R.id.take_close_button);
        takeOverClose.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }
}
