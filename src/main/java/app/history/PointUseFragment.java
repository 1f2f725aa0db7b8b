/*
 * Lets the user choose how many points to apply to a payment, then starts the point-payment
 * intent. The menu screen supplies the receipt and two totals, available points and the fee,
 * before the view is created. onCreateView prefills or disables the entry field according to the
 * receipt's default flag. A switch toggles the field while remembering its last entry, and the pay
 * button checks the text against both totals before passing it to
 * HistoryDetailFragment.createPointIntent.
 */
package app.history;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.api.SalesReceipt;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;

import java.util.regex.Pattern;

import jp.drabelio.android.cl_smart.CLsenka0034.R;

/**
 * ポイント利用情報を選択した時の入力画面
 */
public class PointUseFragment extends BaseFragment {

    /**
     * Both totals come from setTotals and act as upper limits for the entered value.
     */
    private int totalPoints;
    private int totalFee;
    /**
     * Text to restore when the switch is turned on; it holds the field's last value while the
     * switch is off.
     */
    private String enteredPoints;
    private SalesReceipt record;
    /**
     * Slot 0 starts as DigitsOnlyFilter, but onCreateView replaces it with a six-character length
     * filter, so the field limits only length and the pay button's pattern check rejects
     * non-digits.
     */
    private InputFilter[] inputFilters = new InputFilter[] { new DigitsOnlyFilter() };

    public PointUseFragment() {
        titleRes = R.string.history_details_point_title;
        leftTextRes = R.string.back;
    }

    public void setRecord(SalesReceipt record) {
        this.record = record;
    }

    public void setTotals(int totalPoints, int totalFee) {
        this.totalPoints = totalPoints;
        this.totalFee = totalFee;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_history_details_point, container, false);

        final TextView feeTextView = (TextView) view.findViewById(R.id.totalFeeTextView);
        feeTextView.setText(getString(R.string.histroy_details_point_id_title, String.valueOf(totalFee)));
        final TextView pointTextView = (TextView) view.findViewById(R.id.totalPointTextView);
        pointTextView.setText(getString(R.string.histroy_details_point_point_title, String.valueOf(totalPoints)));


        final EditText editText = (EditText) view.findViewById(R.id.usePointEditText);
        inputFilters[0] = new InputFilter.LengthFilter(6);
        editText.setFilters(inputFilters);
        if (record.payment.pointDefaultFlag) {
            // Prefilled with the smaller of the two totals.
            editText.setText(limitPoints(totalPoints));
        } else {
            // The full point total is kept so that turning the switch on offers it instead of the
            // "0" shown now.
            enteredPoints = String.valueOf(totalPoints);
            editText.setText("0");
            editText.setClickable(false);
            editText.setEnabled(false);
        }
        final Switch pointSwitch = (Switch) view.findViewById(R.id.pointSwitch);
        pointSwitch.setChecked(record.payment.pointDefaultFlag);
        // The listener is registered after setChecked, so setting the initial state does not run
        // it.
        pointSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editText.setText(enteredPoints);
                    editText.setClickable(true);
                    editText.setEnabled(true);
                } else {
                    enteredPoints = String.valueOf(editText.getText());
                    editText.setText("0");
                    editText.setClickable(false);
                    editText.setEnabled(false);
                }
            }
        });
        final Button button = (Button) view.findViewById(R.id.maymentButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, non-digit, above the point total, above the fee; the
                // first failure shows its dialog and stops. Six characters at most keep
                // Integer.valueOf at or below 999999. Example with 300 points and a fee of 500:
                // "400" fails the point check, "250" is submitted; with 800 points, "600" fails
                // the fee check.
                String text = String.valueOf(editText.getText());
                if (text.length() == 0) {
                    ConfirmDialog fragment = new ConfirmDialog(PointUseFragment.this, R.string.histroy_details_point_point_input_error_title);
                    fragment.setMessageRes(R.string.histroy_details_point_point_input_error_not_input);
                    fragment.setPositiveTextRes(R.string.close);
                    fragment.showDialog();
                } else if (!Pattern.compile("^[0-9]*$").matcher(text).matches()) {
                    ConfirmDialog fragment = new ConfirmDialog(PointUseFragment.this, R.string.histroy_details_point_point_input_error_title);
                    fragment.setMessageRes(R.string.histroy_details_point_point_input_error_message);
                    fragment.setPositiveTextRes(R.string.close);
                    fragment.showDialog();
                } else if (Integer.valueOf(text) > totalPoints) {
                    ConfirmDialog fragment = new ConfirmDialog(PointUseFragment.this, R.string.histroy_details_point_point_input_error_title);
                    fragment.setMessageRes(R.string.histroy_details_point_point_input_error_point_message);
                    fragment.setPositiveTextRes(R.string.close);
                    fragment.showDialog();
                } else if (Integer.valueOf(text) > totalFee) {
                    ConfirmDialog fragment = new ConfirmDialog(PointUseFragment.this, R.string.histroy_details_point_point_input_error_title);
                    fragment.setMessageRes(R.string.histroy_details_point_point_input_error_id_message);
                    fragment.setPositiveTextRes(R.string.close);
                    fragment.showDialog();
                } else {
                    submitUsePoints(text);
                }
            }
        });
        return view;
    }

    public class DigitsOnlyFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Non-digit input is replaced by nothing. A deletion has an empty source, and the
            // returned empty string leaves that deletion unchanged.
            if (source.toString().matches("^[0-9]+$")) {
                return source;
            } else {
                return "";
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Goes back on every resume while HistoryDetailFragment's flag is set.
        if (HistoryDetailFragment.refreshPending) {
            goBack();
        }
    }

    /**
     * Returns the smaller of the given value, the point total and the fee; e.g. 800 points and a
     * fee of 500 give "500", 300 and 500 give "300".
     */
    private String limitPoints(int enteredPointsInt) {
        if (totalPoints < enteredPointsInt) {
            enteredPointsInt = totalPoints;
        }
        if (enteredPointsInt > totalFee) {
            enteredPointsInt = totalFee;
        }
        return String.valueOf(enteredPointsInt);
    }

    private void submitUsePoints(String usePoint) {
        // The validated text is passed on as a string, not converted.
        startActivity(HistoryDetailFragment.createPointIntent(record, usePoint));
    }

}
