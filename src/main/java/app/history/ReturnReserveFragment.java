/*
 * Shows a modal screen that lets the user pick a reserve date and time slot from a SalesReceipt's
 * reserve data, lists the receipt's reservable items with checkboxes and sends the choice as a
 * ReserveRequest. setReceipt and setReserveData must be called before onCreateView, which reads
 * both. The date picker switches which per-date time picker is shown, and any picker change
 * re-runs the filter that enables only items finishing no later than the picked slot. The active
 * and enabled flags on each ItemDetail are the shared state: the filter and the row clicks write
 * them, while the adapter and the register button read them.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.api.BaseModel;
import app.api.ItemDetail;
import app.api.SalesReceipt;
import app.api.SalesReceipt.ReserveSlot;
import app.api.SalesReceipt.ValueItem;
import app.api.SlipRecord;
import app.api.request.BaseRequest;
import app.api.request.ReserveRequest;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;

public class ReturnReserveFragment extends BaseFragment {

    /**
     * Built in onCreateView after buildRows, so it sees the finished rows list.
     */
    private ReserveListAdapter adapter = null;
    private ListView listView = null;
    private CustomButton registerButton = null;
    private NumberPicker datePicker = null;
    /**
     * One picker per reserve date, in the same order as reserveDates; datePicker's value indexes
     * this array.
     */
    private NumberPicker[] timePickers = null;

    private ProgressDialog progressDialog = null;
    private SlipRecord receipt = null;
    private SalesReceipt reserveData = null;

    // Flattened list of reserve rows.
    private List<ItemDetail> rows = null;

    /**
     * Sets only the title and right-button labels; the receipt and reserve data are injected later
     * through the setters.
     */
    public ReturnReserveFragment() {
        this.titleRes = R.string.return_reserve_title;
        this.rightTextRes = R.string.close;
    }

    public void setReceipt(SlipRecord receipt) {
        this.receipt = receipt;
    }

    public void setReserveData(SalesReceipt reserveData) {
        this.reserveData = reserveData;
    }

    /**
     * The right button is labelled close and finishes the hosting ModalActivity, so this fragment
     * must be hosted by one.
     */
    @Override
    public void onRightItemsClick() {
        super.onRightItemsClick();

        ((ModalActivity) getActivity()).finishWithAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_return_reserve, container, false);

        ((TextView) view.findViewById(R.id.reserveTextView)).setText(getString(R.string.history_receipt_no_format, receipt.slipNo));

        LinearLayout reserveSelectView = (LinearLayout) view.findViewById(R.id.reserveSelectView);

        // Assumes at least one reserve date; timePickers[0] and the date picker's range both
        // depend on it.
        ArrayList<ReserveSlot> reserves = reserveData.reserve.reserveDates;

        String[] date_items = new String[reserves.size()];
        timePickers = new NumberPicker[reserves.size()];

        for(int i = 0; i < reserves.size(); i++) {
            ReserveSlot reserve = reserves.get(i);

            date_items[i] = reserveData.reserve.formatDate(reserve.parsedDate);

            ArrayList<ValueItem> slots = reserveData.reserve.reserveDates.get(i).reserveTimes;
            String[] slot_items = new String[slots.size()];
            for(int j = 0; j < slots.size(); j++) {
                ValueItem slot = slots.get(j);
                // Each slot value needs at least four characters, split into two-digit hours and
                // minutes, so "1430" is shown as "14:30".
                slot_items[j] = slot.value.substring(0, 2) + ":" + slot.value.substring(2, 4);
            }

            NumberPicker picker = (NumberPicker) inflater.inflate(R.layout.row_return_reservetime, container, false);
            picker.setMinValue(0);
            // The range is set before the displayed values are attached, and wrapping is turned
            // off, so the wheel stops at the first and last slot.
            picker.setMaxValue(slots.size() - 1);
            picker.setDisplayedValues(slot_items);
            picker.setValue(0);
            picker.setWrapSelectorWheel(false);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    refreshAll();
                }
            });

            timePickers[i] = picker;

            reserveSelectView.addView(picker);
        }

        // Only the first date's time picker is made visible here, matching the date picker's
        // initial value of 0; the others keep the visibility their layout gives them.
        timePickers[0].setVisibility(View.VISIBLE);

        datePicker = (NumberPicker) view.findViewById(R.id.reservedate);
        datePicker.setDisplayedValues(date_items);
        datePicker.setMinValue(0);
        datePicker.setMaxValue(reserves.size() - 1);
        datePicker.setValue(0);
        datePicker.setWrapSelectorWheel(false);
        datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Hiding the old date's picker and showing the new one keeps exactly one time
                // picker on screen, and that picker is the one that is read for the selected slot.
                timePickers[oldVal].setVisibility(View.GONE);
                timePickers[newVal].setVisibility(View.VISIBLE);
                refreshAll();
            }
        });

        // Build the row list from status 1 items.
        buildRows();

        adapter = new ReserveListAdapter(getActivity());

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Toggle the checkbox.
                CheckBox checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);

                // A disabled checkbox marks a row the filter has locked, so taps on it are ignored
                // and its active flag stays false.
                if (checkbox.isEnabled()) {
                    ItemDetail row = rows.get(position);
                    row.setActive(!row.active);

                    checkbox.setChecked(row.active);

                    updateRegisterButton();
                }
            }
        });

        registerButton = (CustomButton) view.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected slot is read from the visible picker of the chosen date, so the
                // request uses whatever the wheels show at the moment of the tap.
                int date_idx = datePicker.getValue();
                int time_idx = timePickers[date_idx].getValue();

                String reserve_date_str = reserveData.reserve.reserveDates.get(date_idx).requestDate;
                String reserve_time_str = reserveData.reserve.reserveDates.get(date_idx).reserveTimes.get(time_idx).value;

                // Any dialog left from an earlier tap is dismissed before a new one replaces the
                // reference, so none stays on screen without a handle.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(ReturnReserveFragment.this, R.string.return_reserve_progress);
                progressDialog.showDialog();

                String incorporateId = CLApplication.instance.getUserData().findIncorporateId(receipt.headCode);

                BaseRequest request = new ReserveRequest(incorporateId, receipt, reserveData, reserve_date_str, reserve_time_str);
                request.setSilent(true);

                request.execute(new BaseRequest.Listener() {
                    @Override
                    public void onSuccess(BaseRequest request, BaseModel response) {
                        // Marks the receipt as reserved locally and flags the history menu for a
                        // refresh, so the change shows without reloading this screen.
                        receipt.reserveFlag = true;
                        progressDialog.dismiss();

                        HistoryMenuFragment.setRefreshPending(true);

                        ModalActivity.showDismissableError(getActivity(), getString(R.string.return_reserve_completed), R.string.closeOk, ((ModalActivity) getActivity()));
                    }

                    @Override
                    public void onError(BaseRequest request, int httpStatusCode, String errorMessage) {
                        progressDialog.dismiss();

                        ModalActivity.showNetworkOrSystemError(getActivity(), httpStatusCode, errorMessage);
                    }
                });
            }
        });

        CLApplication.markPaused();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with markPaused() in onCreateView, as CompanyFilterFragment does.
        CLApplication.clearPaused();
    }

    // Select reserve items before the selected time.
    @Override
    public void onResume() {
        // Runs after onCreateView, so the pickers and adapter already exist. Every item is set
        // active first, then the filter clears the ones outside the picked slot, so each resume
        // starts from a full selection.
        super.onResume();

        selectAllItems();
        selectItemsBeforePickedTime();
        updateRegisterButton();
    }

    /**
     * The adapter is notified and the visible rows are invalidated, so checkboxes redraw with the
     * new enabled and active flags.
     */
    private void refreshAll() {
        selectItemsBeforePickedTime();
        updateRegisterButton();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * The register button is enabled only when at least one row is active; with every row
     * unchecked, there is nothing to reserve.
     */
    private void updateRegisterButton() {
        boolean checked = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            ItemDetail row = rows.get(i);
            if (row.active) {
                checked = true;
                break;
            }
        }

        registerButton.applyEnabledState(checked, true);
    }

    private void selectAllItems() {
        for (ItemDetail item : reserveData.saleBody) {
            item.setActive(true);
        }
    }

    /**
     * Applies to every item in saleBody, not only to the listed rows. An item stays selectable
     * when its finish date is before the picked date, or on the same date with a finish time no
     * later than the picked time.
     */
    private void selectItemsBeforePickedTime() {
        int date_idx = datePicker.getValue();
        int time_idx = timePickers[date_idx].getValue();

        ReserveSlot reserve = reserveData.reserve.reserveDates.get(date_idx);

        String pickedDate = reserve.requestDate;
        // Append seconds to match the item time format.
        String pickedTime = reserve.reserveTimes.get(time_idx).value + "00";

        for (ItemDetail item : reserveData.saleBody) {
            // Only items of type 1 can pass this check. Because the type check comes first, equals
            // is only reached for type-1 items, whose blank priceString buildRows has already
            // filled.
            if (item.itemTypeFlag != 1 || item.priceString.equals("\uff0d")) {
                item.setEnabled(false);
                item.setActive(false);
                continue;
            }

            // Removing the slashes makes finishDate the same shape as requestDate, so a plain
            // string comparison orders them by date.
            int compare_date = item.finishDate.replace("/", "").compareTo(pickedDate);
            if (compare_date > 0 || (compare_date == 0 && item.finishTime.compareTo(pickedTime) > 0)) {
                item.setEnabled(false);
                item.setActive(false);
                continue;
            }
            else {
                // An item that was locked and now falls inside the slot is checked again. An item
                // that was already enabled keeps whatever the user chose.
                if (!item.enabled) {
                    item.setActive(true);
                }

                item.setEnabled(true);
            }
        }
    }

    /**
     * Only items with status 1 among item types 0 and 1 become rows. Any of these items with a
     * null or empty priceString gets one formatted from originalPrice, which bindRow and the
     * filter then call equals on.
     */
    private void buildRows() throws IllegalStateException {
        // Compose list rows.
        rows = new ArrayList<>();
        List<ItemDetail> reserves = new ArrayList<>();
        List<ItemDetail> cancels = new ArrayList<>();

        // Unused.
        List<ItemDetail> backorders = new ArrayList<>();

        for (ItemDetail item : reserveData.saleBody) {
            if (item.itemTypeFlag != 1 && item.itemTypeFlag != 0) continue;

            if (item.status == 1) {
                reserves.add(item);
            }
            else if (item.status == 3)   {
                backorders.add(item);
            }
            else if (item.status == 6) {
                cancels.add(item);
            }

            if (item.priceString == null || item.priceString.length() == 0) {
                item.priceString = getResources().getString(R.string.row_history_details_price_format, item.originalPrice);
            }
        }

        rows.addAll(reserves);
    }

    /**
     * Shows the flat rows list as one untitled section of a single view type.
     */
    public class ReserveListAdapter extends SectionedAdapter {

        public ReserveListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getSectionCount() {
            // The section count follows saleBody rather than rows, so a receipt with items but no
            // status-1 rows gives one empty section.
            if (reserveData.saleBody.size() == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemType(ListRow row) {
            return 0;
        }

        @Override
        public String getSectionTitle(int section) {
            return null;
        }

        @Override
        public int getChildCount(int section) {
            return ReturnReserveFragment.this.rows.size();
        }

        @Override
        @SuppressLint("InflateParams")
        public View getItemView(ListRow row, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_return_reserve, null);
            }

            bindRow(convertView, row);

            return convertView;
        }

        private void bindRow(View rowView, ListRow row) {
            // row.itemIndex is used directly as an index into the fragment's rows list, which
            // works because there is only one section.
            ItemDetail item = ReturnReserveFragment.this.rows.get(row.itemIndex);

            // Tag.
            ((TextView) rowView.findViewById(R.id.tagTextView)).setText(item.tagNo);

            // Item name.
            TextView nameTextView = (TextView) rowView.findViewById(R.id.itemNameTextView);

            // Builds the name followed by the additional names in parentheses, joined by the
            // resource comma, such as a name with two additional names rendered as name(first,
            // second) using the localized separators.
            StringBuffer itemNameBuffer = new StringBuffer(item.multiCharName);
            if (item.additionalNames.size() > 0) {
                String conjunction = getResources().getString(R.string.common_japanese_comma);

                itemNameBuffer.append(getResources().getString(R.string.common_parenthesis_open));
                for (int i = 0; i < item.additionalNames.size(); i++) {
                    itemNameBuffer.append(item.additionalNames.get(i));

                    if (i < item.additionalNames.size() - 1) {
                        itemNameBuffer.append(conjunction);
                    }
                }
                itemNameBuffer.append(getResources().getString(R.string.common_parenthesis_close));
            }

            nameTextView.setText(itemNameBuffer.toString());

            // Icon.
            ((ImageView) rowView.findViewById(R.id.statusImageView)).setImageResource(item.getStatusIconId());

            // Reservation icon.
            ((ImageView) rowView.findViewById(R.id.reserveImageView)).setVisibility(item.reserveFlag ? View.VISIBLE : View.GONE);

            // Reserve date/time.
            TextView dateTimeTextView = (TextView) rowView.findViewById(R.id.dateTimeTextView);
            dateTimeTextView.setText(item.saleDateTime);

            // Checkbox.
            CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.checkbox);

            // Rows with the marker price string get no checkbox, and the date text takes focus
            // instead.
            if (item.priceString.equals("\uff0d")) {
                checkbox.setVisibility(View.GONE);
                dateTimeTextView.setFocusable(true);
            }
            else {
                checkbox.setVisibility(View.VISIBLE);
                dateTimeTextView.setFocusable(false);

                // Enabled rows get a usable checkbox that is not focusable, while rows locked by
                // the filter get a disabled one that is focusable.
                if (item.enabled) {
                    checkbox.setEnabled(true);
                    checkbox.setFocusable(false);
                }
                else {
                    // Cannot change checkbox.
                    checkbox.setEnabled(false);
                    checkbox.setFocusable(true);
                }
            }

            // The checkbox always mirrors item.active, so views recycled through convertView never
            // keep an earlier row's checked state.
            checkbox.setChecked(item.active);
        }

    }

}
