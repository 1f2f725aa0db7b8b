/*
 * Shows one sales receipt from the history list in a swipeable pager, with one page per slip
 * header in the application's history list. onResume calls loadCurrentRecord, which requests the
 * receipt for the header at currentIndex. On success, buildRows splits the receipt into item
 * details and label-amount Row lists, then setupPager installs a fresh DetailPagerAdapter whose
 * page at currentIndex hosts a ListView fed by DetailAdapter from those lists. When a swipe
 * settles on another page, currentIndex is updated and the load repeats; reaching the
 * second-to-last page also asks the repository for more history. The receipt, the row lists,
 * currentIndex and pendingReturnType are shared by the adapters and click handlers, so buildRows
 * must finish before either adapter reads them.
 */
package app.history;

import android.support.v4.view.PagerAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.api.Account;
import app.api.BaseModel;
import app.api.ItemDetail;
import app.api.Membership;
import app.api.SaleList;
import app.api.SalesReceipt;
import app.api.SlipRecord;
import app.api.request.ApiEndpoints;
import app.api.request.BaseRequest;
import app.api.request.HistoryDetailRequest;
import app.api.session.DataUpdater;
import app.core.SessionManager;
import app.core.ThemeColors;
import app.dialog.BarcodeDialog;
import app.dialog.ConfirmDialog;
import app.ui.base.BaseFragment;
import app.ui.base.HeightAnimation;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.barcode.BarcodeView;
import jp.drabelio.android.cl_smart.base.BaloonLayout;
import jp.drabelio.android.cl_smart.base.CustomButton;
import jp.drabelio.android.cl_smart.base.CustomButtonConstraintLayout;
import jp.drabelio.android.cl_smart.base.CustomViewPager;

/**
 * Registered by setupPager as the pager's page-change listener; only the scroll-state callback
 * does any work.
 */
public class HistoryDetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Section order of the receipt list, top to bottom; each value indexes ROW_LAYOUTS and
     * ROW_VIEW_TYPES and is matched in getItemView and getChildCount.
     */
    private static final int SECTION_CLEANING = 0;
    private static final int SECTION_GOODS = 1;
    private static final int SECTION_NOTE = 2;
    private static final int SECTION_SUBTOTAL = 3;
    private static final int SECTION_SPACER = 4;
    private static final int SECTION_TOTAL = 5;
    private static final int SECTION_SEPARATOR = 6;
    private static final int SECTION_MEMO = 7;
    private static final int SECTION_BALANCE = 8;
    private static final int SECTION_FOOTER = 9;
    /**
     * Not a section itself but the section count that getSectionCount reports, so adding a section
     * means raising this value and extending both per-section arrays.
     */
    private static final int SECTION_LAST = 10;

    private static final int SEPARATOR_VIEW_TYPE = 6;

    /**
     * Layout per section, indexed by the section constants. The subtotal layout is reused by the
     * subtotal, payment (SECTION_TOTAL) and balance sections, the note layout by the note and memo
     * sections, and the footer gets the space layout.
     */
    private static final int[] ROW_LAYOUTS = new int[]{
            R.layout.row_history_details_cleaning,
            R.layout.row_history_details_goods,
            R.layout.row_history_details_note,
            R.layout.row_history_details_subtotal,
            R.layout.row_history_details_spacer,
            R.layout.row_history_details_subtotal,
            R.layout.row_history_details_separator,
            R.layout.row_history_details_note,
            R.layout.row_history_details_subtotal,
            R.layout.row_history_details_space,
    };

    /**
     * View type per section, indexed by section like ROW_LAYOUTS; sections sharing a layout share
     * a type so recycled views match, and the largest value plus one must stay within
     * getViewTypeCount (7).
     */
    private static final int[] ROW_VIEW_TYPES = new int[]{0, 1, 2, 3, 4, 3, 5, 2, 3, 6};

    /**
     * Replaced each time the current page is instantiated and bound to that page's ListView.
     */
    private DetailAdapter listAdapter;
    /**
     * Item details with itemTypeFlag 0 or 1 and status 1, 3 or 6, grouped in that status order by
     * buildRows.
     */
    private List<ItemDetail> itemRows;
    /**
     * Type 2 body rows followed by type 3 body rows, rendered by the goods section.
     */
    private List<Row> returnRows;
    /**
     * Rows from the counted subtotal down to the total, in the order buildRows adds them.
     */
    private List<Row> subtotalRows;
    /**
     * Cash ticket, account sum, cash and change rows.
     */
    private List<Row> paymentRows;
    /**
     * Receivable and on-account rest rows plus the optional invoice row.
     */
    private List<Row> receivableRows;
    private OnDataLoadedListener listener;
    /**
     * Static, so it outlives this fragment instance. createPointIntent sets it, the next
     * successful load clears it and refreshes user data, and openHistoryMenu clears it without
     * refreshing.
     */
    public static boolean refreshPending = false;
    private DetailPagerAdapter pagerAdapter;
    private BaloonLayout balloonLayout;
    /**
     * -1 means unset; setSelectedIds sets it and loadMoreHistory passes it to the repository.
     */
    private int selectedId;
    /**
     * Taken once in the constructor; the pager count, the arrow bounds and every header lookup
     * read this object.
     */
    private SaleList historyRecords;
    private SalesReceipt receipt;
    /**
     * Index into the user's account entries; -1 means none, and then loadMoreHistory sends no head
     * or store code.
     */
    private int selectedIndex;
    private LayoutInflater inflater;
    private ImageView prevArrow;
    private ImageView nextArrow;
    private Activity activity;
    private View rootView;
    private Animation fadeAnimation;
    /**
     * Index of the header whose receipt is loaded and whose page gets full content; set by callers
     * before display and by settled swipes.
     */
    private int currentIndex;
    /**
     * Header being loaded or drawn; instantiateItem also overwrites it with the header of
     * whichever page it builds.
     */
    private SlipRecord selectedItem;
    /**
     * Action handed to the history menu: -1 from the title-bar item, 1 from the return/reserve
     * button, 2 from the locker button.
     */
    private int pendingReturnType;
    private CustomViewPager pager;
    /**
     * Set by buildRows when any item has status 1; decides whether the current page shows the
     * receipt barcode.
     */
    private boolean barcodeShown;

    /**
     * Starts on the first page with no selection and no pending menu action; the history list
     * reference is captured here, before any view exists.
     */
    public HistoryDetailFragment() {
        currentIndex = 0;
        pendingReturnType = -1;
        titleRes = R.string.history_details_title;
        rightTextRes = R.string.histroy_details_menu;
        selectedIndex = -1;
        selectedId = -1;
        historyRecords =  CLApplication.instance.getHistoryList();
    }

    /**
     * Fresh lists on each call keep a reload from duplicating rows. getResources throws
     * IllegalStateException when the fragment is not attached, which is why the method declares it
     * and loadCurrentRecord catches it.
     */
    private void buildRows() throws IllegalStateException {
        itemRows = new ArrayList<ItemDetail>();
        returnRows = new ArrayList<Row>();
        subtotalRows = new ArrayList<Row>();
        paymentRows = new ArrayList<Row>();
        receivableRows = new ArrayList<Row>();

        List<ItemDetail> s1List = new ArrayList<ItemDetail>();
        List<ItemDetail> s3List = new ArrayList<ItemDetail>();
        List<ItemDetail> s6List = new ArrayList<ItemDetail>();
        barcodeShown = false;
        // One pass sorts item rows by status and turns type 2 rows into forced Row entries. Items
        // with a status other than 1, 3 or 6 still get a price string but no list entry.
        for (ItemDetail detail : this.receipt.saleBody) {
            if (detail.itemTypeFlag == 1 || detail.itemTypeFlag == 0) {
                switch (detail.status) {
                    case 1:
                        s1List.add(detail);
                        barcodeShown = true;
                        break;
                    case 3:
                        s3List.add(detail);
                        break;
                    case 6:
                        s6List.add(detail);
                        break;
                }
                // Fills a missing price string from originalPrice through the price format, so
                // every listed item has price text to show.
                if (detail.priceString == null || detail.priceString.length() == 0)
                    detail.priceString = this.getResources().getString(R.string.row_history_details_price_format, detail.originalPrice);
            } else if (detail.itemTypeFlag == 2) {
                // Returned goods have their name wrapped in the returned-goods format. Both
                // variants are forced, so a zero amount still appears.
                if (detail.returnGoodsFlag)
                    addRow(returnRows, true, this.getResources().getString(R.string.row_histroy_details_returned_goods_format, detail.multiCharName), detail.originalPrice, detail.priceString);
                else
                    addRow(returnRows, true, detail.multiCharName, detail.originalPrice, detail.priceString);

            }
        }

        // Concatenation puts status 1 items first, then 3, then 6, with each group keeping body
        // order; for example, statuses [3, 1, 6, 1] give [1, 1, 3, 6].
        itemRows.addAll(s1List);
        itemRows.addAll(s3List);
        itemRows.addAll(s6List);
        // A second pass, so type 3 rows come after every type 2 row. They are not forced, so a
        // type 3 row with amount 0 and no price string is dropped; body [type2 A, type3 B with 0
        // and no price, type2 C] gives A, C.
        for (ItemDetail detail : this.receipt.saleBody)
            if (detail.itemTypeFlag == 3)
                addRow(returnRows, false, detail.multiCharName, detail.originalPrice, detail.priceString);

        SalesReceipt.TotalInfo totalInfo = this.receipt.total;
        // The detail count goes into the subtotal label. This row and the total row are forced;
        // the rows between them appear only with a nonzero amount.
        String countStr = this.getResources().getString(R.string.row_histroy_details_subtotal_name_subtotal_format, totalInfo.detailCounts);
        addRow(subtotalRows, true, countStr, totalInfo.subtotalSum, null);
        addRowFromResource(subtotalRows, false, R.string.row_histroy_details_subtotal_name_discount, totalInfo.discSum, null);
        SalesReceipt.TaxInfo taxInfo = receipt.taxInfo;
        // With tax info, there is one row per tax entry, labeled inside-tax when taxDivision is 1
        // and outside-tax otherwise, with the rate and taxed sale sum in the sublabel. Without tax
        // info, the receipt-wide inside and outside tax sums are used instead.
        if (taxInfo != null) {
            int size = taxInfo.taxItems.size();
            for (int i = 0; i < size; i++) {
                SalesReceipt.TaxEntry entry = receipt.taxInfo.taxItems.get(i);
                String strResource = "";
                if (entry.taxDivision == 1) {
                    strResource = this.getResources().getString(R.string.row_histroy_details_subtotal_name_intax);
                } else {
                    strResource = this.getResources().getString(R.string.row_histroy_details_subtotal_name_extax);
                }
                String subLabel = this.getResources().getString(R.string.row_history_details_subtotal_name_taxinfo_format, entry.taxRate, entry.saleSum);
                addRowWithTax(subtotalRows, false, strResource, entry.taxSum, null, subLabel);
            }
        } else {
            addRowFromResource(subtotalRows, false, R.string.row_histroy_details_subtotal_name_intax, totalInfo.inTaxSum, null);
            addRowFromResource(subtotalRows, false, R.string.row_histroy_details_subtotal_name_extax, totalInfo.exTaxSum, null);
        }

        addRowFromResource(subtotalRows, false, R.string.row_histroy_details_subtotal_name_odds_discount, totalInfo.oddsDiscSum, null);
        addRowFromResource(subtotalRows, false, R.string.row_histroy_details_subtotal_name_on_account, totalInfo.onAccountSum1, null);
        addRowFromResource(subtotalRows, true, R.string.row_histroy_details_subtotal_name_total, totalInfo.totalSum, null);
        // Each of the five cash tickets appears only when its amount is nonzero, with the ticket
        // name used as the label as is.
        addRow(paymentRows, false, totalInfo.cashTicketName1, totalInfo.cashTicket1, null);
        addRow(paymentRows, false, totalInfo.cashTicketName2, totalInfo.cashTicket2, null);
        addRow(paymentRows, false, totalInfo.cashTicketName3, totalInfo.cashTicket3, null);
        addRow(paymentRows, false, totalInfo.cashTicketName4, totalInfo.cashTicket4, null);
        addRow(paymentRows, false, totalInfo.cashTicketName5, totalInfo.cashTicket5, null);
        // Account sums, if present, follow the tickets in list order, each skipped when zero.
        if (totalInfo.accountSums != null) {
            for (Iterator<SalesReceipt.AccountSum> it = totalInfo.accountSums.iterator(); it.hasNext(); ) {
                SalesReceipt.AccountSum sum = it.next();
                addRow(paymentRows, false, sum.sumName, sum.sumValue, null);
            }
        }
        addRowFromResource(paymentRows, false, R.string.row_histroy_details_subtotal_name_cash, totalInfo.cashSum, null);
        addRowFromResource(paymentRows, false, R.string.row_histroy_details_subtotal_name_change, totalInfo.change, null);

        SalesReceipt.ReceivableInfo receivableInfo = receipt.receivable;
        // Integer.MAX_VALUE in both rests means both rows are skipped; if either differs, both
        // rows are added, forced even at zero.
        if (receivableInfo.receivableRest != 0x7fffffff || receivableInfo.onAccountRest != 0x7fffffff) {
            addRowFromResource(receivableRows, true, R.string.row_histroy_details_subtotal_name_receivable_rest, receivableInfo.receivableRest, null);
            addRowFromResource(receivableRows, true, R.string.row_histroy_details_subtotal_name_on_account_rest, receivableInfo.onAccountRest, null);
        }
        // -999 marks the invoice row, which is drawn with a larger label
        if (this.receipt.invoice != null)
            addSummaryRow(receivableRows, true, receipt.invoice, -999);
    }

    /**
     * Shows the payment balloon when the receipt has payment info. Otherwise it hides a balloon
     * found on an earlier call, or does nothing if none was found yet. Requires the fragment's
     * view to exist.
     */
    private void updateBalloon() {
        SalesReceipt receipt = this.receipt;
        SalesReceipt.PaymentInfo info = receipt.payment;
        if (info != null) {
            balloonLayout = (BaloonLayout) getView().findViewById(R.id.baloonLayoutRight);
            TextView textView = (TextView) balloonLayout.findViewById(R.id.baloonMessageTextView);
            textView.setText(R.string.baloon_history_payment_message);
            balloonLayout.showBaloon();
        } else {
            BaloonLayout layout = balloonLayout;
            if (layout != null)
                layout.hideBaloon();
        }
    }

    /**
     * Returns a new rounded drawable per call, filled with color3 when the theme defines it and
     * color0 otherwise, so each shortcut button gets its own instance.
     */
    public GradientDrawable createButtonBackground() {
        ThemeColors colorConfig = CLApplication.getColorConfig();
        GradientDrawable drawable = new GradientDrawable();
        int overrideColor = colorConfig.getColor0();
        if (colorConfig.getColor3() != null)
            overrideColor = colorConfig.getColor3();
        drawable.setColor(overrideColor);
        drawable.setCornerRadius(getResources().getDimension(R.dimen.radius_10));
        return drawable;
    }

    /**
     * Adds a row when forced, when the amount is nonzero, or when extra text is given, and returns
     * null otherwise. The value text is extra when non-empty, else the amount through the price
     * format. Example: (false, 0, null) adds nothing; (false, 300, null) adds a row valued 300
     * formatted; (true, 0, null) adds 0 formatted.
     */
    private Row addRowWithTax(List<Row> list, boolean forceAdd, String label, int amount, String extra, String subLabel) throws IllegalStateException {
        Row row = null;
        if (forceAdd || (amount != 0 || !(extra == null || extra.isEmpty()))) {
            row = new Row();
            Row.setLabel(row, label);
            Row.setAmount(row, amount);
            String valueText = extra;
            if (valueText == null || valueText.isEmpty())
                valueText = getResources().getString(R.string.row_history_details_price_format, Row.getAmount(row));
            Row.setValueText(row, valueText);
            Row.setSubLabel(row, subLabel);
            list.add(row);
        }
        return row;
    }

    /**
     * Same rule as addRowWithTax, with no sublabel.
     */
    private Row addRow(List<Row> list, boolean forceAdd, String label, int amount, String extra) throws IllegalStateException {
        return addRowWithTax(list, forceAdd, label, amount, extra, null);
    }

    /**
     * Same as addRow, with the label read from a string resource.
     */
    private Row addRowFromResource(List<Row> list, boolean forceAdd, int resourceId, int amount, String extra) throws IllegalStateException {
        return addRow(list, forceAdd, getResources().getString(resourceId), amount, extra);
    }

    /**
     * Adds only when forced and sets no value text or sublabel, so bindSubtotalRow shows the label
     * alone and the amount serves only as a marker.
     */
    private Row addSummaryRow(List<Row> list, boolean forceAdd, String label, int amount) throws IllegalStateException {
        Row row = null;
        if (forceAdd) {
            row = new Row();
            Row.setLabel(row, label);
            Row.setAmount(row, amount);
            list.add(row);
        }
        return row;
    }

    /**
     * Holder for one label-amount line, accessed through static getter and setter pairs; each
     * setter returns the value it stored. The private constructor leaves creation to the add
     * methods above.
     */
    public static final class Row {
        public static String getLabel(Row row) {
            return row.label;
        }

        public static String setLabel(Row row, String str) {
            row.label = str;
            return str;
        }

        public static int getAmount(Row row) {
            return row.amount;
        }

        public static int setAmount(Row row, int i) {
            row.amount = i;
            return i;
        }

        public static String getValueText(Row row) {
            return row.valueText;
        }

        public static String setValueText(Row row, String str) {
            row.valueText = str;
            return str;
        }

        public static String getSubLabel(Row row) {
            return row.subLabel;
        }

        public static String setSubLabel(Row row, String str) {
            row.subLabel = str;
            return str;
        }

        private String label;
        private int amount;
        private String valueText;
        private String subLabel;

        private Row() {
        }
    }

    /**
     * The tag is the ItemDetail that bindItemRow stored on the image button; the modal receives it
     * together with the header at currentIndex.
     */
    private View.OnClickListener imageListener = new View.OnClickListener() {
        public void onClick(View view) {
            ItemDetail localItemDetail = (ItemDetail) view.getTag();
            ReceiptImageFragment localReceiptImageFragment = new ReceiptImageFragment();
            localReceiptImageFragment.setImageDetail(localItemDetail);
            localReceiptImageFragment.setDetail(historyRecords.saleHeaders.get(currentIndex));
            ModalActivity.start(getActivity(), localReceiptImageFragment);
        }
    };

    /**
     * Lists the item's additional function names in a dialog; bindItemRow attaches this listener
     * only when that list is non-empty.
     */
    private OnClickListener additionalFunctionListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ItemDetail detailItem = (ItemDetail) view.getTag();
            showItemsDialog(R.string.history_additional_function, detailItem.additionalNames);
        }
    };

    /**
     * Lists the item's discount names the same way, attached under the same non-empty condition.
     */
    private OnClickListener discountListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ItemDetail detailItem = (ItemDetail) view.getTag();
            showItemsDialog(R.string.history_discount, detailItem.discountNames);
        }
    };

    /**
     * Opens a barcode dialog showing the given receipt's barcode.
     */
    private void showMessageDialog(SalesReceipt receipt) {
        BarcodeDialog codeDialog = new BarcodeDialog(this);
        codeDialog.setBarcode(receipt.barcode);
        codeDialog.showDialog();
    }

    /**
     * Hides the previous arrow on the first page and the next arrow on the last, and a visible
     * arrow replays the fade animation each time. With 5 headers, index 0 shows only the next
     * arrow and index 4 only the previous one.
     */
    private void updateNavArrows() {
        if (currentIndex == 0)
            prevArrow.setVisibility(View.INVISIBLE);
        else {
            prevArrow.setVisibility(View.VISIBLE);
            prevArrow.startAnimation(fadeAnimation);
        }
        if (currentIndex == historyRecords.saleHeaders.size() - 1)
            nextArrow.setVisibility(View.INVISIBLE);
        else {
            nextArrow.setVisibility(View.VISIBLE);
            nextArrow.startAnimation(fadeAnimation);
        }
    }

    /**
     * Asks the repository for more history after the current total count, passing the selected
     * entry's head and store codes when selectedIndex is set. On success the pager is notified so
     * new headers become pages; failures are ignored. Returns whatever runUpdate returns.
     */
    private int loadMoreHistory() {
        DataUpdater updater = CLApplication.instance.getRepository();
        int totalCount = CLApplication.instance.getHistoryList().getTotalCount();
        String headCode = null;
        String storeCode = null;
        if ((selectedIndex != -1 || selectedId != -1) && selectedIndex != -1) {
            Account.Entry entry = CLApplication.instance.getUserData().entries.get(selectedIndex);
            headCode = entry.head.headCode;
            storeCode = entry.store.storeCode;
        }
        return updater.runUpdate(totalCount, selectedId, headCode, storeCode, new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int reason, String message) {
            }
        });
    }

    /**
     * Joins items with the comma resource. Items must hold at least one entry, because the first
     * is read unconditionally; [A, B, C] gives A, comma, B, comma, C.
     */
    private void showItemsDialog(int titleId, List<String> items) {
        String japanese_comma = this.getResources().getString(R.string.common_japanese_comma);
        StringBuffer buffer = new StringBuffer(items.get(0));
        int size = items.size();
        for (int i = 1; i < size; i++) {
            buffer.append(japanese_comma);
            buffer.append(items.get(i));
        }
        ConfirmDialog dialog = new ConfirmDialog(this, titleId);
        dialog.setMessage(buffer.toString());
        dialog.showDialog();
    }

    /**
     * Builds the receipt link without a point value, so the point parameter is left out entirely.
     */
    public static Intent createReceiptIntent(SalesReceipt receipt) {
        Intent intent = createPointIntent(receipt, null);
        return intent;
    }

    /**
     * Builds baseUrl?name=value&... from the payment parameters, then appends the fixed device
     * type and app version pair. A point parameter is replaced by pointParam, or dropped when
     * pointParam is null; params id=5 and point=300 with pointParam 100 give
     * baseUrl?id=5&point=100& followed by the fixed pair. Requires receipt.payment to be non-null.
     */
    public static Intent createPointIntent(SalesReceipt receipt, String pointParam) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(ApiEndpoints.baseUrl).append("?");
        int size = receipt.payment.params.size();

        for (int i = 0; i < size; i++) {
            String param = "";
            SalesReceipt.ParamEntry entry = receipt.payment.params.get(i);
            if (entry.name.equals("point")) {
                if (pointParam == null)
                    continue;
                param = entry.name + "=" + pointParam;
            } else {
                param = entry.name + "=" + entry.value;
            }
            buffer.append(param + "&");
        }
        buffer.append(String.format("%s=%s&%s=%s", "device_type", "02", "app_ver", "8.8.0"));
        Uri uri = Uri.parse(new String(buffer));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                uri);

        // Marks this screen for a user-data refresh on its next successful load and sets the
        // history list's reload flag before the link is opened.
        refreshPending = true;
        HistoryFragment.reloadOnResume = true;
        return intent;
    }

    /**
     * The listener receives the header after each successful detail request.
     */
    public void setListener(OnDataLoadedListener listener) {
        this.listener = listener;
    }

    public OnDataLoadedListener getListener() {
        return listener;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Must be set before the fragment resumes, since onResume loads the header at this index.
     */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    /**
     * Pass -1 for either value to leave it unset.
     */
    public void setSelectedIds(int selectedIndex, int selectedId) {
        this.selectedIndex = selectedIndex;
        this.selectedId = selectedId;
    }

    /**
     * Sets the title-bar items according to whether the loaded receipt offers reserve, payment or
     * locker actions. Requires a loaded receipt and returns no fragment.
     */
    @Override
    public BaseFragment getPreviousFragment(boolean isBackButton) {
        SalesReceipt receipt = this.receipt;
        setTitleBarItemsVisible(receipt.reserve.visibleFlag || receipt.payment != null || receipt.locker.visibleFlag);
        return null;
    }

    /**
     * Re-shows the title-bar items and returns no fragment.
     */
    @Override
    public BaseFragment getNextFragment(boolean isBackButton) {
        setTitleBarItemsVisible(true);
        return null;
    }

    /**
     * Re-shows the title-bar items so screens shown after this one find them visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        setTitleBarItemsVisible(true);
    }

    /**
     * The real and dummy right-item layouts are switched together, between VISIBLE and GONE.
     * Relies on the activity field, so it works only after onCreateView.
     */
    private void setTitleBarItemsVisible(boolean visible) {
        int visibilty = visible ? View.VISIBLE : View.GONE;
        activity.findViewById(R.id.titleBarRightItemsLayout).setVisibility(visibilty);
        activity.findViewById(R.id.titleBarRightItemsDummyLayout).setVisibility(visibilty);
    }

    /**
     * The title-bar item opens the menu with no preset action.
     */
    @Override
    public void onRightItemsClick() {
        pendingReturnType = -1;
        openHistoryMenu();
    }

    /**
     * Wraps the pair in parentheses: the open mark goes before the label and the close mark after
     * the value text, so label Tax and value 80 become (Tax and 80).
     */
    private void decorateRowLabel(Row row) {
        StringBuilder builder = new StringBuilder();
        builder.append(getResources().getString(R.string.common_parenthesis_open));
        builder.append(Row.getLabel(row));
        Row.setLabel(row, builder.toString());
        builder.delete(0, builder.length());
        builder.append(Row.getValueText(row));
        builder.append(getResources().getString(R.string.common_parenthesis_close));
        Row.setValueText(row, builder.toString());
    }

    /**
     * Hides the title-bar items until a receipt decides them, and keeps the inflater for the pager
     * adapter; the pager itself is wired later by setupPager, once data has arrived.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(inflater, viewGroup, bundle);
        activity = getActivity();
        setTitleBarItemsVisible(false);
        this.inflater = inflater;
        fadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_out);
        rootView = inflater.inflate(R.layout.fragment_common_pager, viewGroup, false);
        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Acts once a swipe starts settling on a different page: that header becomes current and is
     * loaded. Landing on the second-to-last page also requests more history; with 20 headers,
     * settling on index 18 triggers loadMoreHistory.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == CustomViewPager.SCROLL_STATE_SETTLING) {
            int item = pager.getCurrentItem();
            if (item != currentIndex) {
                currentIndex = item;
                loadCurrentRecord();
                if (currentIndex == pagerAdapter.getCount() - 2) {
                    loadMoreHistory();
                }
            }
        }
    }

    @Override
    public void onPageSelected(int state) {
    }

    /**
     * Titles the screen with the current slip number and installs a new adapter, so every page is
     * rebuilt from the freshly loaded receipt; setCurrentItem keeps the pager on currentIndex.
     */
    public void setupPager() {
        SlipRecord record = selectedItem;
        String noteMessage = getString(R.string.history_receipt_no_format, record.slipNo);
        setTitle(noteMessage);
        pager = (CustomViewPager) rootView.findViewById(R.id.detailViewPager);

        pagerAdapter = new DetailPagerAdapter(inflater);
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentIndex);
    }

    public void loadCurrentRecord() {
        // Loads only while the navigator reports state 1; otherwise the call is ignored.
        if (getNavigator().getState() != 1)
            return;
        // The header is read here and again on success, since a swipe may move currentIndex while
        // the request is running.
        selectedItem = historyRecords.saleHeaders.get(currentIndex);
        showProgress(R.string.common_getting_data_progress_message);
        Account uData = CLApplication.instance.getUserData();
        // The request carries the incorporate id that the user data maps from the header's head
        // code.
        String incorporateId = uData.findIncorporateId(selectedItem.headCode);
        HistoryDetailRequest request = new HistoryDetailRequest(incorporateId, selectedItem);
        request.execute(new BaseRequest.Listener() {
            public void onSuccess(BaseRequest request, BaseModel response) {
                selectedItem = historyRecords.saleHeaders.get(currentIndex);
                // The listener and requestClose run before the response is checked, so they also
                // run when the receipt is null.
                if (listener != null)
                    listener.onDataLoaded(HistoryDetailFragment.this, selectedItem);
                requestClose();
                receipt = (SalesReceipt) response;
                if (receipt == null) {
                    return;
                }
                // If getResources fails inside buildRows, a receipt that granted points still
                // triggers a user-data refresh, and the pager is not rebuilt.
                try {
                    buildRows();
                } catch (IllegalStateException e) {
                    if (receipt.getPoint > 0) {
                        SessionManager sManager = CLApplication.instance.getSettingsStore();
                        sManager.refreshUserData(null);
                    }
                    return;
                }
                // Title-bar items are shown and enabled only when the receipt offers reserve,
                // payment or locker actions.
                if (receipt.reserve.visibleFlag == false
                        && receipt.payment == null
                        && receipt.locker.visibleFlag == false) {
                    setTitleBarItemsVisible(false);
                    setRightItemsEnabled(false);
                } else {
                    setTitleBarItemsVisible(true);
                    setRightItemsEnabled(true);
                }
                // Consumes the flag set by createPointIntent, refreshing user data once after
                // returning from the external link.
                if (refreshPending) {
                    refreshPending = false;
                    CLApplication.instance.getSettingsStore().refreshUserData(null);
                }
                setupPager();
            }

            public void onError(BaseRequest request, int requestCode, String errorMessage) {
                requestClose();
            }
        });
    }

    /**
     * Reloads on every resume, so returning from the menu, the external link or a modal shows
     * fresh data.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadCurrentRecord();
    }

    /**
     * Clearing refreshPending here means a menu visit does not trigger the refresh. The menu gets
     * the current header, the loaded receipt and the preset action.
     */
    private void openHistoryMenu() {
        refreshPending = false;
        HistoryMenuFragment menu = new HistoryMenuFragment();
        menu.setDetail(historyRecords.saleHeaders.get(currentIndex));
        menu.setRecord(receipt);
        menu.setInitialAction(pendingReturnType);

        pushFragment(menu);
    }

    public void callCurrentPhone() {
        SlipRecord record = historyRecords.saleHeaders.get(currentIndex);
        showPhoneCallDialog(record);
    }

    /**
     * The dialog names the head and store from the header, but the dialed number comes from the
     * loaded receipt's storePhone. ACTION_CALL needs the CALL_PHONE permission, which both callers
     * check through requestCallPermission before getting here.
     */
    private void showPhoneCallDialog(final SlipRecord record) {
        ConfirmDialog dialog = new ConfirmDialog(this, null);
        dialog.setMessage(getString(R.string.history_phone_call_alert_format, record.headName, record.storeName));
        dialog.setPositiveTextRes(R.string.history_phone_call);
        dialog.setNegativeTextRes(R.string.history_phone_call_cancel);
        dialog.setPositiveListener(new ConfirmDialog.PositiveListener() {
            @Override
            public void onPositive(ConfirmDialog dialog) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                StringBuffer msg = new StringBuffer();
                msg.append("tel:").append(receipt.storePhone);
                callIntent.setData(Uri.parse(msg.toString()));
                startActivity(callIntent);
            }
        });
        dialog.showDialog();
    }

    /**
     * List adapter for the current page. It reads the fragment's row lists and receipt directly,
     * so it must not be queried before buildRows has run.
     */
    public class DetailAdapter extends SectionedAdapter {

        public DetailAdapter(Context context) {
            super(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getItemView(ListRow listRow, View convertView, ViewGroup parent) {
            View view = null;
            boolean isSecondaryCompanyCode = Membership.isSecondaryHeadCode(CLApplication.instance.getFcCompanyCode());

            if (convertView != null) {
                view = convertView;
                view.toString();
            } else {
                LayoutInflater inflater = ((LayoutInflater) HistoryDetailFragment.this.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE));
                view = inflater.inflate(HistoryDetailFragment.ROW_LAYOUTS[listRow.sectionIndex], null);
            }

            switch (listRow.sectionIndex) {
                case HistoryDetailFragment.SECTION_CLEANING: {
                    bindItemRow(view, listRow);
                    break;
                }
                // Goods rows share the subtotal binding, reading returnRows by the row's index.
                case HistoryDetailFragment.SECTION_GOODS:
                    bindSubtotalRow(view, returnRows, listRow.itemIndex);
                    break;
                // Joins the total message and the tax message with a newline, skipping either when
                // empty: a total message alone gives that text, and both give total, newline, tax.
                case HistoryDetailFragment.SECTION_NOTE: {
                    String noteText = "";
                    if (receipt.total.message != null && !receipt.total.message.isEmpty())
                        noteText = receipt.total.message;
                    if (receipt.taxInfo != null && receipt.taxInfo.message != null && !receipt.taxInfo.message.isEmpty()) {
                        if (!noteText.isEmpty())
                            noteText += "\n";
                        noteText += receipt.taxInfo.message;
                    }
                    bindTextRow(view, noteText);
                    break;
                }
                // The memo shows the receivable message, which getChildCount only allows when
                // receivable rows exist.
                case HistoryDetailFragment.SECTION_MEMO:
                    bindTextRow(view, receipt.receivable.message);
                    break;
                case HistoryDetailFragment.SECTION_SUBTOTAL:
                    bindSubtotalRow(view, subtotalRows, listRow.itemIndex);
                    break;
                case HistoryDetailFragment.SECTION_BALANCE:
                    bindSubtotalRow(view, receivableRows, listRow.itemIndex);
                    break;
                case HistoryDetailFragment.SECTION_TOTAL:
                    bindSubtotalRow(view, paymentRows, listRow.itemIndex);
                    break;
                // Spacer and separator rows carry no data, only their layout.
                case HistoryDetailFragment.SECTION_SPACER:
                case HistoryDetailFragment.SECTION_SEPARATOR:
                    break;
                // The footer is configured only when freshly inflated; a reused footer view keeps
                // the setup from its first bind.
                case HistoryDetailFragment.SECTION_FOOTER:

                    if (convertView == null) {
                        if (receipt.isStorePhoneEmpty()) {
                            CustomButtonConstraintLayout layout = (CustomButtonConstraintLayout) view.findViewById(R.id.spaceButtonLayout);
                            layout.setVisibility(View.GONE);
                        } else {
                            CustomButtonConstraintLayout layout = (CustomButtonConstraintLayout) view.findViewById(R.id.spaceButtonLayout);
                            layout.setVisibility(View.VISIBLE);
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SessionManager manager = CLApplication.instance.getSettingsStore();
                                    // 150 is the permission request code; the call dialog opens
                                    // only when the check returns true.
                                    if (manager.requestCallPermission(HistoryDetailFragment.this, getActivity(), 150)) {
                                        callCurrentPhone();
                                    }
                                }
                            });

                            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));

                            ThemeColors color = CLApplication.getColorConfig();
                            // Secondary head codes get the black fallback for pressed text, icon
                            // and label; all others use color0.
                            Integer textColor = isSecondaryCompanyCode ? color.getBlackFallback() : color.getColor0();
                            layout.setPressedTextColor(textColor);

                            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                            Integer iconColor = CLApplication.getColorConfig().getColor0();
                            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                            TextView spaceLabel = (TextView) view.findViewById(R.id.spaceLabelTextView);
                            Integer labelTextColor = CLApplication.getColorConfig().getColor0();
                            spaceLabel.setTextColor(labelTextColor);
                            spaceLabel.setText("お問い合わせ");

                            if (isSecondaryCompanyCode) {
                                Integer iconSubColor = CLApplication.getColorConfig().getBlackFallback();
                                imageView.setColorFilter(iconSubColor, android.graphics.PorterDuff.Mode.SRC_IN);

                                Integer subTextColor = CLApplication.getColorConfig().getBlackFallback();
                                spaceLabel.setTextColor(subTextColor);
                            }
                        }
                    }
                    break;
            }

            return view;
        }

        /**
         * Binds one item from itemRows at the row's index, setting every view it touches because
         * rows are recycled.
         */
        private void bindItemRow(View rowView, ListRow listRow) {
            ItemDetail detail = itemRows.get(listRow.itemIndex);
            TextView tagTextView = (TextView) rowView.findViewById(R.id.tagTextView);
            tagTextView.setText(detail.tagNo);
            tagTextView.setVisibility(View.VISIBLE);
            TextView nameText = (TextView) rowView.findViewById(R.id.itemNameTextView);
            StringBuffer buffer = new StringBuffer(detail.multiCharName);
            boolean isSecondaryCompanyCode = Membership.isSecondaryHeadCode(CLApplication.instance.getFcCompanyCode());
            // Additional names follow the item name inside parentheses, joined by the comma
            // resource: a name with [A, B] gives name, open mark, A, comma, B, close mark.
            if (detail.additionalNames.size() > 0) {
                String separator = HistoryDetailFragment.this.getResources().getString(R.string.common_japanese_comma);
                buffer.append(HistoryDetailFragment.this.getResources().getString(R.string.common_parenthesis_open));
                int size = detail.additionalNames.size();
                for (int i = 0; i < size; i++) {
                    buffer.append(detail.additionalNames.get(i));
                    if (i < size - 1)
                        buffer.append(separator);
                }
                buffer.append(HistoryDetailFragment.this.getResources().getString(R.string.common_parenthesis_close));
            }
            nameText.setText(buffer.toString());
            TextView priceText = (TextView) rowView.findViewById(R.id.priceTextView);
            priceText.setText(detail.priceString);
            ImageView statusImage = (ImageView) rowView.findViewById(R.id.statusImageView);
            statusImage.setImageResource(detail.getStatusIconId());
            ImageView reserveImage = (ImageView) rowView.findViewById(R.id.reserveImageView);
            Integer imageRes = null;
            // Only one status icon shows, chosen in the order reserve, delivery, locker 1, locker
            // 2; with none of these the view is GONE.
            if (detail.reserveFlag)
                imageRes = Integer.valueOf(R.drawable.ic_status_reserve);
            else if (detail.deliveryFlag)
                imageRes = Integer.valueOf(R.drawable.ic_status_requested);
            else if (detail.lockerFlag == 1)
                imageRes = Integer.valueOf(R.drawable.ic_status_locker_confirm);
            else if (detail.lockerFlag == 2)
                imageRes = Integer.valueOf(R.drawable.ic_status_locker_reserve);
            if (imageRes != null) {
                reserveImage.setImageResource(imageRes.intValue());
                reserveImage.setVisibility(View.VISIBLE);
            } else
                reserveImage.setVisibility(View.GONE);
            ImageView outOrderImage = (ImageView) rowView.findViewById(R.id.outOrderImageView);
            outOrderImage.setVisibility(View.INVISIBLE);
            int status = detail.status;
            TextView dateText = (TextView) rowView.findViewById(R.id.dateTimeTextView);
            dateText.setVisibility(View.VISIBLE);
            ThemeColors themeColors = CLApplication.getColorConfig();
            Integer textColor = isSecondaryCompanyCode ? themeColors.getBlackFallback() : themeColors.getColor0();
            dateText.setTextColor(textColor);
            // Raw visibility values: 0 is VISIBLE, 4 INVISIBLE, 8 GONE. By default only title 1 is
            // visible and the separator is invisible.
            int separatorVisibility = 4;
            int title6Visibility = 8;
            int title3Visibility = 8;
            int title1Visibility = 0;
            // For status 1, out-of-order items show the out-order image instead of a date;
            // otherwise the date and its title depend on the locker status. Status 3 shows the
            // return date, status 6 the cancel date, and any other status shows no title.
            if (status == 1) {
                if (detail.outOrderFlag) {
                    title1Visibility = 8;
                    dateText.setVisibility(View.INVISIBLE);
                    outOrderImage.setVisibility(View.VISIBLE);
                } else {
                    int lockerStatus = detail.lockerFlag;
                    int titleRes = R.string.row_history_date_time_title_1;
                    String dateString = detail.saleDateTime;
                    if (lockerStatus == 1) {
                        titleRes = R.string.locker_date_time_title_1;
                        dateString = detail.normalizedLockerDate;
                    } else if (lockerStatus == 2) {
                        titleRes = R.string.locker_date_time_title_2;
                        dateString = detail.normalizedLockerDate;
                    }
                    textColor = isSecondaryCompanyCode ? themeColors.getBlackFallback() : themeColors.getColor0();
                    dateText.setTextColor(textColor);
                    dateText.setText(dateString);
                    TextView titleText = (TextView) rowView.findViewById(R.id.dateTimeTitle1TextView);
                    titleText.setText(titleRes);
                    title1Visibility = 0;
                    separatorVisibility = 0;
                }
            } else {
                if (status == 3) {
                    dateText.setText(detail.returnDate);
                    separatorVisibility = 0;
                    title3Visibility = 0;
                    title1Visibility = 8;
                } else if (status == 6) {
                    dateText.setText(detail.cancelDate);
                    separatorVisibility = 0;
                    title3Visibility = 8;
                    title1Visibility = 8;
                    title6Visibility = 0;
                } else {
                    title3Visibility = 8;
                    title1Visibility = 8;
                }
            }

            TextView separatorText = (TextView) rowView.findViewById(R.id.dateTimeSeparatorTextView);
            textColor = isSecondaryCompanyCode ? CLApplication.getColorConfig().getBlackFallback() : CLApplication.getColorConfig().getColor0();
            separatorText.setTextColor(textColor);
            separatorText.setVisibility(separatorVisibility);
            TextView titleText = (TextView) rowView.findViewById(R.id.dateTimeTitle6TextView);
            textColor = CLApplication.getColorConfig().getColor0();
            titleText.setTextColor(textColor);
            titleText.setVisibility(title6Visibility);
            titleText = (TextView) rowView.findViewById(R.id.dateTimeTitle3TextView);
            textColor = CLApplication.getColorConfig().getColor0();
            titleText.setTextColor(textColor);
            titleText.setVisibility(title3Visibility);
            titleText = (TextView) rowView.findViewById(R.id.dateTimeTitle1TextView);
            textColor = isSecondaryCompanyCode ? CLApplication.getColorConfig().getBlackFallback() : CLApplication.getColorConfig().getColor0();
            titleText.setTextColor(textColor);
            titleText.setVisibility(title1Visibility);
            // The date line is visible only when a title or the separator is; an out-of-order item
            // leaves all of them hidden, so the line becomes INVISIBLE.
            int dateVisibility = 4;
            if (title1Visibility == 0 || title3Visibility == 0 || title6Visibility == 0 || separatorVisibility == 0)
                dateVisibility = 0;
            rowView.findViewById(R.id.rowHistoryDetailsCleaningDateLinearLayout).setVisibility(dateVisibility);

            Context context = activity.getApplicationContext();
            CustomButton additionalButton = (CustomButton) rowView.findViewById(R.id.additionalFunctionButton);
            // Each button's colors and background are reset before binding, since a recycled row
            // may carry another item's state.
            additionalButton.resetColors();
            additionalButton.setBackgroundResource(R.drawable.cell_btn);
            Integer color5 = CLApplication.getColorConfig().getColor5();
            additionalButton.setNormalTextColor(color5);

            if (detail.additionalNames.size() > 0) {
                additionalButton.setVisibility(View.VISIBLE);
                additionalButton.setTag(detail);
                additionalButton.setOnClickListener(additionalFunctionListener);
            } else {
                additionalButton.setVisibility(View.GONE);
            }

            CustomButton discountButton = (CustomButton) rowView.findViewById(R.id.discountButton);
            discountButton.resetColors();
            discountButton.setBackgroundResource(R.drawable.cell_btn);
            Integer color52 = CLApplication.getColorConfig().getColor5();
            discountButton.setNormalTextColor(color52);

            if (detail.discountNames.size() > 0) {
                discountButton.setVisibility(View.VISIBLE);
                discountButton.setTag(detail);
                discountButton.setOnClickListener(discountListener);
            } else {
                discountButton.setVisibility(View.GONE);
            }

            CustomButton imageButton = (CustomButton) rowView.findViewById(R.id.imageButton);
            imageButton.resetColors();
            imageButton.setBackgroundResource(R.drawable.cell_btn);
            Integer color53 = CLApplication.getColorConfig().getColor5();
            imageButton.setNormalTextColor(color53);

            if (detail.dialogInfo != null) {
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setTag(detail);
                if (detail.dialogInfo.infoButtonName != null && !detail.dialogInfo.infoButtonName.isEmpty())
                    imageButton.setText(detail.dialogInfo.infoButtonName);
                // A positive button type selects a drawable named cell_btn_ followed by the type,
                // so type 2 looks up cell_btn_2. getIdentifier returns 0 when there is no such
                // drawable, and the default background set above stays.
                if (detail.dialogInfo.infoButtonType > 0) {
                    Resources res = HistoryDetailFragment.this.getResources();
                    String drawableName = String.format("cell_btn_%d", detail.dialogInfo.infoButtonType);
                    int resourceId = res.getIdentifier(drawableName, "drawable", rowView.getContext().getPackageName());
                    if (resourceId != 0)
                        imageButton.setBackgroundResource(resourceId);
                }
                imageButton.setOnClickListener(imageListener);
            } else
                imageButton.setVisibility(View.GONE);

        }

        /**
         * Binds a Row: the -999 marker row gets 15sp and all others 14sp, and both label and value
         * are drawn in black.
         */
        private void bindSubtotalRow(View rowView, List<Row> rowList, int itemIndex) {
            Row subtotalRow = rowList.get(itemIndex);
            TextView nameText = (TextView) rowView.findViewById(R.id.itemNameTextView);
            nameText.setText(Row.getLabel(subtotalRow));
            if (Row.getAmount(subtotalRow) == -999)
                nameText.setTextSize(15.0f);
            else
                nameText.setTextSize(14.0f);
            nameText.setTextColor(Color.BLACK);
            TextView priceText = (TextView) rowView.findViewById(R.id.priceTextView);
            priceText.setText(Row.getValueText(subtotalRow));
            priceText.setTextColor(Color.BLACK);
            // Rows are recycled, so a row without a sublabel hides the one a previous bind showed.
            TextView subText = (TextView) rowView.findViewById(R.id.itemNameSubTextView);
            if (Row.getSubLabel(subtotalRow) != null) {
                subText.setText(Row.getSubLabel(subtotalRow));
                subText.setVisibility(View.VISIBLE);
            } else {
                subText.setVisibility(View.GONE);
            }
        }

        private void bindTextRow(View rowView, String text) {
            ((TextView) rowView.findViewById(R.id.itemNameTextView)).setText(text);
        }

        private void setRowTextColor(View rowView, int color) {
            TextView itemText = (TextView) rowView.findViewById(R.id.itemNameTextView);
            itemText.setTextColor(color);
            TextView priceText = (TextView) rowView.findViewById(R.id.priceTextView);
            priceText.setTextColor(color);
        }

        /**
         * Paints both label and price in color0.
         */
        private void applyThemeColor(View rowView) {
            Integer color0 = CLApplication.getColorConfig().getColor0();
            setRowTextColor(rowView, color0);
        }

        /**
         * No row is selectable; the buttons inside rows handle their own clicks.
         */
        @Override
        public boolean isItemEnabled(ListRow row) {
            return false;
        }

        /**
         * Data sections report their list size, and the other sections return 1 or 0 to show or
         * hide a single row. With three subtotal rows and no payment rows, the spacer returns 0,
         * so no spacer follows the subtotals.
         */
        @Override
        public int getChildCount(int sectionIndex) {
            boolean showSeparator = false;
            if (sectionIndex == SECTION_CLEANING) {
                return itemRows.size();
            } else if (sectionIndex == SECTION_GOODS) {
                return returnRows.size();
            } else if (sectionIndex == SECTION_NOTE) {
                // The note row appears for a total message only when subtotal or payment rows
                // exist, and for a tax message on its own.
                if (receipt.total.message != null && !receipt.total.message.isEmpty() && (subtotalRows.size() + paymentRows.size()) > 0)
                    showSeparator = true;
                if (receipt.taxInfo != null && receipt.taxInfo.message != null && !receipt.taxInfo.message.isEmpty())
                    showSeparator = true;
            } else if (sectionIndex == SECTION_SUBTOTAL) {
                return subtotalRows.size();
            } else if (sectionIndex == SECTION_SPACER) {
                if (subtotalRows.size() > 0 && paymentRows.size() > 0)
                    showSeparator = true;
            } else if (sectionIndex == SECTION_TOTAL) {
                return paymentRows.size();
            } else if (sectionIndex == SECTION_SEPARATOR) {
                if (receivableRows.size() > 0 && (subtotalRows.size() + paymentRows.size()) > 0)
                    showSeparator = true;
            } else if (sectionIndex == SECTION_MEMO) {
                if (receipt.receivable.message != null && !receipt.receivable.message.isEmpty() && receivableRows.size() > 0)
                    showSeparator = true;
            } else {
                if (sectionIndex == SECTION_BALANCE) {
                    return receivableRows.size();
                } else if (sectionIndex == SECTION_FOOTER) {
                    // The footer row exists whenever storePhone is non-null; getItemView
                    // separately hides the call button when isStorePhoneEmpty.
                    if (receipt.storePhone != null)
                        showSeparator = true;
                }
            }
            return showSeparator ? 1 : 0;
        }

        @Override
        public int getItemType(ListRow row) {
            // Shares view types between sections with the same layout, so recycled views fit.
            return HistoryDetailFragment.ROW_VIEW_TYPES[row.sectionIndex];
        }

        /**
         * An empty sale body yields no sections at all, so the list is blank.
         */
        @Override
        public int getSectionCount() {
            int sections = HistoryDetailFragment.SECTION_LAST;
            if (receipt.saleBody.size() == 0) {
                sections = 0;
            }
            return sections;
        }

        @Override
        public String getSectionTitle(int sectionIndex) {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 7;
        }
    }

    /**
     * Builds one page per history header. Only the page at currentIndex is filled from the loaded
     * receipt; the others show the date and the shortcut tab until they become current and are
     * reloaded.
     */
    public class DetailPagerAdapter extends PagerAdapter {

        /**
         * Milliseconds for each shortcut animation.
         */
        private final int animDuration = 400;
        private LayoutInflater inflater;
        /**
         * Shared by all pages and overwritten by each page's first layout pass: the shortcut
         * area's height minus a truncated quarter of it, so 200 px gives 200 minus 50, which is
         * 150.
         */
        public int shortcutHeight;

        public DetailPagerAdapter(LayoutInflater i) {
            shortcutHeight = 0;
            inflater = i;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * The page count follows the header list, so it grows once more history has arrived.
         */
        @Override
        public int getCount() {
            return historyRecords.saleHeaders.size();
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which is how
         * new data from loadMoreHistory and setupPager reaches pages that already exist.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = inflater.inflate(R.layout.fragment_history_details, container, false);
            View page = pageView.findViewById(R.id.contentsLayout);
            if (page != null) {
                Integer color2 = CLApplication.getColorConfig().getColor2();
                if (color2 != null)
                    page.setBackgroundColor(color2);
            }

            // Overwrites the shared selectedItem with this page's header, including when neighbor
            // pages are built.
            selectedItem = historyRecords.saleHeaders.get(position);
            TextView title = (TextView) pageView.findViewById(R.id.titleTextView);
            title.setText(selectedItem.formatDateTimeWithWeekday(selectedItem.datetime));
            TextView subTitle = (TextView) pageView.findViewById(R.id.subTitleTextView);
            subTitle.setVisibility(View.GONE);

            // Status icons, spacers and subtitle start hidden; only the current page turns them on
            // from the receipt.
            pageView.findViewById(R.id.statusReceivableImageView).setVisibility(View.GONE);
            pageView.findViewById(R.id.statusOutOrderImageView).setVisibility(View.GONE);
            pageView.findViewById(R.id.statusOnAccountImageView).setVisibility(View.GONE);
            pageView.findViewById(R.id.statusPaymentImageView).setVisibility(View.GONE);
            pageView.findViewById(R.id.dummySpace1).setVisibility(View.GONE);
            pageView.findViewById(R.id.dummySpace2).setVisibility(View.GONE);
            final CustomButton phoneButton = ((CustomButton) pageView.findViewById(R.id.phoneButton));
            phoneButton.resetColors();

            // Receipt-driven content and the button handlers are installed only here, because
            // receipt belongs to the header at currentIndex.
            if (position == currentIndex) {
                int buttonColor = CLApplication.getColorConfig().getColor4();
                CustomButton returnReserveButton = (CustomButton) pageView.findViewById(R.id.returnReserveButton);
                returnReserveButton.setButtonTextColor(buttonColor);
                returnReserveButton.setBgDrawable(createButtonBackground());
                returnReserveButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingReturnType = 1;
                        openHistoryMenu();
                    }
                });

                CustomButton lockerButton = (CustomButton) pageView.findViewById(R.id.lockerButton);
                lockerButton.setButtonTextColor(buttonColor);
                lockerButton.setBgDrawable(createButtonBackground());
                lockerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingReturnType = 2;
                        openHistoryMenu();
                    }
                });

                CustomButton paymentButton = (CustomButton) pageView.findViewById(R.id.paymentButton);
                paymentButton.setButtonTextColor(buttonColor);
                paymentButton.setBgDrawable(createButtonBackground());

                paymentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With point payment, scans the params for point and id. A point above
                        // zero opens the point-use screen with both values; otherwise the receipt
                        // link goes to an ACTION_VIEW intent. Integer.valueOf throws
                        // NumberFormatException for non-numeric values.
                        boolean pointAvailable = false;
                        int pointValue = 0;
                        int custValue = 0;

                        if (receipt.payment.pointPaymentFlag) {
                            int size = receipt.payment.params.size();
                            for (int i = 0; i < size; i++) {
                                SalesReceipt.ParamEntry entry = receipt.payment.params.get(i);
                                if (entry.name.equals("point")) {
                                    pointValue = Integer.valueOf(entry.value);
                                    if (pointValue > 0)
                                        pointAvailable = true;
                                } else if (entry.name.equals("id"))
                                    custValue = Integer.valueOf(entry.value);
                            }
                        } else
                            pointAvailable = false;
                        if (pointAvailable) {
                            PointUseFragment pointUse = new PointUseFragment();
                            pointUse.setRecord(receipt);
                            pointUse.setTotals(pointValue, custValue);
                            pushFragment(pointUse);
                        } else {
                            Intent intent = HistoryDetailFragment.createReceiptIntent(receipt);
                            startActivity(intent);
                        }
                    }
                });

                phoneButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SessionManager manager = CLApplication.instance.getSettingsStore();
                        if (manager.requestCallPermission(HistoryDetailFragment.this, getActivity(), 150))
                            callCurrentPhone();
                    }
                });
                // Each current-page build gets its own list adapter, stored in listAdapter.
                listAdapter = new DetailAdapter(activity);
                final ListView listView = (ListView) pageView.findViewById(R.id.listView);
                listView.setAdapter(listAdapter);
                // The subtitle was hidden above and becomes visible only for acquired points above
                // zero, although its text is set either way.
                TextView pointText = (TextView) pageView.findViewById(R.id.subTitleTextView);
                if (receipt.acquiredPoint > 0)
                    pointText.setVisibility(View.VISIBLE);
                pointText.setText(getResources().getString(R.string.common_acquired_point_format, Integer.valueOf(receipt.acquiredPoint)));

                // The phone button is disabled and shows the disabled icon when the receipt has no
                // store phone.
                int imageRes = R.drawable.ic_btn_phone_disabled;
                if (receipt.isStorePhoneEmpty()) {
                    phoneButton.setEnabled(false);
                } else {
                    phoneButton.setEnabled(true);
                    imageRes = R.drawable.ic_btn_phone;
                }
                phoneButton.setBackgroundResource(imageRes);
                pageView.findViewById(R.id.statusReceivableImageView).setVisibility(receipt.receivableIconFlag ? View.VISIBLE : View.GONE);
                pageView.findViewById(R.id.statusOutOrderImageView).setVisibility(receipt.outOrderIconFlag ? View.VISIBLE : View.GONE);
                pageView.findViewById(R.id.statusOnAccountImageView).setVisibility(receipt.onAccountIconFlag ? View.VISIBLE : View.GONE);
                pageView.findViewById(R.id.statusPaymentImageView).setVisibility(receipt.paymentIconFlag ? View.VISIBLE : View.GONE);
                BarcodeView barcodeView = (BarcodeView) pageView.findViewById(R.id.barcodeView);
                // The barcode appears only when buildRows found a status 1 item.
                if (barcodeShown) {
                    barcodeView.setITFBarcodeString(receipt.barcode);
                    barcodeView.setVisibility(View.VISIBLE);
                } else
                    barcodeView.setVisibility(View.GONE);
                // Counts the visible shortcut buttons. Exactly one makes both spacers INVISIBLE,
                // so they still take room; any other count removes them. With only the locker
                // button visible, the count is 1.
                int dummySpaceCount = 0;
                SalesReceipt.LockerInfo locker = receipt.locker;

                lockerButton.setVisibility(locker.visibleFlag ? View.VISIBLE : View.GONE);

                SalesReceipt.PaymentInfo payment = receipt.payment;

                paymentButton.setVisibility(payment != null ? View.VISIBLE : View.GONE);
                SalesReceipt.ReserveInfo reserve = receipt.reserve;

                returnReserveButton.setVisibility(reserve.visibleFlag ? View.VISIBLE : View.GONE);
                int buttonVisibility = 0;

                dummySpaceCount += lockerButton.getVisibility() == View.VISIBLE ? 1 : 0;
                dummySpaceCount += paymentButton.getVisibility() == View.VISIBLE ? 1 : 0;
                dummySpaceCount += returnReserveButton.getVisibility() == View.VISIBLE ? 1 : 0;
                pageView.findViewById(R.id.dummySpace1).setVisibility(dummySpaceCount == 1 ? View.INVISIBLE : View.GONE);
                pageView.findViewById(R.id.dummySpace2).setVisibility(dummySpaceCount == 1 ? View.INVISIBLE : View.GONE);
                // With no shortcut buttons, the whole shortcut area is GONE.
                if (!locker.visibleFlag && payment == null && !reserve.visibleFlag)
                    buttonVisibility = View.GONE;
                pageView.findViewById(R.id.shortcutAreaConstraintLayout).setVisibility(buttonVisibility);
                listAdapter.notifyDataSetChanged();

                // A receipt that granted points shows a dialog and refreshes user data each time
                // the current page is built.
                if(receipt.getPoint > 0) {
                    ConfirmDialog cDialog = new ConfirmDialog(HistoryDetailFragment.this, R.string.history_given_point_title_format);
                    cDialog.setMessage(HistoryDetailFragment.this.getString(R.string.common_given_point_message_format,receipt.getPoint));
                    cDialog.showDialog();
                    CLApplication.instance.getSettingsStore().refreshUserData(null);
                }

                // The arrow fields are pointed at this page's arrows before they are updated.
                prevArrow = (ImageView) pageView.findViewById(R.id.prevButton);
                nextArrow = (ImageView) pageView.findViewById(R.id.nextButton);
                updateNavArrows();
                updateBalloon();
            }

            final LinearLayout shortcutLayout = (LinearLayout) pageView.findViewById(R.id.shortcutLinearLayout);
            // Measures the shortcut area once after layout and then unregisters. Versions before
            // API 16 use the older removal method, since removeOnGlobalLayoutListener was added in
            // API 16.
            shortcutLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (shortcutLayout.getHeight() > 0)
                        shortcutHeight = shortcutLayout.getHeight() - (int) ((double) shortcutLayout.getHeight() * 0.25d);
                    removeLayoutListener();
                }

                private void removeLayoutListener() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        shortcutLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        shortcutLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            ThemeColors colorConfig = CLApplication.getColorConfig();
            // A solid color0 tab with rounded top corners; the radii go top-left, top-right,
            // bottom-right, bottom-left as x,y pairs.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorConfig.getColor0(), colorConfig.getColor0()});
            float cornerRadius = getResources().getDimension(R.dimen.radius_5);
            drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0.0f, 0.0f, 0.0f, 0.0f});
            setViewBackground(pageView.findViewById(R.id.shortcutOpenBgLinearLayout), drawable);
            final TextView shortcutOpenButton = (TextView) pageView.findViewById(R.id.shortcutOpenImageButton);
            shortcutOpenButton.setTextColor(colorConfig.getColor4());
            // Layers the stock tab background under a 2 px color0 border, and the -2 bottom inset
            // extends the border layer below the bounds. Any failure is printed and the page is
            // built without this background.
            try {
                Drawable[] layers = new Drawable[2];
                layers[0] = getDrawableCompat(R.drawable.row_history_detail_shortcut_layout_bg);

                GradientDrawable border = new GradientDrawable();
                border.setStroke(2, colorConfig.getColor0());
                layers[1] = border;

                LayerDrawable inset = new LayerDrawable(layers);
                inset.setLayerInset(1, 0, 0, 0, -2);

                setViewBackground(pageView.findViewById(R.id.shortcutOpenButtonBgFrameLayout), inset);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Taps on the tab background are forwarded to the toggle.
            pageView.findViewById(R.id.shortcutOpenBgLinearLayout).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    shortcutOpenButton.performClick();
                }
            });
            shortcutOpenButton.setOnClickListener(new OnClickListener() {
                // Only visible buttons are changed, so hidden ones keep their state.
                private void setButtonEnabled(View button, boolean enabled) {
                    if (button.getVisibility() == View.VISIBLE) {
                        button.setClickable(enabled);
                        button.setEnabled(enabled);
                    }
                }

                // The toggle is unclickable until its animation ends. A height of at least
                // shortcutHeight runs the animation with -shortcutHeight, disables the three
                // buttons at once and shows ▲ at the end. Otherwise it runs with +shortcutHeight
                // and re-enables the buttons only when the animation ends, showing ▼.
                public void onClick(View view) {
                    final TextView toggleShortcut = (TextView) view;
                    toggleShortcut.setClickable(false);
                    if (shortcutLayout.getHeight() >= shortcutHeight) {
                        Animation anim = new HeightAnimation(shortcutLayout, -shortcutHeight, shortcutLayout.getHeight());
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                toggleShortcut.setText("▲");
                                toggleShortcut.setClickable(true);
                            }
                        });
                        anim.setDuration(animDuration);
                        shortcutLayout.startAnimation(anim);
                        setButtonEnabled(shortcutLayout.findViewById(R.id.lockerButton), false);
                        setButtonEnabled(shortcutLayout.findViewById(R.id.paymentButton), false);
                        setButtonEnabled(shortcutLayout.findViewById(R.id.returnReserveButton), false);
                    } else {
                        Animation anim = new HeightAnimation(shortcutLayout, shortcutHeight, shortcutLayout.getHeight());
                        anim.setDuration(animDuration);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                toggleShortcut.setText("▼");
                                toggleShortcut.setClickable(true);
                                setButtonEnabled(shortcutLayout.findViewById(R.id.lockerButton), true);
                                setButtonEnabled(shortcutLayout.findViewById(R.id.paymentButton), true);
                                setButtonEnabled(shortcutLayout.findViewById(R.id.returnReserveButton), true);
                            }
                        });
                        shortcutLayout.startAnimation(anim);
                    }
                }
            });
            // Adds the page to the container; isViewFromObject then matches pages by identity.
            container.addView(pageView);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }

    /**
     * Called after each successful detail request with this fragment and the header at
     * currentIndex, before the response is checked.
     */
    public interface OnDataLoadedListener {
        void onDataLoaded(HistoryDetailFragment fragmet, SlipRecord record);
    }
}
