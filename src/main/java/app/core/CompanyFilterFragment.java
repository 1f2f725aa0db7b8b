/*
 * Shows a modal list for picking either one company or, in shop mode, one shop entry from the
 * user's account, with an "all" row on top. The adapter has two sections: section 0 is the single
 * "all" row, and section 1 lists the account's heads, or its entries in shop mode. Tapping a row
 * stores its choice in selectedId and redraws the list so the highlight follows. The right button
 * closes the modal and reports selectedId, and the left button closes it and reports a cancel.
 * onCreateView() marks the application paused and onDestroyView() clears it, so the two must stay
 * paired.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.Account;

import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;

public class CompanyFilterFragment extends BaseFragment {

    /**
     * Means the "all" row is chosen. Any other value is an index into the account's heads, or into
     * its entries in shop mode.
     */
    public static final int NO_SELECTION = -1;

    public interface CompanyFilterListener {
        void onSelected(int selectedId);
        void onCancel();
    }

    public boolean shopMode;
    /**
     * It defaults to 0, so until a value is set the first list item is highlighted, not the "all"
     * row.
     */
    public int selectedId;

    /**
     * Stays null until onCreateView() runs, which is why setSelectedId() checks it before
     * redrawing.
     */
    public CompanyFilterAdapter shopAdapter;
    private CompanyFilterListener listener;

    public CompanyFilterFragment() {
        titleRes = R.string.company_filter_title;
        leftTextRes = R.string.company_filter_cancel;
        rightTextRes = R.string.company_filter_ok;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public CompanyFilterListener getListener() {
        return listener;
    }

    public boolean isShopMode() {
        return shopMode;
    }

    /**
     * The adapter reads shopMode on every count and on every row it draws. A change after the list
     * is shown only appears at the next redraw.
     */
    public void setShopMode(boolean shopMode) {
        this.shopMode = shopMode;
        titleRes = shopMode ? R.string.company_shop_filter_title : R.string.company_filter_title;
    }

    /**
     * Before the view exists the value is only stored; getItemView() reads it once the list draws.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;

        if (shopAdapter != null) {
            shopAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(CompanyFilterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRightItemsClick() {
        // 画面を閉じる
        ((ModalActivity)getActivity()).finishWithAnimation();

        // 通知
        if (listener != null) {
            listener.onSelected(selectedId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_common_list, viewGroup, false);

        // Adapter
        shopAdapter = new CompanyFilterAdapter(getActivity());

        ListView listView = (ListView)view.findViewById(R.id.commonListView);
        listView.setAdapter(shopAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectionedAdapter.ListRow row = shopAdapter.getRow(position);

                // getRow() maps the flat list position to a section and an item. For example,
                // position 2 is item 1 of section 1, so selectedId becomes 1. Position 0 is the
                // "all" row and gives NO_SELECTION.
                selectedId = row.sectionIndex == 0 ? NO_SELECTION : row.itemIndex;

                // 表示を更新
                shopAdapter.notifyDataSetChanged();
            }
        });

        // Paired with clearPaused() in onDestroyView() when this fragment's view is torn down.
        CLApplication.markPaused();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This balances the markPaused() call made in onCreateView().
        CLApplication.clearPaused();
    }

    @Override
    public void onLeftItemsClick() {
        // 画面を閉じる
        ((ModalActivity)getActivity()).finishWithAnimation();

        // 通知
        if (listener != null) {
            listener.onCancel();
        }
    }

    // Adapter
    public class CompanyFilterAdapter extends SectionedAdapter {
        /**
         * The account data is read once, when the adapter is constructed. Later changes to the
         * account only show up when the view is rebuilt.
         */
        private Account filterData = CLApplication.instance.getUserData();

        public CompanyFilterAdapter(Context context) {
            super(context);
        }

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getChildCount(int section) {
            // Section 0 always has one row, the "all" row. Section 1 has one row per entry in shop
            // mode and one row per head otherwise.
            if (section == 0) {
                return 1;
            } else {
                return shopMode ? filterData.entries.size() : filterData.heads.size();
            }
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
        public View getItemView(ListRow row, View convertView, ViewGroup parent) {

            // create a new row view
            if (convertView == null) {
                // Recycled views are reused as they are, because getViewTypeCount() reports a
                // single type.
                convertView = inflater.inflate(shopMode ? R.layout.row_company_shop_filter : R.layout.row_company_filter, null);
            }

            TextView companyNameTextView = (TextView)convertView.findViewById(R.id.companyNameTextView);

            boolean isSelected = false;
            if (row.sectionIndex == 0) {
                // すべての会社orお店を選択時
                if (shopMode) {
                    companyNameTextView.setText(R.string.company_shop_filter_all);

                    TextView shopNameTextView = (TextView)convertView.findViewById(R.id.shopNameTextView);
                    // The shop name is hidden on the "all" row and made visible again on item
                    // rows. Both steps are needed because a recycled row may carry the other
                    // state.
                    shopNameTextView.setVisibility(View.GONE);
                } else {
                    companyNameTextView.setText(R.string.company_filter_all);
                }

                // The "all" row is highlighted only when selectedId equals NO_SELECTION.
                isSelected = (selectedId == CompanyFilterFragment.NO_SELECTION);
            } else {
                if (shopMode) {
                    // 会社名と店舗名を表示
                    Account.Entry item = filterData.entries.get(row.itemIndex);

                    companyNameTextView.setText(item.store.headName);

                    TextView shopNameTextView = (TextView)convertView.findViewById(R.id.shopNameTextView);
                    shopNameTextView.setText(item.store.storeName);
                    shopNameTextView.setVisibility(View.VISIBLE);
                } else {
                    companyNameTextView.setText(filterData.heads.get(row.itemIndex).joinTradeNames());
                }

                // An item row is highlighted when selectedId matches its index in the section.
                isSelected = (selectedId == row.itemIndex);
            }

            int rowBkColor = Color.parseColor(isSelected ? "#DCDCDC" : "#FFFFFF");
            convertView.setBackgroundColor(rowBkColor);
            return convertView;
        }
    }
}
