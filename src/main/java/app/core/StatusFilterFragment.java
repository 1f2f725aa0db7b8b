/*
 * Adds a single-section list of status choices below the company filter's list. statusValues and
 * labelResIds are parallel lists filled in the same order, so one index, selectedPosition, chooses
 * both the label shown and the value reported. super.onCreateView() builds the parent's list view,
 * and this class puts it into its own layout, hidden unless showHeader is set. selectStatus()
 * presets both choices, and the OK button reports the company index together with the status
 * value.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.base.SectionedAdapter;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;

/**
 * Adds a status list under the company list; the chosen company index and status value are
 * reported through statusListener, and the inherited listener is not called.
 */
public class StatusFilterFragment extends CompanyFilterFragment {

    public interface StatusFilterListener {
        void onSelected(int selectedId, int status);
        void onCancel();
    }

    /**
     * STATUS_ALL is added first, so it sits at position 0 of the status list.
     */
    public static final int STATUS_ALL    = -1;
    public static final int STATUS_TAKE   = 1;
    public static final int STATUS_RETURN = 3;
    public static final int STATUS_CANCEL = 6;
    public static final int STATUS_NONE   = 0;
    public static final int STATUS_KEEP   = 1001;

    private StatusFilterListener statusListener;
    private ArrayList<Integer> statusValues;
    /**
     * Index i of this list and index i of statusValues describe the same option; add or remove
     * entries in both together.
     */
    private ArrayList<Integer> labelResIds;

    private StatusFilterAdapter statusAdapter;
    /**
     * It defaults to 0, which is the "all statuses" option.
     */
    private int selectedPosition;
    private boolean showHeader;

    public StatusFilterFragment() {
        titleRes = R.string.company_status_filter_title;
        leftTextRes = R.string.company_filter_cancel;
        rightTextRes = R.string.company_filter_ok;

        // The options are fixed when the fragment is constructed, from the user data held at that
        // moment.
        initStatusOptions();
    }

    private void initStatusOptions() {
        labelResIds = new ArrayList<>();
        statusValues = new ArrayList<>();

        labelResIds.add(R.string.history_status_filter_all);
        statusValues.add(STATUS_ALL);

        labelResIds.add(R.string.history_status_filter_take);
        statusValues.add(STATUS_TAKE);

        labelResIds.add(R.string.history_status_filter_return);
        statusValues.add(STATUS_RETURN);

        labelResIds.add(R.string.history_status_filter_cancel);
        statusValues.add(STATUS_CANCEL);

        labelResIds.add(R.string.history_status_filter_none);
        statusValues.add(STATUS_NONE);

        // 長期保管機能が有効
        if (CLApplication.instance.getUserData().longTermStorage) {
            labelResIds.add(R.string.history_status_filter_keep);
            statusValues.add(STATUS_KEEP);
        }
    }

    /**
     * Whether the shop list (the account's shop entries, as the parent's shop mode) is shown above
     * the status list.
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        // setShopMode() also replaces titleRes, but onCreateView() sets the status filter title
        // again.
        setShopMode(showHeader);
    }

    public void setStatusListener(StatusFilterListener statusListener) {
        this.statusListener = statusListener;
    }

    public void selectStatus(int selectedId, int status) {
        this.selectedId = selectedId;

        // This is a linear search by value; for example, STATUS_RETURN (3) is found at position 2.
        // An unknown status leaves selectedPosition unchanged.
        for (int i = 0; i < statusValues.size(); i++) {
            if (statusValues.get(i) == status) {
                selectedPosition = i;
                break;
            }
        }

        // 表示を更新
        if (shopAdapter != null) {
            shopAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRightItemsClick() {
        // 画面を閉じる
        ((ModalActivity)getActivity()).finishWithAnimation();

        // 通知
        if (statusListener != null) {
            // The position picks the value from the parallel list; for example, position 3 reports
            // STATUS_CANCEL (6).
            statusListener.onSelected(selectedId, statusValues.get(selectedPosition));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The parent builds its own list and adapter here; that view is then placed inside this
        // layout.
        View shopList = super.onCreateView(inflater, viewGroup, savedInstanceState);
        // The parent's list view (shopAdapter) goes into shopListLayout, above the status list.
        View view = inflater.inflate(R.layout.fragment_company_status_filter, viewGroup, false);

        setTitle(getResources().getString(R.string.company_status_filter_title));

        TextView statusTitle = (TextView)view.findViewById(R.id.statusTitle);
        statusTitle.setText(R.string.history_status_filter_title);
        ViewGroup shopListLayout = (ViewGroup)view.findViewById(R.id.shopListLayout);
        shopListLayout.addView(shopList);
        // The shop list is always built and attached; this only controls whether it is shown.
        shopListLayout.setVisibility(showHeader ? View.VISIBLE : View.GONE);

        // Adapter
        statusAdapter = new StatusFilterAdapter(getActivity());

        ListView listView = (ListView)view.findViewById(R.id.statusListView);
        listView.setAdapter(statusAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectionedAdapter.ListRow row = statusAdapter.getRow(position);

                // There is only one section, so the item index equals the tapped position.
                selectedPosition = row.itemIndex;

                // 表示を更新
                statusAdapter.notifyDataSetChanged();
            }
        });

        CLApplication.markPaused();
        return view;
    }

    // Adapter
    public class StatusFilterAdapter extends SectionedAdapter {
        public StatusFilterAdapter(Context context) {
            super(context);
        }

        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getChildCount(int section) {
            // There is one row per status option, and the count matches statusValues because the
            // two lists are filled together.
            return labelResIds.size();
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

        @SuppressLint("InflateParams")
        @Override
        public View getItemView(ListRow row, View convertView, ViewGroup parent) {

            // create a new row view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_company_filter, null);
            }

            TextView companyNameTextView = (TextView)convertView.findViewById(R.id.companyNameTextView);

            // The label comes from the same index that selectedPosition and statusValues use.
            companyNameTextView.setText(getResources().getString(labelResIds.get(row.itemIndex)));

            boolean isSelected = (selectedPosition == row.itemIndex);

            int rowBkColor = Color.parseColor(isSelected ? "#DCDCDC" : "#FFFFFF");
            convertView.setBackgroundColor(rowBkColor);

            return convertView;
        }
    }
}
