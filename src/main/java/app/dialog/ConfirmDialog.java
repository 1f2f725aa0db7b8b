/*
 * Builds a confirmation dialog with an optional title and message, plus a positive button whose
 * text defaults to the platform OK string. A negative button appears only when a nonzero text
 * resource has been set. Callers configure the dialog through its setters before showDialog.
 * Button clicks go to the stored listeners along with this dialog, and onDismiss forwards to an
 * optional dismiss listener. None of these settings are written to instance state.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.ui.base.BaseDialog;
import app.ui.base.BaseFragment;
import app.ui.base.TitleBarActivity;
import jp.drabelio.android.cl_smart.CLApplication;

/**
 * 確認ダイアログ。
 * 
 */
@SuppressLint("ValidFragment")
public class ConfirmDialog extends BaseDialog {

public interface PositiveListener { public void onPositive(ConfirmDialog dialog); }
public interface NegativeListener { public void onNegative(ConfirmDialog dialog); }

	private TitleBarActivity host;

	/**
	 * A null title or message is left out of the dialog; a zero negativeTextRes means no negative
	 * button is added.
	 */
	private String title;
	private String message;
	private int positiveTextRes;
	private int negativeTextRes;

	/**
	 * Listeners may stay null, in which case a click only closes the dialog.
	 */
	private ConfirmDialog.PositiveListener positiveListener;
	private NegativeListener negativeListener;
	private DialogInterface.OnDismissListener dismissListener;

	//========================================================================

	public ConfirmDialog() {
		// host stays null here, so setMessageRes and showDialog cannot be used on an instance
		// built this way.
		this.positiveTextRes = android.R.string.ok;
	}

	public ConfirmDialog(TitleBarActivity host, int titleRes) {
		// A zero resource means no title, so the dialog is built without one.
		this(host, titleRes == 0 ? null : host.getResources().getString(titleRes));
	}

	public ConfirmDialog(TitleBarActivity host, String title) {
		this.host = host;
		this.title = title;
		this.positiveTextRes = android.R.string.ok;
	}

	public ConfirmDialog(BaseFragment frag, int titleRes) {
		this(frag.getHostActivity(), titleRes);
	}

	public ConfirmDialog(BaseFragment frag, String title) {
		this(frag.getHostActivity(), title);
	}

	//========================================================================

	@Override
	public Dialog onCreateDialog(Bundle state) {
		// A dialog rebuilt from saved state has lost its title, message and listeners, because
		// only fields hold them, so it closes itself instead of showing empty.
		if (state != null) {
			dismiss();
		}

		// ダイアログを構築する。
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		if (title != null) { builder.setTitle(title); }
		if (message != null) { builder.setMessage(message); }

		builder.setPositiveButton(positiveTextRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (positiveListener != null) {
					positiveListener.onPositive(ConfirmDialog.this);
				}
			}
		});

		// A zero resource skips the negative button entirely rather than showing one without text.
		if (this.negativeTextRes != 0) {
			builder.setNegativeButton(negativeTextRes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (negativeListener != null) {
						negativeListener.onNegative(ConfirmDialog.this);
					}
				}
			});
		}

		return builder.create();
	}

	//========================================================================

	public void setMessageRes(int messageRes) {
		// A zero resource clears the message to null, which removes it from the dialog.
		this.setMessage(messageRes == 0 ? null : host.getResources().getString(messageRes));
	}

	/**
	 * メッセージ文字列がセットされていなければリソースからのメッセージを使う
	 */
	public void setMessageOrRes(int msgRes, String msgStr) {
		// msgStr must not be null. An empty string falls back to the resource, so ("", res) shows
		// the resource text, while a nonempty string is used as is.
		if (msgStr.length() > 0) {
			this.setMessage(msgStr);
		} else {
			this.setMessageRes(msgRes);
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setNegativeTextRes(int negativeTextRes) {
		this.negativeTextRes = negativeTextRes;
	}

	public void setNegativeListener(NegativeListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public void setPositiveListener(PositiveListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setPositiveTextRes(int positiveTextRes) {
		this.positiveTextRes = positiveTextRes;
	}

	public void showDialog() {
		if (CLApplication.isActive()) {
			this.show(this.host.getSupportFragmentManager(), "dialog");
		} else {
			// When the application is inactive, the dialog is handed to the host instead of being
			// shown; MainActivity keeps it and shows it when it resumes.
			this.host.setPendingDialog(this);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The framework's dismissal runs first; the caller's listener is then told with the same
		// DialogInterface.
		super.onDismiss(dialog);
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
	}
}
