/*
 * Shows one fragment full-screen over the caller, sliding up on open and down on close, and also
 * offers static alert-dialog helpers. The fragment is handed over through a static field that
 * start or startForResult sets before launching; the intent itself carries no data. onCreate reads
 * that field and adds the fragment to the layout. A recreated instance finishes at once instead of
 * showing anything, and the back key always closes the modal through finishWithAnimation.
 */
package jp.drabelio.android.cl_smart;

import android.support.v4.app.FragmentTransaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.api.request.BaseRequest;
import app.ui.base.BaseFragment;
import app.ui.base.TitleBarActivity;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

public class ModalActivity extends TitleBarActivity {
    /**
     * Static and shared by all instances: each start call overwrites it, and onCreate reads it but
     * never clears it.
     */
    private static BaseFragment pendingFragment;

    public static void start(Activity owner, BaseFragment fragment) {
        pendingFragment = fragment;
        Intent intent = new Intent();
        intent.setClass(owner, ModalActivity.class);
        owner.startActivity(intent);
        owner.overridePendingTransition(R.anim.modal_appears_from_bottom, R.anim.modal_no_animation);
    }

    /**
     * The request code comes back to the owner's onActivityResult when this activity finishes.
     */
    public static void startForResult(Activity owner, BaseFragment fragment, int requestCode) {
        pendingFragment = fragment;
        Intent intent = new Intent();
        intent.setClass(owner, ModalActivity.class);
        owner.startActivityForResult(intent, requestCode);
        owner.overridePendingTransition(R.anim.modal_appears_from_bottom, R.anim.modal_no_animation);
    }

    /**
     * Shows only a positive button, and only when both its text and its listener are non-null.
     */
    public static void showDialog(final Activity owner, String message, Integer positiveTextRes, final DialogInterface.OnClickListener onPositiveClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        ModalActivity.showAlertDialog(owner, message, positiveTextRes, onPositiveClickListener, null, null, onCancelListener);
    }

    public static void showDialogWithNegative(final Activity owner, String message, Integer positiveTextRes, final DialogInterface.OnClickListener onPositiveClickListener,
                                              Integer negativeTextRes, final DialogInterface.OnClickListener onNegativeClickListener) {
        ModalActivity.showAlertDialog(owner, message, positiveTextRes, onPositiveClickListener, negativeTextRes, onNegativeClickListener, null);
    }

    /**
     * A button is added only when both its text resource and its listener are non-null, so a null
     * listener means no button. The dialog is shown at once; the cancel listener fires on back or
     * outside touch, or when a listener calls cancel.
     */
    public static void showAlertDialog(final Activity owner, String message,
                                       Integer positiveTextRes, final DialogInterface.OnClickListener onPositiveClickListener,
                                       Integer negativeTextRes, final DialogInterface.OnClickListener onNegativeClickListener,
                                       final DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setMessage(message);
        if (positiveTextRes != null && onPositiveClickListener != null) {
            builder.setPositiveButton(positiveTextRes, onPositiveClickListener);
        }
        if (negativeTextRes != null && onNegativeClickListener != null) {
            builder.setNegativeButton(negativeTextRes, onNegativeClickListener);
        }
        if (onCancelListener != null) {
            builder.setOnCancelListener(onCancelListener);
        }
        builder.show();
    }

    /**
     * The positive button calls cancel, which runs the cancel listener, so both the button and the
     * back key close the dialog and then finish modalActivity when one is given. With null, only
     * the dialog closes.
     */
    public static void showDismissableError(Activity owner, String message, int positiveResId, final ModalActivity modalActivity) {
        showDialog(owner, message, positiveResId, new DialogInterface.OnClickListener() {
            // positiveが押された時の動きを定義する
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

                if (modalActivity != null) {
                    modalActivity.finishWithAnimation();
                }
            }
        });
    }

    /**
     * A client error with an empty message gets the system-error format filled with the status
     * code. Any other empty message gets the generic network-error text. A non-empty server
     * message is shown as is, under a single close button.
     */
    public static void showNetworkOrSystemError(Activity activity, int statusCode, String statusMessage) {
        String msg;
        if (BaseRequest.isClientError(statusCode)) {
            if (statusMessage.length() == 0) {
                msg = String.format(activity.getResources().getString(R.string.common_system_error_message_format), String.valueOf(statusCode));
            } else {
                msg = statusMessage;
            }
        } else {
            if (statusMessage.length() == 0) {
                msg = activity.getResources().getString(R.string.common_network_error_message);
            } else {
                msg = statusMessage;
            }
        }

        showDialog(activity, msg, R.string.closeOk, new DialogInterface.OnClickListener() {
            // positiveが押された時の動きを定義する
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The transition is set right after finish so the closing modal slides down while the screen
     * below does not move.
     */
    public void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.modal_no_animation, R.anim.modal_disappears_to_bottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modal);
        // After recreation the static fragment may not match this instance, so a restored modal
        // closes itself instead of showing it.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setupTitleBarClicks();
        setRootFragment(pendingFragment);

        // 更新情報ガイドを非表示にする
        findViewById(R.id.updateInfoGuideText).setVisibility(View.GONE);
        findViewById(R.id.updateInfoGuideLayout).setVisibility(View.GONE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragmentLayout, pendingFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole modal with the slide-down animation rather than popping the
        // fragment back-stack entry; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithAnimation();
            return true;
        } else {
            return false;
        }
    }
}
