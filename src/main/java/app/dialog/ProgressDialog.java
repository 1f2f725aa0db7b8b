/*
 * Shows an untitled waiting dialog with an optional message, built from the dialog_progress
 * layout; it cannot be cancelled by the user. Setting dismissPending asks for the dialog to close,
 * which happens at the next onResume. A dialog recreated from saved state dismisses itself at once
 * in onCreateDialog. Unlike the other dialogs, showDialog does not check whether the app is
 * active.
 */
package app.dialog;

import android.support.v4.app.FragmentActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.ui.base.BaseDialog;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * 待ち受けダイアログ。表示しているだけで特に処理は無い。
 *
 */

@SuppressLint("ValidFragment")
public class ProgressDialog extends BaseDialog {

	/**
	 * Read only in onResume and through isDismissPending, and never cleared here, so once set it
	 * closes the dialog on every later resume.
	 */
	private boolean dismissPending;

	private FragmentActivity host;
	private String message;

	//========================================================================

	public ProgressDialog() {
		// no operate
	}

	public ProgressDialog(FragmentActivity host, int messageRes) {
		this(host, host.getResources().getString(messageRes));
	}

	public ProgressDialog(FragmentActivity parent, String message) {
		this.host = parent;
		this.message = message;
	}

	public ProgressDialog(Fragment parent, int messageRes) {
		// The fragment must already be attached, or getActivity returns null and showDialog cannot
		// reach a fragment manager.
		this(parent.getActivity(), messageRes);
	}

	public ProgressDialog(Fragment parent, String message) {
		this(parent.getActivity(), message);
	}

	//========================================================================

	@Override
	public Dialog onCreateDialog(Bundle state) {
		if (state != null) {
			dismiss();
		}

		// Both the fragment and the Dialog are made non-cancellable, so the back key and outside
		// touches leave it open.
		this.setCancelable(false);

		Dialog dialog = new Dialog(this.getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.setCancelable(false);

		return dialog;
	}

	//========================================================================

	public boolean isDismissPending() {
		return dismissPending;
	}

	public void setDismissPending(boolean dismissPending) {
		this.dismissPending = dismissPending;
	}

	public void showDialog() {
		this.show(this.host.getSupportFragmentManager(), "dialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The message view is looked up through getDialog(), not through the inflated container, so the
		// layout must already be attached by this point.
		TextView textView = (TextView)getDialog().findViewById(R.id.messageText);
		// With a null message, the layout's own text for messageText stays in place.
		if (message != null) {
			textView.setText(message);
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Closes the dialog as soon as the fragment resumes, covering a close that was requested
		// through setDismissPending.
		if (dismissPending) {
			dismiss();
		}
	}
	
}
