/*
 * Shows a barcode string in a dialog with a label and a single close button, drawn by BarcodeView.
 * The caller sets the string with setBarcode and then calls showDialog, which shows the dialog
 * only while CLApplication reports the app active; otherwise the call does nothing. The string is
 * written to instance state and read back in onCreateDialog, so a recreated dialog can draw it
 * again.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseDialog;
import app.ui.base.BaseFragment;
import app.ui.base.TitleBarActivity;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;

/**
 * バーコード表示ダイアログ。
 * 
 */
@SuppressLint("ValidFragment")
public class BarcodeDialog extends BaseDialog {

	/**
	 * Used only by showDialog; the no-argument constructor leaves it null, so showDialog must not
	 * be called on an instance made that way.
	 */
	private TitleBarActivity host;
	private String barcode;

	//========================================================================

	public BarcodeDialog() {
	}

	public BarcodeDialog(TitleBarActivity host) {
		this.host = host;
	}

	public BarcodeDialog(BaseFragment frag) {
		this(frag.getHostActivity());
	}

	//========================================================================

	@Override
	public Dialog onCreateDialog(Bundle state) {

		// setBarcode must be called before the dialog is shown; a recreated dialog takes the
		// barcode from its saved state.
		if (state != null) {
			barcode = state.getString("barcode");
		}
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_barcode, null);
		((TextView) contentView.findViewById(R.id.barcodeTextView)).setText(R.string.history_detail_barcode);
		BarcodeView barcodeView = (BarcodeView) contentView.findViewById(R.id.barcodeView);

		// 13桁は通常のバーコード、それ以外はITFとして表示
		if (barcode.length() == 13) {
			// Only the length is tested, not the characters, so any 13-character string takes this
			// path and every other length, such as 14, goes to ITF.
			barcodeView.setBarcodeString(barcode);
		} else {
			barcodeView.setITFBarcodeString(barcode);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// With a null listener, the button only closes the dialog.
		builder.setPositiveButton(R.string.closeOk, null);
		builder.setView(contentView);

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read back in onCreateDialog.
		outState.putString("barcode", barcode);
	}

	//========================================================================

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public void showDialog() {
		if (CLApplication.isActive()) {
			this.show(this.host.getSupportFragmentManager(), "dialog");
		}
	}
}
