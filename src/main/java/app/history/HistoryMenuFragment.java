/*
 * Shows a menu of follow-up actions for one sales receipt, or opens one of those actions at once.
 * The caller sets the slip, the receipt and optionally an initial action before the view is
 * created. onCreateView then either builds the menu from the receipt's flags or opens the
 * return-reserve or locker screen in a modal activity. Row labels and their action codes are kept
 * in two parallel lists, which the inner adapter and the click handler both read. A static refresh
 * flag, set in onPause after a direct launch or through setRefreshPending, makes onResume go back
 * once.
 */
package app.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.ItemDetail;
import app.api.SalesReceipt;
import app.api.SlipRecord;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;

/**
 * 履歴メニュー画面フラグメントクラス
 */
public class HistoryMenuFragment extends BaseFragment {

    /**
     * Action codes stored in menuActions and accepted by setInitialAction; NO_ACTION means the
     * menu is shown instead of a screen being opened directly.
     */
    public static final int NO_ACTION = -1;
    public static final int RESERVE_ACTION = 1;
    public static final int LOCKER_ACTION = 2;
    public static final int PAYMENT_ACTION = 9;

    /**
     * launchedDirectly belongs to this instance, while refreshPending is static, so every instance
     * of this screen sees and clears the same flag.
     */
    private boolean launchedDirectly = false;
    private static boolean refreshPending = false;

    private MenuAdapter menuAdapter;

    /**
     * detail must be set before onResume, which builds the title from its slipNo; record must be
     * set before onCreateView, which reads its reserve, locker and payment parts.
     */
    private SlipRecord detail;
    private SalesReceipt record;
    private int initialAction = NO_ACTION;
    private ArrayList<String> menuLabels;
    private ArrayList<Integer> menuActions;
    private ListView menuList;

    public HistoryMenuFragment() {
        leftTextRes = R.string.back;
    }

    public void setDetail(SlipRecord value) {
        detail = value;
    }

    public void setRecord(SalesReceipt value) {
        record = value;
        // Keeps only body items whose finishDate is non-null and writes the shorter list back into
        // the passed receipt, so the caller's object changes too; e.g. three items with one
        // unfinished leave two.
        ArrayList<ItemDetail> details = new ArrayList<>();
        for (ItemDetail detail : record.saleBody) {
            if (detail.finishDate != null) {
                details.add(detail);
            }
        }
        record.saleBody = details;
    }

    /**
     * 機能選択による直接ステート指定
     */
    public void setInitialAction(int action) {
        initialAction = action;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.sub_menu, container, false);

        // Cleared first so that a recreated view does not carry over a direct launch from an
        // earlier one.
        launchedDirectly = false;
        if (initialAction == NO_ACTION) {

            // メインメニュー表示
            buildMenu();
            menuAdapter = new MenuAdapter(getActivity());
            menuList = (ListView) view.findViewById(R.id.listView);
            menuList.setAdapter(menuAdapter);
            menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onMenuActionSelected(position);
                }
            });
        } else {
            // A direct launch builds no menu and sets no adapter, so the returned layout's list
            // stays empty; PAYMENT_ACTION and unknown codes reach default and open nothing.
            switch (initialAction) {
            case RESERVE_ACTION:
                openReturnReserve();
                launchedDirectly = true;
                break;
            case LOCKER_ACTION:
                openLockerScreen();
                launchedDirectly = true;
                break;
            default:
                break;
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // A screen opened straight from onCreateView sets the shared static flag here, so the next
        // onResume call on this screen refreshes once.
        if (launchedDirectly) {
            launchedDirectly = false;
            refreshPending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.history_receipt_no_format, detail.slipNo));

        // This check does not clear HistoryDetailFragment's flag, so it refreshes again on every
        // onResume while that flag stays set.
        if (HistoryDetailFragment.refreshPending) {
            goBack();
        }

        if (refreshPending) {
            refreshPending = false;
            goBack();
        }
    }

    public static void setRefreshPending(boolean enable) {
        refreshPending = enable;
    }

    /**
     * Both openers hand the same slip and receipt to a new screen and show it in a ModalActivity;
     * they differ only in the fragment class and its setter names.
     */
    private void openReturnReserve() {
        ReturnReserveFragment fragment = new ReturnReserveFragment();
        fragment.setReceipt(detail);
        fragment.setReserveData(record);
        ModalActivity.start(getActivity(), fragment);
    }

    private void openLockerScreen() {
        LockerFragment fragment = new LockerFragment();
        fragment.setRequest(detail);
        fragment.setLockerInfo(record);
        ModalActivity.start(getActivity(), fragment);
    }

    /**
     * Labels and codes are appended in pairs in the fixed order reserve, locker, payment, so index
     * i in both lists describes the same row. For example, reserve hidden, locker shown and
     * payment present give codes [2, 9], and tapping position 1 calls showPointUse. record.reserve
     * and record.locker must be non-null here.
     */
    private void buildMenu() {
        menuLabels = new ArrayList<>();
        menuActions = new ArrayList<>();
        if (record.reserve.visibleFlag) {
            menuLabels.add(getString(R.string.return_reserve_button));
            menuActions.add(RESERVE_ACTION);
        }
        if (record.locker.visibleFlag) {
            menuLabels.add(getString(R.string.histroy_details_menu_locker));
            menuActions.add(LOCKER_ACTION);
        }
        if (record.payment != null) {
            menuLabels.add(String.format(getString(R.string.histroy_details_menu_payment), record.payment.creditKind));
            menuActions.add(PAYMENT_ACTION);
        }
    }

    private void onMenuActionSelected(int position) {
        // menuActions holds Integer objects; comparing one with an int constant unboxes it, so ==
        // compares values.
        if (menuActions.get(position) == RESERVE_ACTION) {
            openReturnReserve();
        } else if (menuActions.get(position) == LOCKER_ACTION) {
            openLockerScreen();
        } else if (menuActions.get(position) == PAYMENT_ACTION) {
            showPointUse();
        }
    }

    private void showPointUse() {
        // Point and id entries are read only when pointPaymentFlag is set, and a non-numeric value
        // makes Integer.valueOf throw NumberFormatException. A later entry with the same name
        // overwrites an earlier value, but hasPoint stays true once any point entry was positive.
        // Example: point "300" and id "500" open PointUseFragment with totals 300 and 500, while
        // point "0" starts the receipt intent instead.
        boolean hasPoint = false;
        int parsePoint = 0;
        int diposit = 0;
        if (record.payment.pointPaymentFlag) {
            for (int i = 0, size = record.payment.params.size(); i < size; i++) {
                SalesReceipt.ParamEntry param = record.payment.params.get(i);
                if (param.name.equals("point")) {
                    parsePoint = Integer.valueOf(param.value);
                    if (parsePoint > 0) {
                        hasPoint = true;
                    }
                } else if (param.name.equals("id")) {
                    diposit = Integer.valueOf(param.value);
                }
            }
        }
        if (hasPoint) {
            final PointUseFragment pointUseFragment = new PointUseFragment();
            pointUseFragment.setRecord(record);
            pointUseFragment.setTotals(parsePoint, diposit);
            pushFragment(pointUseFragment);
        } else {
            startActivity(HistoryDetailFragment.createReceiptIntent(record));
        }
    }

    /**
     * One untitled section whose rows are the menu labels; row.itemIndex indexes menuLabels, which
     * must be built before the list asks for rows.
     */
    public class MenuAdapter extends SectionedAdapter {

        public MenuAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemType(ListRow row) {
            // A single item type and a single view type mean every recycled row is a row_menu
            // layout and can be refilled as it is.
            return 0;
        }

        @Override
        public int getChildCount(int section) {
            return menuLabels.size();
        }

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public String getSectionTitle(int section) {
            return null;
        }

        @Override
        public View getItemView(ListRow row, View v, ViewGroup parent) {

            // A recycled row view is reused and only its text is replaced.
            if (v == null) {
                v = inflater.inflate(R.layout.row_menu, null);
            }
            TextView textView = (TextView) v.findViewById(R.id.textView);
            textView.setText(menuLabels.get(row.itemIndex));
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }
}
