/*
 * Lists the app-wide notices in dated sections, optionally narrowed to one membership's headCode
 * through the company filter. Tapping a row opens NoticeDetailFragment at that notice's index in
 * the full list. A notice id in pendingTag is opened at once when found; otherwise pendingSelect
 * carries the request until loadNotices syncs and onPrimaryBroadcast regroups and opens it. The
 * loading flag blocks overlapping opens and filter screens, and the detail screen's listener marks
 * the opened notice read and refreshes the rows. A balloon appears when the notice list has
 * pending items and at least one new ticket gets confirmed.
 */
package app.notice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.CompanyFilterFragment;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;
import app.api.BaseModel;
import app.api.InfoNotice;
import app.api.Membership;
import app.api.NoticeStore;
import app.api.PushTicket;
import app.api.session.TaskRunner;

import java.util.ArrayList;
import java.util.Date;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.BaloonLayout;

public class NoticeListFragment extends BaseFragment {

    /**
     * Guards against starting a second load or opening a second detail while one is in progress.
     * It is cleared again in onResume, onPrimaryBroadcast and getPreviousFragment.
     */
    private boolean loading;
    /**
     * Set when a pendingTag notice must be opened once a sync finishes. onPrimaryBroadcast
     * consumes it, a failed sync clears it, and row taps are ignored while it is set.
     */
    private boolean pendingSelect;
    /**
     * Sections currently shown. refreshGroups replaces it, and the adapter reads it on every call.
     */
    private NoticeStore.GroupedNotices groups;
    private NoticeListAdapter adapter;

    /**
     * Tickets from the newest list; updateBalloon re-reads them before confirming them.
     */
    private ArrayList<PushTicket> stateList;

    /**
     * Index into userData.heads of the chosen company filter, or -1 for all companies.
     */
    private int selectedIndex = -1;

    /**
     * Maps sections to the groups field. The dates list and groupedNotices are indexed by the same
     * section number.
     */
    public class NoticeListAdapter extends SectionedAdapter {

        public NoticeListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getSectionCount() {
            return groups.groupedNotices.size();
        }

        @Override
        public int getChildCount(int sectionIndex) {
            return groups.groupedNotices.get(sectionIndex).size();
        }

        @Override
        public String getSectionTitle(int sectionIndex) {
            Date date = groups.dates.get(sectionIndex);
            return BaseModel.monthFormat.format(date);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemType(ListRow row) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getItemView(ListRow row, View convertView, ViewGroup parent) {

            View view = convertView;

            // 初めて表示される場合
            if (view == null) {
                view = inflater.inflate(R.layout.row_notice, null);
            }

            InfoNotice notice = groups.groupedNotices.get(row.sectionIndex).get(row.itemIndex);

            TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
            dateTextView.setText(notice.formatDate(notice.startDate));

            TextView saleDescription = (TextView) view.findViewById(R.id.saleDescriptionTextView);
            saleDescription.setText(notice.title);

            ConstraintLayout textree = (ConstraintLayout) view.findViewById(R.id.rowInfoRelativeLayout);
            // A recycled row may carry a tinted background, so its color filter is cleared before
            // the frame is swapped.
            if (textree.getBackground() != null) {
                textree.getBackground().clearColorFilter();
            }
            // Read notices get the plain frame, and unread ones get the other frame tinted with
            // the accent color. The NEW label follows the separate unread flag.
            if (notice.referenced) {

                textree.setBackgroundResource(R.drawable.row_read_notice_frame);
            } else {

                textree.setBackgroundResource(R.drawable.row_unread_notice_frame);
                tintDrawable(textree.getBackground(), CLApplication.getColorConfig().getAccentColor());
            }

            ImageView disclosure = (ImageView) view.findViewById(R.id.disclosureImageView);

            TextView newText = (TextView) view.findViewById(R.id.infoNewTextView);
            newText.setTextColor(CLApplication.getColorConfig().getLabelColor());
            if (notice.unread) {
                newText.setVisibility(View.VISIBLE);
            } else {
                newText.setVisibility(View.GONE);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.infoIcon);
            iconView.setImageResource(notice.getIconResource());
            iconView.setVisibility(View.VISIBLE);

            return view;
        }
    }

    public NoticeListFragment() {
        super();

        primaryAction = CLApplication.ACTION_NOTICES;
        secondaryAction = CLApplication.ACTION_NEWESTS;

        titleRes = R.string.notice_top_title;
        rightTextRes = R.string.company_status_filter_title;
        iconResId = R.drawable.reload2;
    }

    @Override
    public void onPrimaryBroadcast(Intent intent) {

        // Ends any load and regroups with a scroll to the top. If an open was pending, the notice
        // for pendingTag is opened; an id still not found gives -1, for which the detail screen's
        // onResume skips loading.
        loading = false;

        requestClose();

        refreshGroups(true);

        if (pendingSelect) {

            pendingSelect = false;

            int index = findNoticeIndex(pendingTag);
            openDetail(index);
        }
    }

    @Override
    public void onSecondaryBroadcast(Intent intent) {

        // Regroups without moving the scroll position, then checks whether the balloon should
        // show.
        refreshGroups(false);

        updateBalloon();
    }

    // common fragment

    @Override
    public BaseFragment getPreviousFragment(boolean forceRefresh) {

        // The progress dialog is shown only when the notice list is enabled.
        if (CLApplication.instance.getNoticeList().enabled) {
            showProgress(R.string.common_getting_data_progress_message);
        }

        loading = false;

        // The notice company code and the current code are compared with !=. When they differ,
        // the title, the notices and the stored notice company code are all reset.
        if (CLApplication.instance.getNoticeCompanyCode() != CLApplication.instance.getCurrentCode()) {

            // On a company change the screen steps back, retitles for the current code, reloads
            // and stores the new code. Any pendingTag is remembered so it can be opened after the
            // load.
            goBack();
            applyCategory();

            loadNotices();

            CLApplication.instance.setNoticeCompanyCode(CLApplication.instance.getCurrentCode());

            pendingSelect = pendingTag != null;
        } else {

            String noticeId = pendingTag;
            if (noticeId != null) {

                // Without forceRefresh a pending id does nothing here. With it, a known id opens
                // at once, and an unknown one triggers a load that opens it on completion. Both
                // paths skip the balloon.
                if (forceRefresh) {

                    int index = findNoticeIndex(noticeId);
                    if (index >= 0) {
                        openDetail(index);
                    } else {

                        pendingSelect = true;
                        loadNotices();
                    }
                }
                return null;
            }

            updateBalloon();
        }

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Among other places, this releases the flag that onRightItemsClick sets, since the filter
        // listener never clears it.
        loading = false;

        updateBalloon();
    }

    @Override
    public void onPause() {
        super.onPause();

        View rootView = getView();
        rootView.findViewById(R.id.baloonLayout).setVisibility(View.GONE);
    }

    @Override
    public BaseFragment getNextFragment(boolean forceRefresh) {

        View rootView = getView();
        if (rootView != null) {
            // Hides the balloon when a view exists and clears pendingTag, so getPreviousFragment
            // does not act on an old id.
            getView().findViewById(R.id.baloonLayout).setVisibility(View.GONE);
        }

        pendingTag = null;
        return null;
    }

    @Override
    public void onLeftItemsClick() {

        // Reloading is refused while loading is set; loadNotices itself does not set the flag.
        if (loading) {
            return;
        }

        loadNotices();

        BaloonLayout baloonLayout = (BaloonLayout)this.getView().findViewById(R.id.baloonLayout);
        baloonLayout.hideBaloon();
    }

    @Override
    public void onRightItemsClick() {

        if (loading) {
            return;
        }
        // Set before the filter opens, so repeated taps open only one filter screen.
        loading = true;

        CompanyFilterFragment filter = new CompanyFilterFragment();
        filter.setSelectedId(selectedIndex);
        filter.setListener(new CompanyFilterFragment.CompanyFilterListener() {

            @Override
            public void onSelected(int position) {

                // Picking the same entry changes nothing. Otherwise the groups are rebuilt from
                // the top, and the title switches to the membership's trade names, or back to the
                // default for -1.
                if (selectedIndex != position) {

                    selectedIndex = position;
                    refreshGroups(true);

                    if (position != -1) {
                        Membership membership = CLApplication.instance.getUserData().heads.get(position);

                        setTitle(membership.joinTradeNames());
                    } else {

                        setTitle(null);
                        setTitleRes(R.string.notice_top_title);
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
        ModalActivity.start(getActivity(), filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_common_list, container, false);

        TextView baloonTitleTextView = (TextView)rootView.findViewById(R.id.baloonTitleTextView);
        baloonTitleTextView.setText(R.string.baloon_notice_title);

        stateList = CLApplication.instance.getNewestList().typeTwoTickets;

        // Starts from the notice list's current grouping until refreshGroups replaces it with a
        // filtered one.
        groups = CLApplication.instance.getNoticeList().groups;
        adapter = new NoticeListAdapter(getActivity());

        ListView listView = (ListView)rootView.findViewById(R.id.commonListView);
        listView.setSelector(R.color.row_color_normal);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (loading || pendingSelect) {
                    return;
                }
                // Set before opening so a second tap cannot push another detail; openDetail sets
                // it again.
                loading = true;

                openDetailAt(position);
            }
        });
        // The footer is added with isSelectable false so it cannot be tapped. Because it follows
        // the rows, their positions are unchanged.
        listView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.row_list_footer, null), null, false);

        return rootView;
    }

    private void loadNotices() {

        // Syncs notices in the background and closes the progress dialog on either result. A
        // failure drops pendingSelect so rows accept taps again.
        showProgress(R.string.common_getting_data_progress_message);

        TaskRunner taskRunner = new TaskRunner();
        taskRunner.syncNotices(new TaskRunner.Callback() {

            @Override
            public void onSuccess() {

                requestClose();

                updateBalloon();
            }

            @Override
            public void onFailure() {

                requestClose();

                pendingSelect = false;
            }
        });
    }

    private void refreshGroups(boolean scrollTop) {

        String category = null;

        // The category is the selected membership's headCode, or null to group every notice.
        if (selectedIndex != -1) {
            category = CLApplication.instance.getUserData().heads.get(selectedIndex).headCode;
        }
        groups = CLApplication.instance.getNoticeList().groupByStore(category);

        if (adapter != null) {
            adapter.notifyDataSetChanged();

            // Scrolling can fail when no view exists yet, so errors are ignored.
            if (scrollTop) {
                try {
                    View rootView = getView();
                    ListView listView = (ListView) rootView.findViewById(R.id.commonListView);
                    listView.setSelection(0);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    private void updateBalloon() {

        // Does nothing unless the interstitial check passes, and then acts only when the notice
        // list has pending items.
        if (!shouldShowInterstitial()) {
            return;
        }
        stateList = CLApplication.instance.getNewestList().typeTwoTickets;

        boolean updated = false;
        if (CLApplication.instance.getNoticeList().hasPending()) {

            // Marks every unconfirmed ticket as confirmed. The balloon is shown only if at least one
            // ticket changed, so the same tickets never trigger it twice.
            for (PushTicket state : stateList) {

                if (!state.isConfirmed()) {
                    state.setConfirmed(true);
                    updated = true;
                }
            }

            if (updated) {

                BaloonLayout baloonLayout = (BaloonLayout)this.getView().findViewById(R.id.baloonLayout);
                baloonLayout.showBaloon();
            }
        }
    }

    private void applyCategory() {

        // Titles change only with more than one membership. The title becomes the caption of the
        // membership whose headCode equals the current code, and the notice title moves to the
        // subtitle.
        if (CLApplication.instance.getUserData().heads.size() > 1) {

            ArrayList<Membership> membership = CLApplication.instance.getUserData().heads;
            for (int i = 0; i < membership.size(); i++) {

                Membership head = membership.get(i);
                if (head.headCode.equals(CLApplication.instance.getCurrentCode())) {

                    setTitle(head.smartNameCaption);
                    break;
                }
            }
            setSubtitleRes(R.string.notice_top_title);
        }
    }

    /**
     * Matches infoId exactly, unlike the detail screen's findPosition, which also accepts an
     * 8-character id. Returns -1 when there is no list or no match.
     */
    public int findNoticeIndex(String noticeId) {

        ArrayList<InfoNotice> notices = CLApplication.instance.getNoticeList().notices;
        if (notices == null) {
            return -1;
        }

        for (int i = 0; i < notices.size(); i ++) {

            if (notices.get(i).infoId.equals(noticeId)) {

                return i;
            }
        }
        return -1;
    }

    private void openDetail(int index) {

        // Setting the flag here covers opens from pendingTag as well as row taps.
        loading = true;

        // 詳細画面の開き方
        NoticeDetailFragment fragment = new NoticeDetailFragment();
        fragment.setPosition(index);
        fragment.setListener(new NoticeDetailFragment.NoticeSelectListener() {

            @Override
            public void onSelected(NoticeDetailFragment fragment, InfoNotice notice) {

                // Runs when the detail request succeeds. It closes this screen's progress dialog
                // and marks the notice referenced and not unread, also checking its cached push
                // ticket.
                requestClose();

                boolean updated = false;
                if (!notice.referenced) {

                    notice.referenced = true;
                    updated = true;
                }

                if (notice.unread) {

                    notice.unread = false;
                    updated = true;

                    PushTicket status = CLApplication.instance.getNoticeList().weakCache.get(notice);
                    if (status != null) {
                        status.setChecked(true);
                    }
                }
                // Rows are redrawn only if a flag actually changed.
                if (updated) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        pushFragment(fragment);
    }

    private void openDetailAt(int position) {

        // getRow maps the list position to a section and item index. The indexOf below returns -1
        // if the notice is missing from the full list.
        SectionedAdapter.ListRow row = adapter.getRow(position);
        // The row's notice is looked up in the full notice list, which the detail screen pages
        // through; the rows may be filtered by company.
        int absIndex = CLApplication.instance.getNoticeList().notices.indexOf(groups.groupedNotices.get(row.sectionIndex).get(row.itemIndex));

        openDetail(absIndex);
    }
}
