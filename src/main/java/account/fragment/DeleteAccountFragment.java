/*
 * Shows the account-deletion screen and carries out deletion once the user confirms it. Each
 * onResume rebuilds the two buttons into the contents layout kept from onCreateView. The delete
 * button opens a confirmation, and its positive answer sends a WithdrawRequest. On success a
 * fixed-text dialog appears, and its OK button logs the settings store out, starts a fresh
 * MainActivity and finishes the current activity. The back button hands control to the base
 * fragment's goBack.
 */
package account.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.BaseModel;
import app.api.request.BaseRequest;
import app.api.request.WithdrawRequest;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.MainActivity;

/**
 * Screen that confirms and performs account deletion. Deletion is sent as a WithdrawRequest for the
 * first account entry.
 */
public class DeleteAccountFragment extends BaseFragment {
    /**
     * The inflater and container from onCreateView are kept so buildContentView can inflate the
     * screen again on each onResume.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    /**
     * Holder for the screen's content inside the common base layout; buildContentView replaces its
     * child.
     */
    private LinearLayout contentLayout;

    /**
     * Both buttons are reassigned to fresh views on every rebuild, so these fields always refer to
     * the views built last.
     */
    public Button deleteButton;
    public Button backButton;

    public DeleteAccountFragment() {
        super();
        // Title resource that the base fragment reads.
        titleRes = R.string.home_submenu_delete_account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_common_base, container, false);
        this.inflater = inflater;
        this.container = container;
        contentLayout = (LinearLayout)rootView.findViewById(R.id.contents);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Building here rather than in onCreateView rebuilds the buttons and their listeners each
        // time the fragment returns to the foreground.
        buildContentView();
    }

    private void requestAccountDeletion() {
        String companyCode = CLApplication.instance.getCompanyCode();
        // Only the first account entry is used, so the user data must hold at least one entry by
        // the time deletion is confirmed.
        String incorporateId = CLApplication.instance.getUserData().entries.get(0).head.incorporateId;

        // The company code and that entry's incorporateId identify the account to the withdraw
        // request.
        WithdrawRequest withdrawRequest = new WithdrawRequest(companyCode, incorporateId);
        withdrawRequest.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(final BaseRequest request, final BaseModel model) {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                // The body comes from the shared dialog layout; both text views are made visible
                // and given fixed message text.
                ViewGroup view = (ViewGroup)layoutInflater.inflate(R.layout.dialog_common, null);

                TextView textView1 = (TextView)view.findViewById(R.id.textView1);
                textView1.setVisibility(View.VISIBLE);
                textView1.setText("\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u524a\u9664\u3057\u307e\u3057\u305f");
                textView1.setGravity(Gravity.CENTER);

                TextView textView2 = (TextView)view.findViewById(R.id.textView2);
                textView2.setVisibility(View.VISIBLE);
                textView2.setText("\u30a2\u30d7\u30ea\u306e\u3054\u5229\u7528\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3057\u305f\u3002");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(view);
                builder.setPositiveButton(R.string.closeOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed first, before launchMainActivity finishes the
                        // activity that owns it.
                        dialog.cancel();
                        returnToMain(DeleteAccountFragment.this);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.cancel();
                    }
                });
                builder.create();
                builder.show();
            }

            // A network error is shown by the application's failure broadcast; the server's own
            // error is shown here, and the screen stays as it is.
            @Override
            public void onError(final BaseRequest request, final int errorCode, final String errorMessage) {
                if (BaseRequest.isSuccess(errorCode)) {
                    ConfirmDialog dialog = new ConfirmDialog(DeleteAccountFragment.this, null);
                    dialog.setMessage(errorMessage);
                    dialog.showDialog();
                }
            }
        });
    }

    /**
     * Each static helper forwards to one instance method of the given fragment; the anonymous
     * listeners call them with DeleteAccountFragment.this.
     */
    private static void confirmDeleteAccount(DeleteAccountFragment fragment) {
        fragment.requestAccountDeletion();
    }

    private static void navigateBack(DeleteAccountFragment fragment) {
        fragment.goBack();
    }

    private static void returnToMain(DeleteAccountFragment fragment) {
        fragment.launchMainActivity();
    }

    /**
     * The deleted account is forgotten and the app starts over: a new MainActivity with statusCode
     * 3, which MainActivity opens on the start prompt with its authentication error dialog, and
     * with an empty statusMessage.
     */
    private void launchMainActivity() {
        final Intent intent = new Intent();
        intent.setClass(getContext(), MainActivity.class);
        intent.putExtra("statusCode", 3);
        intent.putExtra("statusMessage", "");
        // The stored session is logged out before the new activity starts, and the current
        // activity is finished afterwards so this screen is not left on the back stack.
        CLApplication.instance.getSettingsStore().logout();
        startActivity(intent);
        getActivity().finish();
    }

    private void buildContentView() {
        final View contentView = inflater.inflate(R.layout.fragment_delete_account, container, false);

        deleteButton = (Button)contentView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // No request is sent until the positive button of this confirmation is pressed.
                final ConfirmDialog dialog = new ConfirmDialog(DeleteAccountFragment.this, null);
                dialog.setMessage("\u672c\u5f53\u306b\u524a\u9664\u3057\u307e\u3059\u304b\uff1f");
                dialog.setNegativeTextRes(R.string.cancel);
                dialog.setPositiveTextRes(R.string.closeOk);
                dialog.setPositiveListener(new ConfirmDialog.PositiveListener() {
                    @Override
                    public void onPositive(ConfirmDialog dialog) {
                        confirmDeleteAccount(DeleteAccountFragment.this);
                    }
                });
                dialog.showDialog();
            }
        });

        backButton = (Button)contentView.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack(DeleteAccountFragment.this);
            }
        });

        // Clearing first keeps repeated onResume calls from stacking copies of the screen in the
        // contents layout.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
    }

}
