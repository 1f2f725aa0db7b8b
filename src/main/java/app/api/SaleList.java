/*
 * Holds sale headers and a month-by-month grouping of them, kept as two parallel lists where
 * dates.get(i) is the month of groupedSales.get(i). changeLoadMode(1) builds the grouping and key
 * set from the current headers. mergeFrom then adds later pages, dropping headers whose entry key
 * is already known and folding new months into existing groups. Push tickets are matched against
 * grouped entries by their full keys, optionally filtered by head and store code.
 */
package app.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import app.api.session.DateGrouper;
import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class SaleList extends BaseModel {
    private static final long serialVersionUID = 1;
    public ArrayList<ArrayList<SlipRecord>> groupedSales;
    public HashMap<SlipRecord, PushTicket> entryTickets;
    public ArrayList<Date> dates;
    @FieldMapping(name = "eod", type = MapperType.TextAsBool)
    public boolean endOfData;
    public boolean initialized;
    /**
     * Set only through setFilter; null lets every ticket pass in hasUnseenTickets.
     */
    private CodePair filter;
    /**
     * Entry keys already taken in; mergeFrom uses them to drop duplicate headers.
     */
    public HashSet<String> knownKeys;

    private int loadMode;

    private boolean loaded;

    /**
     * Transient, so Java serialization skips it.
     */
    public transient WeakHashMap<SlipRecord, PushTicket> weakEntryCache;

    @FieldMapping(clazz = SlipRecord.class, name = "sale_header", type = MapperType.TagAsList)
    public ArrayList<SlipRecord> saleHeaders;

    private int totalCount;

    public SaleList() {
        this.weakEntryCache = new WeakHashMap<>();
        this.saleHeaders = new ArrayList<>();
        this.groupedSales = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.knownKeys = new HashSet<>();
        // A new list reports no data through hasData until mapping or a merge sets endOfData to
        // false.
        this.endOfData = true;
    }

    private void collectKeys(SaleList saleList) {
        for (SlipRecord entry : saleList.saleHeaders) {
            this.knownKeys.add(entry.getEntryKey());
        }
    }

    public static SaleList create() {
        SaleList saleList = new SaleList();
        saleList.initialized = true;
        return saleList;
    }

    private boolean containsEntry(PushTicket pushTicket) {
        return findEntry(pushTicket) != null;
    }

    private void regroupByDate() {
        // The map's iteration order sets the order of both rebuilt lists.
        TreeMap<Date, ArrayList<Object>> grouped = DateGrouper.groupByMonth(this.saleHeaders, SlipRecord.class, SlipRecord.DATETIME_TAG, DateGrouper.ORDER_DESC);
        this.dates = new ArrayList<>();
        this.groupedSales = new ArrayList<>();
        for (Map.Entry<Date, ArrayList<Object>> entry : grouped.entrySet()) {
            this.dates.add(entry.getKey());
            this.groupedSales.add((ArrayList) entry.getValue());
        }
    }

    @Override
    public void afterLoad() {
    }

    public void mergeFrom(SaleList saleList) {
        // An empty page only marks the end of data; loaded, totalCount and the groups are left as
        // they were.
        if (saleList.saleHeaders.size() == 0) {
            this.endOfData = true;
            return;
        }
        this.endOfData = saleList.endOfData;
        this.loaded = false;
        ArrayList<SlipRecord> list = saleList.saleHeaders;
        int size = list.size();
        // drop entries that are already known
        for (int size2 = size - 1; size2 >= 0; size2--) {
            SlipRecord entry = list.get(size2);
            if (this.knownKeys.contains(entry.getEntryKey())) {
                list.remove(size2);
            }
        }
        // Adds the number of dropped duplicates to the incoming total: an incoming total of 10 and
        // 5 headers of which 2 are known give 10 + 5 - 3 = 12.
        this.totalCount = saleList.totalCount + size - list.size();
        this.saleHeaders.addAll(list);
        saleList.regroupByDate();
        int indexOf = 0;
        // Months that already exist get the new entries appended. The first new month ends this
        // loop; the second loop appends it and every later new month, and merges a later known
        // month into its group.
        while (indexOf < saleList.dates.size()) {
            int indexOf2 = this.dates.indexOf(saleList.dates.get(indexOf));
            if (indexOf2 < 0) {
                break;
            }
            this.groupedSales.get(indexOf2).addAll(saleList.groupedSales.get(indexOf));
            indexOf++;
        }
        // With existing months Mar, Feb and incoming Feb, Jan, Feb is merged by the first loop and
        // Jan is appended here.
        while (indexOf < saleList.dates.size()) {
            int indexOf2 = this.dates.indexOf(saleList.dates.get(indexOf));
            if (indexOf2 >= 0) {
                this.groupedSales.get(indexOf2).addAll(saleList.groupedSales.get(indexOf));
            } else {
                this.dates.add(saleList.dates.get(indexOf));
                this.groupedSales.add(saleList.groupedSales.get(indexOf));
            }
            indexOf++;
        }
    }

    /**
     * True as soon as one type-one ticket from the newest list has no matching entry and passes
     * the filter, if one is set.
     */
    public boolean hasUnseenTickets() {
        for (PushTicket ticket : CLApplication.instance.getNewestList().typeOneTickets) {
            if (!containsEntry(ticket) && (this.filter == null || this.filter.matches(ticket.headCode, ticket.storeCode))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only groupedSales, not saleHeaders, so headers not yet grouped are not found; returns
     * the first match, or null.
     */
    public SlipRecord findEntry(PushTicket pushTicket) {
        String fullKey = pushTicket.getFullKey();
        Iterator<ArrayList<SlipRecord>> it = this.groupedSales.iterator();
        while (it.hasNext()) {
            for (SlipRecord entry : it.next()) {
                if (PushTicket.buildEntryKey(entry).equals(fullKey)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public int getTotalCount() {
        return this.totalCount;
    }

    public int getLoadMode() {
        return this.loadMode;
    }

    public boolean hasData() {
        return !this.endOfData;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean hasFilter() {
        return this.filter != null;
    }

    public int countFlaggedEntries() {
        Iterator<ArrayList<SlipRecord>> it = this.groupedSales.iterator();
        int i = 0;
        while (it.hasNext()) {
            for (SlipRecord entry : it.next()) {
                if (entry.active) {
                    i++;
                }
            }
        }
        return i;
    }

    public void setFilter(int statusFilter, String headCode, String storeCode) {
        // When either code is null the call does nothing and any earlier filter stays.
        if (headCode != null && storeCode != null) {
            this.filter = new CodePair(statusFilter, headCode, storeCode);
        }
    }

    public void changeLoadMode(int loadMode) {
        this.loadMode = loadMode;
        // 20 headers with mode 1 give 21, and with mode 0 give 20.
        this.totalCount = this.saleHeaders.size() + loadMode;
        // Only mode 1 groups the headers and records their keys; mergeFrom needs those keys to
        // drop duplicates.
        if (loadMode == 1) {
            this.loaded = true;
            regroupByDate();
            collectKeys(this);
            return;
        }
        this.loaded = false;
    }
}
