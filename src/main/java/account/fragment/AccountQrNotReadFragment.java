package account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * Help shown when a QR code cannot be read. The layout id set by the reader decides the variant:
 * the member layout also offers the check by telephone number and mail address.
 */
public class AccountQrNotReadFragment extends BaseFragment {

    /**
     * Called from close() before either screen is popped. It may be left unset.
     */
    public interface ActionListener {
        void onClose();
    }

    /**
     * Used when setLayoutId is never called, so the member variant with the telephone check is the
     * default.
     */
    private int layoutId = R.layout.fragment_account_qr_notread_member;
    private ActionListener listener;

    public AccountQrNotReadFragment() {
        titleRes = R.string.account_qrcode_notread_title;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Call this before the view is created.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(layoutId, container, false);
        TextView messageTextView = (TextView) root.findViewById(R.id.textView1);
        // Only the company layout gets the company text. Any other layout id, including the
        // default, gets the member text.
        messageTextView.setText(layoutId == R.layout.fragment_account_qr_notread_company
                ? R.string.account_qrcode_notread_company_description
                : R.string.account_qrcode_notread_member_description);
        // Only the member layout has the button that leads to the telephone number check.
        Button accountButton = (Button) root.findViewById(R.id.accountButton);
        if (accountButton != null) {
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountFragment fragment = new AccountFragment();
                    fragment.setLayoutId(R.layout.fragment_account_tel_no_confirmation);
                    pushFragment(fragment);
                }
            });
        }
        Button closeButton = (Button) root.findViewById(R.id.closeButton);
        // Unlike accountButton this is not null-checked, so every layout given to setLayoutId
        // needs closeButton and textView1.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return root;
    }

    /**
     * Tells the reader's owner, then leaves both this help and the reader below it.
     */
    private void close() {
        if (listener != null) {
            listener.onClose();
        }
        // Each call pops one screen: this help first, then the reader. A screen pushed between
        // them would be popped in the reader's place.
        goBack();
        goBack();
    }
}
