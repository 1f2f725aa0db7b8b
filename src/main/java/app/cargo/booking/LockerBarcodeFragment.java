/*
 * Shows a locker barcode, its text and a usage message for the reservation set through
 * setReservation. The barcode is drawn with setBarcodeString when lockerBarcodeFlag is 1, and with
 * setNW7BarcodeString for any other value.
 */
package app.cargo.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.Account;
import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;

import me.grantland.widget.AutofitTextView;

public class LockerBarcodeFragment extends BaseFragment {
    private Account.Entry reservation;

    public LockerBarcodeFragment() {
        titleRes = R.string.home_locker_barcode_title;
    }

    public void setReservation(Account.Entry reservation) {
        this.reservation = reservation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_locker_barcode, container, false);

        // When the view is restored from saved state, the layout is returned without any
        // reservation data bound to it.
        if (savedInstanceState != null) {
            return root;
        }

        String barcode = reservation.store.lockerBarcode;

        BarcodeView barcodeView = (BarcodeView) root.findViewById(R.id.barcodeView);

        // バーコード文字列を表示
        if (reservation.store.lockerBarcodeFlag == 1) {
            barcodeView.setBarcodeString(barcode);
        } else {
            barcodeView.setNW7BarcodeString(barcode);
        }

        ((TextView) root.findViewById(R.id.barcodeTextView)).setText(reservation.store.lockerBarcodeText);

        AutofitTextView messageTextView = (AutofitTextView) root.findViewById(R.id.barcodeMessageView);

        String message = "";

        // The message stays empty unless both the locker date/time and the use count are
        // non-empty.
        if (!reservation.store.lockerDatetime.isEmpty() && !reservation.store.lockerUseCount.isEmpty()) {
            message = getString(R.string.locker_barcode_message, reservation.store.lockerDatetime, reservation.store.lockerUseCount);
        }

        messageTextView.setText(message);

        return root;
    }
}
