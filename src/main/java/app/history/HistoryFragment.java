/*
 * Shows the user's history slips as a month-sectioned list with a trailing loading row, filtered
 * by a shop entry index and a status id, and reloads or pages that list through the application's
 * shared repository. A full load goes through loadHistory, which syncs with TaskRunner using a
 * CodePair built from the filter; the refreshed SaleList then arrives in onPrimaryBroadcast and is
 * read by HistoryListAdapter through historyData. Paging is driven by onScroll: reaching the
 * footer section calls requestNextPage and stores its id, the ACTION_DATA_RECEIVED receiver sets
 * loadingMore when that id comes back, and the next scroll to the footer clears the flags so
 * another page can be requested. Status changes come from the title-bar spinner or the modal
 * StatusFilterFragment, and both reset the page index and call runUpdate. The dialogOpen flag is
 * shared by the list tap, the filter button and the center title tap, so only one dialog, detail
 * or filter screen opens at a time.
 */
package app.history;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.api.Account;
import app.api.BaseModel;
import app.api.CodePair;
import app.api.PushTicket;
import app.api.SaleList;
import app.api.SlipRecord;
import app.api.request.BaseRequest;
import app.api.session.DataUpdater;
import app.api.session.TaskRunner;
import app.core.StatusFilterFragment;
import app.core.ThemeColors;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.CustomSpinner;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.BaloonLayout;

public class HistoryFragment extends BaseFragment {

    /**
     * When set by other screens, onResume clears it and reloads the list once.
     */
    public static boolean reloadOnResume;

    /**
     * Consumed in getPreviousFragment, which clears it and forces a reload even when the page
     * index and shop-registered flag would not.
     */
    public static boolean reloadPending;

    /**
     * Tickets that applyReadMarks marks as confirmed. onCreateView sets it to the newest list's
     * typeOneTickets, and applyReadMarks replaces it with the newest list's pushTickets whenever
     * shouldShowInterstitial holds.
     */
    private ArrayList<PushTicket> historyItems;
    /**
     * The SaleList the adapter draws from. It is re-read from getHistoryList in onCreateView and
     * in both broadcasts. Its groupedSales size is also the index of the extra footer section,
     * which several methods compare against.
     */
    private SaleList historyData;
    /**
     * True while a next-page request is outstanding, so the repeated onScroll callbacks at the
     * footer do not send duplicate requests. It is cleared when the footer is reached after the
     * response arrives, and on every primary broadcast.
     */
    private boolean scrollPending;
    /**
     * Consumed once by onResume, which then shows the progress message.
     */
    private boolean pendingProgress;
    /**
     * Set by the receiver when the awaited page response arrives. While it is true, the footer row
     * is drawn as an empty view (item type 1). The next scroll that reaches the footer clears it.
     */
    private boolean loadingMore;
    /**
     * Id returned by requestNextPage for the current page request. onReceive compares each
     * ACTION_DATA_RECEIVED broadcast's "id" extra against it, so only the matching response ends
     * the footer spinner.
     */
    private int receivedId;
    private BroadcastReceiver receiver;
    /**
     * Guards against opening a second dialog, detail screen or filter from rapid taps. It is
     * cleared in onResume, getPreviousFragment, onPrimaryBroadcast and the confirm dialog's dismiss listener.
     */
    private boolean dialogOpen;
    private HistoryListAdapter adapter;
    private boolean titleVisible = false;
    /**
     * Index into getUserData().entries, or -1 for all shops. Every request builder reads the head
     * and store codes from this entry, so it must stay a valid index whenever it is not -1.
     */
    private int selectedShopId;
    /**
     * Status id from the same set the spinner offers (-1 all, 1, 3, 6, 0, 1001). statusLabel turns
     * it into the title text.
     */
    private int statusFilter;

    /**
     * Starts with all shops (-1) and status 1, so the first title is the label for status 1, not
     * the label for all statuses.
     */
    public HistoryFragment() {
        primaryAction = CLApplication.ACTION_HISTORIES;
        secondaryAction = CLApplication.ACTION_NEWESTS;
        active = true;
        selectedShopId = -1;
        statusFilter = 1;
        leftTextRes = R.string.history_top_title;
        iconResId = R.drawable.reload2;
    }

    /**
     * Tints the layer with id spinnerTitleFrame using the theme's first color, puts it back into
     * the layer drawable and returns the whole layered frame.
     */
    public Drawable buildTitleFrame() {
        LayerDrawable layerDrawable = (LayerDrawable)getDrawableCompat(R.drawable.filter_selected_frame);
        Drawable drawable1 = layerDrawable.findDrawableByLayerId(R.id.spinnerTitleFrame);
        tintDrawable(drawable1, CLApplication.getColorConfig().getColor1());
        layerDrawable.setDrawableByLayerId(R.id.spinnerTitleFrame, drawable1);
        return layerDrawable;
    }

    private void afterRefresh() {

    }

    /**
     * Runs only when shouldShowInterstitial holds, and marks only when the history list reports
     * unseen tickets. The balloon is shown only if at least one ticket went from unconfirmed to
     * confirmed, so a second call with everything already confirmed shows nothing. It dereferences
     * getView() directly, so callers must run while the view exists.
     */
    private void applyReadMarks() {
        if (shouldShowInterstitial()) {
            historyItems = CLApplication.instance.getNewestList().pushTickets;
            if (CLApplication.instance.getHistoryList().hasUnseenTickets()) {
                boolean changed = false;
                for (PushTicket ticket : this.historyItems) {
                    if (!ticket.isConfirmed()) {
                        ticket.setConfirmed(true);
                        changed = true;
                    }
                }
                if (changed) {
                    ((BaloonLayout)getView().findViewById(R.id.baloonLayout)).showBaloon();
                }
            }
        }
    }

    /**
     * Chooses one of three update calls using the same rules as loadHistory, and returns the
     * request id that the receiver later matches. When the shop is -1 and the status is -1, no
     * filter is passed. When only the shop is -1, the status is sent with null codes. Otherwise
     * both codes come from the entry; for example, shop 2 with status 3 sends entries.get(2)'s
     * head and store codes. A set shop with status -1 takes the third branch and sends -1 as the
     * status.
     */
    private int requestNextPage() {
        DataUpdater repository = CLApplication.instance.getRepository();
        if (selectedShopId == -1 && statusFilter == -1) {
            return repository.updateNextPage();
        } else if (selectedShopId == -1) {
            return repository.updateNextPage(statusFilter, null, null);
        } else {
            Account.Entry selectedEntry = CLApplication.instance.getUserData().entries.get(this.selectedShopId);
            String companyCode = selectedEntry.head.headCode;
            String shopCode = selectedEntry.store.storeCode;
            return repository.updateNextPage(statusFilter, companyCode, shopCode);
        }
    }

    /**
     * Shows the progress message, then syncs with a CodePair chosen the same way as
     * requestNextPage. Success and failure both call requestClose, so the same closing step runs
     * whatever the outcome.
     */
    private void loadHistory() {
        showProgress(R.string.common_getting_data_progress_message);
        // The application's page index, when it is not -1, overrides the shop selection. It is not
        // reset here, so it overrides again on every later load until a filter change sets it back
        // to -1.
        if (CLApplication.instance.getPageIndex() != -1) {
            this.selectedShopId = CLApplication.instance.getPageIndex();
        }
        int i = this.selectedShopId;
        if (i == -1 && this.statusFilter == -1) {
            new TaskRunner(new CodePair()).syncHistory(new TaskRunner.Callback() {
                @Override
                public void onSuccess() {
                    requestClose();
                }

                @Override
                public void onFailure() {
                    requestClose();
                }
            });
        } else if (i == -1) {
            new TaskRunner(new CodePair(this.statusFilter, (String)null, (String)null)).syncHistory(new TaskRunner.Callback() {
                @Override
                public void onSuccess() {
                    requestClose();
                }

                @Override
                public void onFailure() {
                    requestClose();
                }
            });
        } else {
            Account.Entry entry = CLApplication.instance.getUserData().entries.get(this.selectedShopId);
            CodePair codePair = new CodePair(this.statusFilter, entry.head.headCode, entry.store.storeCode);
            new TaskRunner(codePair).syncHistory(new TaskRunner.Callback() {
                @Override
                public void onSuccess() {
                    requestClose();
                }

                @Override
                public void onFailure() {
                    requestClose();
                }
            });
        }
    }

    /**
     * Opens the shop and status filter in a modal activity, preloaded with the current selection.
     * dialogOpen stays true until onResume clears it when this screen comes back. Cancelling
     * changes nothing.
     */
    @Override
    public void onRightItemsClick() {
        if (!this.dialogOpen) {
            this.dialogOpen = true;
            final StatusFilterFragment filter = new StatusFilterFragment();
            filter.selectStatus(this.selectedShopId, this.statusFilter);
            filter.setShowHeader(true);
            filter.setStatusListener(new StatusFilterFragment.StatusFilterListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSelected(int shopId, int status) {
                    // Acts only when the shop or the status actually changed. The page index is
                    // reset to -1 first so that a later loadHistory does not override the newly
                    // chosen shop. The title is updated before the data arrives, and runUpdate
                    // starts with 1 and the new filter.
                    if (selectedShopId != shopId || statusFilter != status) {
                        CLApplication.instance.setPageIndex(-1);
                        selectedShopId = shopId;
                        statusFilter = status;
                        // The filter runs in a separate modal activity, so the progress message is
                        // deferred until onResume brings this screen back.
                        pendingProgress = true;
                        String headCode = null;
                        String storeCode = null;
                        if (shopId != -1) {
                            Account.Entry filterChild = CLApplication.instance.getUserData().entries.get(shopId);
                            headCode = filterChild.head.headCode;
                            storeCode = filterChild.store.storeCode;
                        }
                        updateFilterTitle();
                        CLApplication.instance.getRepository().runUpdate(1, status, headCode, storeCode);
                    }
                }
            });
            ModalActivity.start(getActivity(), filter);
        }
    }

    @Override
    public BaseFragment getNextFragment(boolean isVisible) {
        // The view may already be gone when this runs, so the balloon is hidden only when
        // getView() is non-null. The title spinner is then swapped back to plain title text, and
        // null is returned.
        if (getView() != null) {
            getView().findViewById(R.id.baloonLayout).setVisibility(View.GONE);
        }
        setTitleSpinnerVisible(false);
        return null;
    }

    @Override
    public BaseFragment getPreviousFragment(boolean isVisible) {
        // Shown again (back from the detail screen, or the tab chosen): taps are taken again.
        dialogOpen = false;
        titleVisible = isVisible;
        setTitleSpinnerVisible(isVisible);
        // Uninitialized data leads to the read marks plus the conditional reload below.
        // Initialized data leads to a full reload and title update every time this screen is shown
        // again.
        if (!historyData.initialized) {
            applyReadMarks();
            // Reloads when an external page index points at a different shop, when a shop was just
            // registered (which also resets the status to 1), or when a reload was requested.
            if ((CLApplication.instance.getPageIndex() != -1
                    && CLApplication.instance.getPageIndex() != selectedShopId) || CLApplication.instance.isShopRegistered() || reloadPending) {
                // Clears the registered flag so that a shop registration causes only one reload,
                // and puts the status back to 1.
                if (CLApplication.instance.isShopRegistered()) {
                    CLApplication.instance.setShopRegistered(false);
                    statusFilter = 1;
                }
                reloadPending = false;
                goBack();
                goBack();
                goBack();
                loadHistory();
                updateFilterTitle();
            }
        } else {
            loadHistory();
            updateFilterTitle();
        }
        afterRefresh();
        return null;
    }

    @Override
    public void onPrimaryBroadcast(Intent intent) {
        dialogOpen = false;
        requestClose();
        loadingMore = false;
        scrollPending = false;
        this.historyData = CLApplication.instance.getHistoryList();
        adapter.notifyDataSetChanged();
        if (this.historyData.isLoaded()) {
            try {
                ((ListView)getView().findViewById(R.id.commonListView)).setSelection(0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSecondaryBroadcast(Intent intent) {
        this.historyData = CLApplication.instance.getHistoryList();
        adapter.notifyDataSetChanged();
        applyReadMarks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_common_list, container, false);


        ((TextView)view.findViewById(R.id.baloonTitleTextView)).setText(R.string.baloon_history_title);
        // Initial ticket source. applyReadMarks may swap it for the newest list's pushTickets
        // before any marking happens.
        this.historyItems = CLApplication.instance.getNewestList().typeOneTickets;
        this.historyData = CLApplication.instance.getHistoryList();
        adapter = new HistoryListAdapter(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.commonListView);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
                if (!dialogOpen) {
                    dialogOpen = true;
                    SectionedAdapter.ListRow section = adapter.getRow(pos);
                    final HistoryDetailFragment detail = new HistoryDetailFragment();
                    // Converts the row position into the detail index by subtracting sectionIndex
                    // + 1. For example, row 5 in section 1 gives 5 - 1 - 1 = 3.
                    detail.setCurrentIndex(pos - section.sectionIndex - 1);
                    detail.setSelectedIds(selectedShopId, statusFilter);
                    detail.setListener(new HistoryDetailFragment.OnDataLoadedListener() {
                        @Override
                        public void onDataLoaded(HistoryDetailFragment fragment, SlipRecord slip) {
                            requestClose();
                            boolean changed = false;
                            if (!slip.isReference) {
                                slip.isReference = true;
                                changed = true;
                            }
                            if (slip.active) {
                                changed = true;
                                slip.active = false;
                                PushTicket ticket = CLApplication.instance.getHistoryList().weakEntryCache.get(slip);
                                if (ticket != null) {
                                    ticket.setChecked(true);
                                }
                            }
                            if (changed) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    pushFragment(detail);
                }
            }
        });
        // The footer row is added as not selectable, so taps on it never reach the item click
        // handler.
        listView.addFooterView(this.getActivity().getLayoutInflater().inflate(R.layout.row_list_footer, null), null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleSection, int visibleSectionCount, int sectionCount) {
                if (visibleSectionCount > 0) {
                    SectionedAdapter.ListRow section = adapter.getRow((firstVisibleSection + visibleSectionCount) - 1);
                    if (section != null && section.sectionIndex == historyData.groupedSales.size()) {
                        if (loadingMore) {
                            loadingMore = false;
                            scrollPending = false;
                            // The redraw is posted to the main looper, so it runs after the
                            // current scroll callback returns rather than inside it.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            }, 1);
                        } else if (!scrollPending) {
                            scrollPending = true;
                            receivedId = requestNextPage();
                        }
                    }
                }
            }
        });

        // リスナを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseRequest.ACTION_DATA_RECEIVED);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without an "id" extra reads as -1. Only the id of the pending page
                // request sets loadingMore; the redraw is posted to the main looper after this
                // callback returns.
                int id = intent.getIntExtra("id", -1);
                if (receivedId == id) {
                    loadingMore = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 1);
                }
            }
        };
        // Registered here and unregistered in onDestroyView. The two must stay paired with the
        // view lifecycle.
        getActivity().registerReceiver(receiver, filter);


        // The spinner lives in the activity's title bar, not in this fragment's view, so it is
        // found through getActivity().
        CustomSpinner spinner = (CustomSpinner) getActivity().findViewById(R.id.titleBarSpinner);

        final FilterSpinnerAdapter spinnerAdapter = new FilterSpinnerAdapter();
        Account account = CLApplication.instance.getUserData();
        // Without long-term storage, the keep option is removed from both lists together so that
        // titles and ids stay aligned by position. For example, six entries become five, and
        // position 4 still maps to id 0.
        if (!account.longTermStorage) {
            spinnerAdapter.titleList.remove(getString(R.string.history_status_filter_keep));
            spinnerAdapter.idList.remove(Integer.valueOf(1001));
        }
        spinner.setAdapter(spinnerAdapter);
        // Restyles the spinner when its drop-down opens (transparent background) and when it
        // closes (title frame background). Any exception from the view lookups is only logged.
        spinner.setSpinnerEventListener(new CustomSpinner.SpinnerEventListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
                try {
                    spinner.findViewById(R.id.filterTextLinearLayout).setBackgroundResource(R.drawable.filter_select_frame);
                    spinner.setBackgroundColor(Color.argb(0, 0, 0, 0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                try {
                    spinner.findViewById(R.id.filterTextLinearLayout).setBackgroundResource(R.drawable.filter_select_frame);
                    spinner.setBackgroundResource(R.drawable.filter_select_title_frame);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Maps the chosen position to a status id. A changed id follows the same reload path
            // as the modal filter, keeping the current shop but showing progress immediately
            // because no other activity is in front. A position whose id equals the current filter
            // reloads nothing and only restyles the row frame.
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int pos, long id) {
                FilterSpinnerAdapter spinnerAdapter = (FilterSpinnerAdapter) parent.getAdapter();
                int status = spinnerAdapter.getIdAt(pos);
                if (statusFilter != status) {
                    CLApplication.instance.setPageIndex(-1);
                    selectedShopId = selectedShopId;
                    statusFilter = status;
                    showProgress(R.string.common_getting_data_progress_message);
                    String headCode = null;
                    String storeCode = null;
                    if (selectedShopId != -1) {
                        Account.Entry filterChild = CLApplication.instance.getUserData().entries.get(selectedShopId);
                        headCode = filterChild.head.headCode;
                        storeCode = filterChild.store.storeCode;
                    }
                    updateFilterTitle();
                    CLApplication.instance.getRepository().runUpdate(1, statusFilter, headCode, storeCode);
                } else {
                    try {
                        itemView.findViewById(R.id.filterTextLinearLayout).setBackgroundResource(R.drawable.filter_select_frame);
                        itemView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selects the spinner row for the current status. indexOfId falls back to position 0 (all)
        // when the id is not listed, for example 1001 after the keep option was removed.
        spinner.setSelection(spinnerAdapter.indexOfId(statusFilter));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getView().findViewById(R.id.baloonLayout).setVisibility(View.GONE);
        setTitleSpinnerVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogOpen = false;
        if (pendingProgress) {
            pendingProgress = false;
            showProgress(R.string.common_getting_data_progress_message);
        }
        applyReadMarks();
        if (reloadOnResume) {
            reloadOnResume = false;
            loadHistory();
        }
        try {
            // The spinner is shown only when the navigator's current fragment is this history
            // screen. Lookup failures are logged and leave visibility as it was.
            if ((this.getNavigator().getTabs()[this.getNavigator().getCurrentIndex()]).getFragment() instanceof HistoryFragment) {
                setTitleSpinnerVisible(true);
            } else {
                setTitleSpinnerVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeftItemsClick() {
        if (!this.dialogOpen) {
            loadHistory();
            (((BaloonLayout) getView().findViewById(R.id.baloonLayout))).hideBaloon();
        }
    }

    /**
     * Maps the same status ids the spinner offers to their labels. Any other value, including -1,
     * gives the all label; for example, 6 gives the cancel label and 1001 gives the keep label.
     */
    private String statusLabel(int id) {
        int rid = 0;
        switch (id) {
            case 0:
                rid = R.string.history_status_filter_none;
                break;
            case 1:
                rid = R.string.history_status_filter_take2;
                break;
            case 3:
                rid = R.string.history_status_filter_return;
                break;
            case 6:
                rid = R.string.history_status_filter_cancel;
                break;
            case 1001:
                rid = R.string.history_status_filter_keep;
                break;
            default:
                rid = R.string.history_status_filter_all2;
                break;
        }
        return getString(rid);
    }

    /**
     * Shows the status label as the title and clears the subtitle.
     */
    private void updateFilterTitle() {
        setTitle(statusLabel(statusFilter));
        setSubtitle(null);
    }

    /**
     * Swaps the title spinner and the plain title text so that exactly one of the two is visible.
     */
    private void setTitleSpinnerVisible(boolean visible) {
        getActivity().findViewById(R.id.titleBarSpinner).setVisibility(visible ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.titleBarTitleText).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isCenterClickable() {
        return true;
    }

    @Override
    public void onCenterClick() {
        if (shouldShowInterstitial()) {
            if (!this.dialogOpen) {

                this.dialogOpen = true;
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_title_filter_name);
                String title;
                if (hasSubtitle()) {
                    // With a subtitle the title is split over two text views, which are joined
                    // with a space for the dialog message.
                    TextView titleTextView1 = (TextView)getActivity().findViewById(R.id.titleBarTitleText1);
                    TextView titleTextView2 = (TextView)getActivity().findViewById(R.id.titleBarTitleText2);
                    title = titleTextView1.getText().toString() + " " + titleTextView2.getText().toString();
                } else {
                    TextView titleTextView = (TextView)getActivity().findViewById(R.id.titleBarTitleText);
                    title = titleTextView.getText().toString();
                }
                dialog.setMessage(title);
                dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogOpen = false;
                    }
                });
                dialog.showDialog();
            }
        }
    }

    /**
     * Presents historyData as one section per group in groupedSales, titled with the matching
     * entry in dates, plus a trailing footer section that exists only when hasData() is true. The
     * footer section's index always equals groupedSales.size(), which is how every method here
     * recognises it.
     */
    public class HistoryListAdapter extends SectionedAdapter {
        public HistoryListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getChildCount(int sectionIndex) {
            if (sectionIndex == historyData.groupedSales.size()) {
                return 1;
            }
            return historyData.groupedSales.get(sectionIndex).size();
        }

        @Override
        public int getSectionCount() {
            int i = historyData.groupedSales.size();
            if (historyData.hasData()) {
                return i + 1;
            } else {
                return i;
            }
        }

        @Override
        public String getSectionTitle(int index) {
            if (index == historyData.groupedSales.size()) {
                return null;
            } else {
                Date date = historyData.dates.get(index);
                return BaseModel.monthFormat.format(date);
            }
        }

        @Override
        @SuppressLint("InflateParams")
        public View getItemView(ListRow section, View convertView, ViewGroup parent) {
            ThemeColors theme = CLApplication.getColorConfig();
            if (section.sectionIndex == historyData.groupedSales.size()) {
                if (loadingMore) {
                    convertView = new View(HistoryFragment.this.getActivity());
                } else if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_downloading, null);
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.row_history_shop, null);
                }
                SlipRecord slip = historyData.groupedSales.get(section.sectionIndex).get(section.itemIndex);
                TextView finishDateTextView = (TextView)convertView.findViewById(R.id.finishDateTextView);
                finishDateTextView.setTextColor(theme.getColor19OrDefault());
                tintDrawable(finishDateTextView.getBackground(), theme.getColor0());
                // A null formatted date becomes an empty string, so the row format string still
                // gets a value.
                String finishDate = slip.formatDateTime(slip.finishDate) != null ? slip.formatDateTime(slip.finishDate) : "";
                finishDateTextView.setText(getString(R.string.history_list_row_finishdatetime_format, finishDate));
                TextView takeDatTextView = (TextView)convertView.findViewById(R.id.takeDateTextView);
                takeDatTextView.setTextColor(theme.getColor0());
                String date = slip.formatDateTime(slip.datetime) != null ? slip.formatDateTime(slip.datetime) : "";
                takeDatTextView.setText(getString(R.string.history_list_row_takedatetime_format, date));
                TextView companyNameTextView = (TextView)convertView.findViewById(R.id.companyNameTextView);
                companyNameTextView.setText(slip.headName);
                TextView shopNameTextView = (TextView)convertView.findViewById(R.id.shopNameTextView);
                shopNameTextView.setText(slip.storeName);
                ImageView statusImageView = (ImageView)convertView.findViewById(R.id.statusImageView);
                // Status 0 hides the icon with INVISIBLE, which keeps its space in the layout, and
                // drops its bitmap. Other statuses show the icon from getStatusIconId.
                if (slip.status == 0) {
                    statusImageView.setVisibility(View.INVISIBLE);
                    statusImageView.setImageBitmap(null);
                } else {
                    statusImageView.setVisibility(View.VISIBLE);
                    statusImageView.setImageResource(slip.getStatusIconId());
                }
                ConstraintLayout relativeLayout = (ConstraintLayout)convertView.findViewById(R.id.rowHistoryLayout);
                // Unread slips (isReference false) get the unread background tinted with the
                // theme's color 22; read slips get the plain background.
                if (slip.isReference) {
                    relativeLayout.setBackgroundResource(R.drawable.row_history_bg);
                } else {
                    relativeLayout.setBackgroundResource(R.drawable.row_history_bg_unread);
                    tintDrawable(relativeLayout.getBackground(), CLApplication.getColorConfig().getColor22());
                }
                View historyFrameView = convertView.findViewById(R.id.historyFrameView);
                ImageView disclosureImageView = (ImageView)convertView.findViewById(R.id.disclosureImageView);
                TextView historyNewTextView = (TextView)convertView.findViewById(R.id.historyNewTextView);
                historyNewTextView.setTextColor(theme.getColor0());
                disclosureImageView.setImageResource(R.drawable.cell_arow);
                // An active slip gets the tinted frame and the new label. Otherwise the frame is
                // made transparent and the label is removed.
                if (slip.active) {
                    historyFrameView.setBackgroundResource(R.drawable.row_history_frame);
                    tintDrawable(historyFrameView.getBackground(), theme.getColor0());
                    historyNewTextView.setVisibility(View.VISIBLE);
                } else {
                    historyFrameView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    historyNewTextView.setVisibility(View.GONE);
                }
                View doneView = convertView.findViewById(R.id.doneView);
                doneView.setBackgroundColor(theme.getColor2());
                // The done marker shows only for completed slips that are no longer active, so a
                // new slip never shows both the new label and the done marker.
                if (slip.isCompleted() && !slip.active) {
                    doneView.setVisibility(View.VISIBLE);
                } else {
                    doneView.setVisibility(View.GONE);
                }
                ImageView reserveImageView = (ImageView)convertView.findViewById(R.id.reserveImageView);
                int visibility = slip.reserveFlag ? View.VISIBLE : View.GONE;
                reserveImageView.setVisibility(visibility);
                ImageView paymentImageView = (ImageView)convertView.findViewById(R.id.paymentImageView);
                visibility = slip.paymentFlag ? View.VISIBLE : View.GONE;
                paymentImageView.setVisibility(visibility);
                ImageView deliveryImageView = (ImageView)convertView.findViewById(R.id.deliveryImageView);
                visibility = slip.deliveryFlag ? View.VISIBLE : View.GONE;
                deliveryImageView.setVisibility(visibility);
                ImageView lockerImageView = (ImageView)convertView.findViewById(R.id.lockerImageView);
                // Locker flag 1 shows the confirm icon and 2 shows the reserve icon; any other
                // value hides the icon.
                switch (slip.lockerFlag) {
                    case 1:
                        lockerImageView.setImageResource(R.drawable.ic_status_locker_confirm);
                        lockerImageView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        lockerImageView.setImageResource(R.drawable.ic_status_locker_reserve);
                        lockerImageView.setVisibility(View.VISIBLE);
                        break;

                    default:
                        lockerImageView.setVisibility(View.GONE);
                        break;
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemType(ListRow section) {
            if (section.sectionIndex == historyData.groupedSales.size()) {
                return loadingMore ? 1 : 2;
            }
            return 0;
        }

    }

    /**
     * Holds the status options as two parallel lists, titles and ids, in the same order. Both
     * lists are mutable copies of the arrays, so options can be removed in pairs while the arrays
     * stay intact. A spinner position is an index into both lists.
     */
    public class FilterSpinnerAdapter extends BaseAdapter {


        public String[] titles = new String[]{
                getString(R.string.history_status_filter_all2),
                getString(R.string.history_status_filter_take2),
                getString(R.string.history_status_filter_return),
                getString(R.string.history_status_filter_cancel),
                getString(R.string.history_status_filter_none),
                getString(R.string.history_status_filter_keep)
        };

        private final List<String> titleList = new ArrayList<String>(Arrays.asList(titles));

        public Integer[] ids = new Integer[]{
                Integer.valueOf(-1),
                Integer.valueOf(1),
                Integer.valueOf(3),
                Integer.valueOf(6),
                Integer.valueOf(0),
                Integer.valueOf(1001)
        };

        private final List<Integer> idList = new ArrayList<Integer>(Arrays.asList(ids));

        /**
         * Position last drawn by getView in the closed spinner. getDropDownView uses it to place
         * the check mark.
         */
        private int selectedPosition;

        private FilterSpinnerAdapter() {
        }

        public int getIdAt(int position) {
            // Position to status id. For example, with all six options, position 3 gives 6.
            return idList.get(position);
        }


        public int indexOfId(int i) {
            // Linear search. Comparing the Integer with the int unboxes it, so values are
            // compared, not references. Returns 0 (all) when the id is missing.
            for (int x = 0; x < this.idList.size(); x++) {
                if (this.idList.get(x) == i) {
                    return x;
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            return titleList.size();
        }

        @Override
        public Object getItem(int position) {
            return titleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_spinner_text, null);
            }
            selectedPosition = position;
            TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            titleTextView.setText(titleList.get(position));
            view.setBackgroundColor(Color.argb(0, 0, 0, 0));
            view.findViewById(R.id.filterTextLinearLayout).setBackgroundResource(R.drawable.filter_select_frame);
            if (parent.getParent() != null) {
                View parentView = (View)parent.getParent();
                parentView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
            return view;
        }

        @Override
        public View getDropDownView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_spinner_text, null);
            }
            TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
            titleTextView.setText(titleList.get(pos));
            if (parent instanceof ListView) {
                ListView listView = (ListView)parent;
                if (listView != null) {
                    listView.setDivider(null);
                }
            }
            if (parent.getParent() != null) {
                View parentView = (View)parent.getParent();
                parentView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }

            View checkImageView = view.findViewById(R.id.filterCheckImageView);
            int visibility = this.selectedPosition == pos ? View.VISIBLE : View.INVISIBLE;
            checkImageView.setVisibility(visibility);
            View iconImageView = view.findViewById(R.id.filterIconImageView);
            iconImageView.setVisibility(View.INVISIBLE);
            // The last row's divider area is transparent; every other row's divider area is white.
            if (pos == getCount() - 1) {
                ((LinearLayout)view.findViewById(R.id.divinerLayout)).setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else {
                ((LinearLayout)view.findViewById(R.id.divinerLayout)).setBackgroundColor(Color.argb(255, 255, 255, 255));
            }
            return view;
        }
    }
}
