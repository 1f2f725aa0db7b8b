/*
 * Lets the user pick a visit date and select items from a sales receipt, then sends one
 * registration or cancellation for the selection. onCreateView fills the date wheel from
 * locker.dates, builds the item list with loadItems and wires the list and buttons. onResume and
 * each date change recompute which items are eligible. A button press goes through
 * onActionRequested, which checks the item limit or asks for confirmation, and then sendRequest.
 * The ItemDetail enabled and active flags are shared by the adapter, the row click listener and
 * the action code, and the wheel's value is an index into locker.dates.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.api.BaseModel;
import app.api.ItemDetail;
import app.api.PresenceResult;
import app.api.SalesReceipt;
import app.api.SlipRecord;
import app.api.request.BaseRequest;
import app.api.request.LockerRequest;
import app.dialog.ProgressDialog;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.CustomButton;

/**
 * Screen for choosing items and a visit date, then registering or cancelling them in one request.
 * The caller must set the request and lockerInfo before the view is created, because onCreateView reads both
 * straight away.
 */
public class LockerFragment extends BaseFragment {
    /**
     * Compared with PresenceResult.presence in the success callback of sendRequest; any other
     * presence value only dismisses the progress dialog.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 9;

    private ListView listView;
    /**
     * Holds only the status-1 entries of lockerInfo.saleBody, in their original order; the adapter
     * rows and the click listener index into it.
     */
    private List<ItemDetail> items;
    private LockerAdapter adapter;
    private NumberPicker datePicker;

    private CustomButton registerButton;
    private CustomButton cancelButton;
    private SalesReceipt lockerInfo;
    private SlipRecord request;
    /**
     * Set by loadItems when a listed item has lockerFlag 1 and never cleared; it only decides
     * whether onCreateView shows the cancel button.
     */
    private boolean hasConfirmedItem = false;
    /**
     * Kept so a second request can dismiss the earlier dialog first, and so the request callbacks
     * can close it.
     */
    private ProgressDialog progressDialog;

    public LockerFragment() {
        titleRes = R.string.locker_title;
        rightTextRes = R.string.close;
    }

    /**
     * Eligibility depends on the picked date, so item states are recomputed before the buttons and
     * rows are redrawn from them.
     */
    private void refreshViews() {
        updateItemStates();
        updateButtonStates();
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * Both buttons are enabled as soon as one listed item is selected, and both are disabled when
     * none is.
     */
    private void updateButtonStates() {
        boolean activeFound = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            ItemDetail item = items.get(i);
            if (item.active) {
                activeFound = true;
                break;
            }
        }
        registerButton.applyEnabledState(activeFound, true);
        cancelButton.applyEnabledState(activeFound, true);
    }

    /**
     * アクションが実行された。
     * このフラグメントは「キャンセル」と「登録」の２種類のアクションが処理される。
     * actionType :
     * アクションの種類 1:キャンセル 0:登録
     */
    private void onActionRequested(int actionType) {
        // maxFlag is written back to the request as its new lockerFlag on success. Cancel starts
        // at 0 and raises it only from eligible items left unselected: with one selected and one
        // unselected eligible item of lockerFlag 0 it stays 0, but an unselected item of
        // lockerFlag 1 makes it 1. Register starts at 1 and takes the highest lockerFlag of all
        // listed items.
        int maxFlag = (actionType == 1)? 0 : 1;
        // 選択されたアイテム数の合計
        int itemTagCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            ItemDetail item = items.get(i);
            if (actionType == 1) {
                if (!item.active && item.enabled) {
                    if(maxFlag < item.lockerFlag) {
                        maxFlag = item.lockerFlag;
                    }
                }
            } else {
                if(maxFlag < item.lockerFlag) {
                    maxFlag = item.lockerFlag;
                }
            }
            // Only selected items count toward the limit, and each may carry several tags. For
            // example, selecting items with 2 and 4 tags gives 6, which exceeds a maxItemQty of
            // "5".
            if (item.active) {
                itemTagCount += item.itemTagCount;
            }
        }

        // 選択アイテム数が最大数を超えている場合はエラー
        if (itemTagCount > Integer.parseInt(lockerInfo.locker.maxItemQty)) {
            if (actionType == 0) {
                ModalActivity.showDialog(getActivity(),
                        getString(R.string.locker_item_over_alert),
                        R.string.closeOk,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                return;
            }

        }

        // キャンセルアクション。確認ダイアログを表示してから実行される
        if (actionType == 1) {
            // Copied into finals so the dialog listener can still use them after this method
            // returns.
            final int newFlag = maxFlag;
            final int action = actionType;
            // One listener serves both dialog buttons. Only the positive button sends the request,
            // and either button closes the dialog.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        sendRequest(action, newFlag);
                    }

                    dialog.dismiss();
                }
            };
            ModalActivity.showDialogWithNegative(getActivity(),
                    getString(R.string.locker_cancel_alert),
                    R.string.closeOk,
                    listener,
                    R.string.close,
                    listener);
            return;
        }


        // Registration skips the confirmation step and is sent at once.
        sendRequest(actionType, maxFlag);
    }


    /**
     * キャンセルまたは登録アクションを実行する。
     */
    private void sendRequest(int actionType, final int newFlag) {
        // 選択されている来店希望日の取得
        String dateKey = lockerInfo.locker.dates.get(datePicker.getValue()).requestDate;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this, R.string.locker_progress);
        progressDialog.showDialog();

        // The id is looked up from the slip's headCode in the user data held by the application.
        String incorporateId = CLApplication.instance.getUserData().findIncorporateId(request.headCode);
        BaseRequest req = new LockerRequest(
                incorporateId,
                request,
                this.lockerInfo,
                dateKey,
                actionType);
        req.setSilent(true);

        req.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest req, BaseModel model) {
                LockerFragment.this.progressDialog.dismiss();

                // The model is cast to PresenceResult, so the request must deliver that type to
                // this callback.
                PresenceResult result = (PresenceResult) model;
                switch (result.presence) {
                    case STATUS_OK:
                        // Updates the caller's SlipRecord in place and sets the pending-refresh
                        // flag on HistoryMenuFragment.
                        request.lockerFlag = newFlag;
                        HistoryMenuFragment.setRefreshPending(true);
                        // getActivity is cast to ModalActivity and passed as the dialog's
                        // listener, so the host must be one.
                        ModalActivity.showDismissableError(getActivity(), result.result, R.string.closeOk, (ModalActivity) getActivity());
                        break;
                    case STATUS_ERROR:
                        // On an error result the refresh flag is cleared and request.lockerFlag
                        // keeps its old value.
                        HistoryMenuFragment.setRefreshPending(false);
                        ModalActivity.showDialog(getActivity(),
                                result.result,
                                R.string.close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null);
                        break;
                }
            }

            @Override
            public void onError(BaseRequest req, int code, String message) {
                // A network or system failure leaves the request and the items untouched, so the
                // same selection is still in place for another try.
                LockerFragment.this.progressDialog.dismiss();
                ModalActivity.showNetworkOrSystemError(getActivity(), code, message);
            }
        });
    }

    /**
     * 選択状態をリセットする。
     */
    private void resetSelection() {
        // This marks every item in saleBody as not yet enabled, including items loadItems did not
        // list. updateItemStates runs next in onResume and sets each item's selection again, from
        // lockerCheck for the items it lets through.
        for (ItemDetail item : lockerInfo.saleBody) {
            item.setEnabled(false);
        }
    }

    private void updateItemStates() {
        String requestDate = lockerInfo.locker.dates.get(datePicker.getValue()).requestDate;
        // endTime is read as an integer, zero-padded to four digits and followed by "00": "1830"
        // becomes "183000" and "18" becomes "001800". It is compared as a string with finishTime,
        // so both need the same fixed-width digit layout.
        String baseYear = String.format("%04d00", Integer.parseInt(lockerInfo.locker.endTime));

        for (ItemDetail item : lockerInfo.saleBody) {
            // Only type-1 items with a real price can become selectable; every other item ends up
            // disabled and unselected.
            if (item.itemTypeFlag == 1 && !item.priceString.equals("－")) {

                // Slashes are stripped from finishDate so it can be compared character by
                // character with requestDate; a negative result means the item finishes before the
                // visit date.
                int comp = item.finishDate.replace("/", "").compareTo(requestDate);
                // 予約済のアイテム
                if (item.lockerFlag == 2) {
                    item.setEnabled(true);
                } else if (comp < 0 || (comp == 0 && item.finishTime.compareTo(baseYear) <= 0)) {
                    // Only an item that was not yet enabled takes its lockerCheck default, so an
                    // item already enabled under the previous date keeps the user's choice.
                    if (!item.enabled) {
                        item.setActive(item.lockerCheck && item.lockerFlag != 2);
                    }
                    item.setEnabled(true);
                    // Skips the setActive(false) below, so the selection just kept or set
                    // survives.
                    continue;
                } else {
                    item.setEnabled(false);
                }
            } else {
                item.setEnabled(false);
            }
            item.setActive(false);
        }

    }

    /**
     * Must run while the fragment is attached, because getResources inside throws
     * IllegalStateException otherwise.
     */
    private void loadItems() throws IllegalStateException {

        // The list is replaced rather than cleared, so a repeat call starts from an empty list.
        items = new ArrayList<ItemDetail>();
        // 進捗状況:1 のタグ
        List<ItemDetail> tagListA = new ArrayList<ItemDetail>();

        // 進捗状況:3 のタグ
        List<ItemDetail> tagListC = new ArrayList<ItemDetail>();

        // 進捗状況:6 のタグ
        List<ItemDetail> tagListD = new ArrayList<ItemDetail>();

        for (ItemDetail item : lockerInfo.saleBody) {

            // 区分が 0 または 1 以外はフィルタ
            if (!(item.itemTypeFlag == 1 || item.itemTypeFlag == 0)) {
                continue;
            }

            // 進捗状況:1
            if (item.status == 1) {
                tagListA.add(item);

                // A confirmed status-1 item is what makes the cancel button visible in onCreateView.
                if (item.lockerFlag == 1) {
                    hasConfirmedItem = true;
                }
            } else if (item.status == 3) {
                tagListC.add(item);
            } else if (item.status == 6) {
                tagListD.add(item);
            }

            // Every type-0 or type-1 item gets a non-empty priceString here, which
            // updateItemStates and bindRow compare with "－" without a null check.
            if (item.priceString == null || item.priceString.length() == 0) {
                item.priceString = getResources().getString(R.string.row_history_details_price_format, item.originalPrice);
            }
        }

        items.addAll(tagListA);
    }


    /**
     * The SlipRecord is kept by reference, and a successful request writes its new lockerFlag back
     * into it.
     */
    public void setRequest(SlipRecord request) {
        this.request = request;
    }

    public void setLockerInfo(SalesReceipt lockerInfo) {
        this.lockerInfo = lockerInfo;
    }

    /**
     * Shows the listed items as one untitled section, using one row layout for every item.
     */
    public class LockerAdapter extends SectionedAdapter {


        public LockerAdapter(Context context) {
            super(context);
        }

        @Override
        public int getChildCount(int section) {
            return items.size();
        }

        @Override
        public int getSectionCount() {
            // The section count follows saleBody rather than items, so a receipt whose items are
            // all filtered out still gets one empty section.
            if (lockerInfo.saleBody.size() == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public String getSectionTitle(int section) {
            return null;
        }


        @SuppressLint("InflateParams")
        @Override
        public View getItemView(ListRow row, View convertView, ViewGroup parent) {
            // There is only one view type, so any recycled row view can be rebound as it is.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_locker, null);
            }

            bindRow(convertView, row);

            return convertView;
        }

        private void bindRow(View convertView, ListRow row) {

            // itemIndex indexes items directly, which matches getChildCount for the single
            // section.
            int position = row.itemIndex;
            ItemDetail item = items.get(position);

            TextView tagTextView = (TextView) convertView.findViewById(R.id.tagTextView);
            tagTextView.setText(item.tagNo);

            TextView itemNameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
            // Additional names go inside the parenthesis resources, separated by the delimiter
            // resource. For example, extras A and B give name, open, A, delimiter, B, close.
            StringBuffer nameBuffer = new StringBuffer(item.multiCharName);
            if (item.additionalNames.size() > 0) {
                String delimiter = getResources().getString(R.string.common_japanese_comma);
                nameBuffer.append(getResources().getString(R.string.common_parenthesis_open));
                for (int index = 0; index < item.additionalNames.size(); index++) {
                    nameBuffer.append(item.additionalNames.get(index));
                    if (index < item.additionalNames.size() - 1) {
                        nameBuffer.append(delimiter);
                    }
                }
                nameBuffer.append(getResources().getString(R.string.common_parenthesis_close));
            }
            itemNameTextView.setText(nameBuffer.toString());

            ImageView statusImageView = (ImageView) convertView.findViewById(R.id.statusImageView);
            statusImageView.setImageResource(item.getStatusIconId());

            ImageView lockerIconView = (ImageView) convertView.findViewById(R.id.lockerImageView);
            Integer lockerIconResId = null;
            // A lockerFlag of 1 shows the confirm icon and 2 the reserve icon; any other value
            // hides the icon, and its row shows the sale date-time instead of the locker date.
            if (item.lockerFlag == 1) {
                lockerIconResId = R.drawable.ic_status_locker_confirm;
            } else if (item.lockerFlag == 2) {
                lockerIconResId = R.drawable.ic_status_locker_reserve;
            }

            if (lockerIconResId != null) {
                lockerIconView.setImageResource(lockerIconResId);
                lockerIconView.setVisibility(View.VISIBLE);
            } else {
                lockerIconView.setVisibility(View.GONE);
            }

            int dateTimeTitleStringResId = 0;
            String formattedDateTime = "";

            //  来店予定日時又は来店確定日時
            if (item.lockerFlag == 1) {

                dateTimeTitleStringResId = R.string.locker_date_time_title_1;
                formattedDateTime = item.normalizedLockerDate;
            } else if (item.lockerFlag == 2) {
                dateTimeTitleStringResId = R.string.locker_date_time_title_2;
                formattedDateTime = item.normalizedLockerDate;
            } else {
                dateTimeTitleStringResId = R.string.row_history_date_time_title_1;
                formattedDateTime = item.saleDateTime;
            }

            TextView dateTimeTitle1TextView = (TextView) convertView.findViewById(R.id.dateTimeTitle1TextView);

            dateTimeTitle1TextView.setText(dateTimeTitleStringResId);

            TextView dateTimeTextView = (TextView) convertView.findViewById(R.id.dateTimeTextView);
            dateTimeTextView.setText(formattedDateTime);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // 0 equals View.VISIBLE.
            int visibility = 0;
            // Items without a price, or already reserved, show no checkbox.
            if (item.priceString.equals("－") || item.lockerFlag == 2) {
                checkBox.setVisibility(View.GONE);
                dateTimeTextView.setFocusable(true);
            } else {
                checkBox.setVisibility(visibility);
                dateTimeTextView.setFocusable(false);
                // An enabled checkbox is made non-focusable so taps reach the list's item click
                // listener, which does the toggling.
                if (item.enabled) {
                    checkBox.setEnabled(true);
                    checkBox.setFocusable(false);
                } else {
                    checkBox.setEnabled(false);
                    checkBox.setFocusable(true);
                }
            }
            // The tick always mirrors item.active, so a recycled view never keeps another row's
            // state.
            checkBox.setChecked(item.active);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemType(ListRow row) {
            return 0;
        }
    }

    @Override
    public void onRightItemsClick() {
        // Closing finishes the hosting activity with its animation; the host must be a
        // ModalActivity for the cast to succeed.
        super.onRightItemsClick();
        ((ModalActivity) getActivity()).finishWithAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_locker, container, false);
        TextView reserveTextView = (TextView) view.findViewById(R.id.reserveTextView);
        String reserveNumberText = getString(R.string.history_receipt_no_format, request.slipNo);
        reserveTextView.setText(reserveNumberText);

        TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        messageTextView.setText(lockerInfo.locker.message);

        TextView maxitemTextView = (TextView) view.findViewById(R.id.maxitemTextView);
        maxitemTextView.setText("※選択できるのは最大" + lockerInfo.locker.maxItemQty + "件までです");

        // 来店予定日を設定する。

        // date dropdownの設定
        int dateCount = lockerInfo.locker.dates.size();
        datePicker = (NumberPicker) view.findViewById(R.id.requestdate);
        String[] dates = new String[dateCount];
        for (int i = 0; i < dateCount; i++) {
            dates[i] = lockerInfo.formatDateWithWeekday(lockerInfo.locker.dates.get(i).parsedDate);
        }

        // Picker values 0 to dateCount-1 are indices into locker.dates, and with wrapping off the
        // wheel stops at the first and last date.
        datePicker.setMinValue(0);
        datePicker.setMaxValue(dateCount - 1);
        datePicker.setDisplayedValues(dates);
        datePicker.setValue(0);
        datePicker.setWrapSelectorWheel(false);
        datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // Each date change recomputes which items are eligible, since eligibility depends
                // on the chosen date.
                refreshViews();
            }
        });

        // Must run before the adapter is created, because the adapter sizes itself from items.
        loadItems();

        adapter = new LockerAdapter(getActivity());
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
                CheckBox checkedTextView = (CheckBox) view.findViewById(R.id.checkbox);
                // A disabled checkbox marks an item that is not eligible for the chosen date, so
                // tapping that row does nothing.
                if (checkedTextView.isEnabled()) {
                    ItemDetail item = items.get(location);
                    // Only the tapped item, its checkbox and the buttons are updated; eligibility
                    // is not recomputed.
                    item.setActive(!item.active);
                    checkedTextView.setChecked(item.active);
                    updateButtonStates();
                }
            }
        });
        registerButton = (CustomButton) view.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionRequested(0);
            }
        });
        cancelButton = (CustomButton) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionRequested(1);
            }
        });

        // The cancel button is made visible here only when a listed item is confirmed; otherwise
        // the layout's visibility stands.
        if (hasConfirmedItem) {
            cancelButton.setVisibility(View.VISIBLE);
        }

        CLApplication.markPaused();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with markPaused() in onCreateView, as CompanyFilterFragment does.
        CLApplication.clearPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This resets the selection and recomputes eligibility each time onResume runs. The buttons are
        // then enabled only when some item ends up selected.
        resetSelection();
        updateItemStates();
        updateButtonStates();
    }
}
