/*
 * Marks sale records, notices, coupons and questionnaires as flagged when an unchecked push ticket
 * with the same key exists, and records each such item against its ticket in a per-store map.
 * After each server result is stored in CLApplication, the shared ticket list is merged or pruned,
 * then passed to persistRecords. persistRecords removes expired tickets from that list and writes
 * the rest to SharedPreferences, which loadRecords reads back at start-up. The whole ticket list
 * is rewritten on each call, so the stored set always matches the last list persisted.
 */
package app.api.session;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import app.api.AdInfo;
import app.api.BaseModel;
import app.api.Coupon;
import app.api.CouponBook;
import app.api.InfoNotice;
import app.api.NoticeStore;
import app.api.PushTicket;
import app.api.PushTicketList;
import app.api.QuestionnaireItem;
import app.api.QuestionnaireStore;
import app.api.SaleList;
import app.api.SlipRecord;
import app.api.StoreMenuEntry;
import app.api.request.BannerRequest;
import app.api.request.BaseRequest;
import app.api.request.CouponRequest;
import app.api.request.HistoryRequest;
import app.api.request.NoticeRequest;
import app.api.request.PushTicketRequest;
import app.api.request.QuestionnaireRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.MainActivity;

/**
 * Fetches the history, push tickets, notices, questionnaires, coupons and banners, and keeps the push
 * ticket list in CLApplication in step with them. Every fetch is asynchronous and returns the
 * request id at once; callbacks fire from the request listener.
 */
public final class DataUpdater {
    /**
     * onFailure receives the error code and message that the request listener's onError passed on
     * unchanged.
     */
    public static interface UpdateCallback {
        void onSuccess();
        void onFailure(int i, String s);
    }

    /**
     * A historyLength of this value makes runUpdate replace the stored history; any other value
     * appends the fetched page to it.
     */
    public static final int MODE_FULL = 1;
    /**
     * The persisted tickets live in this preferences file as a string set under KEY_NEWEST, one
     * PushTicket data string per entry.
     */
    private static final String PREFS_NAME = "data.updater";
    private static String KEY_NEWEST =  "newest";
    /**
     * Held so unregisterReceiver can release it; it is set to null there, so a second unregister
     * call does nothing.
     */
    private BroadcastReceiver receiver;

    /**
     * Registers with the application context, so the receiver outlives any single activity. Each
     * ON_RESUME_ACTION broadcast refetches the push tickets through refresh.
     */
    public DataUpdater() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.ON_RESUME_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };
        CLApplication.instance.registerReceiver(receiver, filter);
    }

    /**
     * Keeps every ticket already held by the application and adds only server tickets whose key is
     * not yet present, so a local ticket wins over a server one with the same key. Example: held
     * A, B and server B, C give A, B (local copy), C.
     */
    private PushTicketList mergeCurrentRecords(PushTicketList newestList) {
        PushTicketList newest = new PushTicketList();
        HashSet<String> keys = new HashSet<>();
        for (PushTicket pushTicket : CLApplication.instance.getNewestList().pushTickets) {
            keys.add(pushTicket.getKey());
            newest.pushTickets.add(pushTicket);
        }
        for (PushTicket pushTicket : newestList.pushTickets) {
            if (!keys.contains(pushTicket.getKey()))
                newest.pushTickets.add(pushTicket);
        }
        // The typed lists read by the apply*Flags methods are built from pushTickets, so they must
        // be rebuilt after it changes.
        newest.rebuildTypeLists();
        return newest;
    }
    /**
     * Clears the coupon-to-ticket map, then, when there is at least one type 3 ticket, resets
     * every coupon to unavailable and sets available only on coupons with an unchecked ticket of
     * the same key. With no type 3 tickets the map is emptied and the coupons' flags are left as
     * they were.
     */
    private void applyCouponFlags(PushTicketList list, CouponBook book) {
        ArrayList<PushTicket> typeThrees = list.typeThreeTickets;
        book.weakCouponMap.clear();
        if (typeThrees.size() > 0) {
            HashMap<String, Coupon> keys = new HashMap<>();
            for (Coupon coupon : book.coupons) {
                coupon.available = false;
                // The key is built the same way a type 3 ticket's getKey is expected to be, with
                // no store code, so lookups match by type, head code and coupon id.
                keys.put(PushTicket.buildKeyWithStore(3, coupon.headCode, null, coupon.couponId), coupon);
            }
            for (PushTicket ticket : typeThrees) {
                String key = ticket.getKey();
                if (keys.containsKey(key) && !ticket.isChecked()) {
                    Coupon coupon = keys.get(key);
                    book.weakCouponMap.put(coupon, ticket);
                    coupon.available = true;
                }
            }
        }
    }
    /**
     * Same pattern as the coupon pass, but sale records are keyed with buildEntryKey and matched
     * against each ticket's getFullKey, not getKey.
     */
    private void applyHistoryFlags(PushTicketList records, SaleList saleList) {
        ArrayList<PushTicket> typeOne = records.typeOneTickets;
        saleList.weakEntryCache.clear();
        if (typeOne.size() > 0) {
            HashMap<String, SlipRecord> entries = new HashMap<>();
            for (SlipRecord slipRecord : saleList.saleHeaders) {
                slipRecord.active = false;
                entries.put(PushTicket.buildEntryKey(slipRecord), slipRecord);
            }
            for (PushTicket ticket : typeOne) {
                String key = ticket.getFullKey();
                if (entries.containsKey(key) && !ticket.isChecked()) {
                    SlipRecord entry = entries.get(key);
                    saleList.weakEntryCache.put(entry, ticket);
                    entry.active = true;
                }
            }
        }
    }
    /**
     * Notice pass for type 2 tickets: matching unchecked tickets set unread on the notice and are
     * recorded in the store's weakCache.
     */
    private void applyNoticeFlags(PushTicketList records, NoticeStore noticeStore) {
        ArrayList<PushTicket> typeTwo = records.typeTwoTickets;
        if (noticeStore != null)
            noticeStore.weakCache.clear();
        if (typeTwo.size() > 0) {
            HashMap<String, InfoNotice> entries = new HashMap<>();
            for (InfoNotice notice : noticeStore.notices) {
                notice.unread = false;
                entries.put(PushTicket.buildKeyWithStore(2, notice.headCode, null, notice.infoId), notice);
            }
            for (PushTicket ticket : typeTwo) {
                String key = ticket.getKey();
                if (entries.containsKey(key) && !ticket.isChecked()) {
                    InfoNotice entry = entries.get(key);
                    noticeStore.weakCache.put(entry, ticket);
                    entry.unread = true;
                }
            }
        }
    }
    /**
     * Questionnaire pass for type 4 tickets: matching unchecked tickets set flagged on the item
     * and are recorded in weakCache.
     */
    private void applyQuestionnaireFlags(PushTicketList records, QuestionnaireStore questionnaireStore) {
        ArrayList<PushTicket> typeFour = records.typeFourTickets;
        questionnaireStore.weakCache.clear();
        if (typeFour.size() > 0) {
            HashMap<String, QuestionnaireItem> entries = new HashMap<>();
            for (QuestionnaireItem item : questionnaireStore.questionnaires) {
                item.flagged = false;
                entries.put(PushTicket.buildKeyWithStore(4, item.headCode, null, item.questionId), item);
            }
            for (PushTicket ticket : typeFour) {
                String key = ticket.getKey();
                if (entries.containsKey(key) && !ticket.isChecked()) {
                    QuestionnaireItem item = entries.get(key);
                    questionnaireStore.weakCache.put(item, ticket);
                    item.flagged = true;
                }
            }
        }
    }
    /**
     * Changes the list it is given: tickets whose expiration time is not later than now are
     * removed, so a ticket expiring exactly now is dropped. The survivors replace the stored set.
     */
    private void persistRecords(PushTicketList records) {
        // timestamp比較
        long timestamp = Calendar.getInstance().getTimeInMillis();
        HashSet<String> zNewest = new HashSet<>();
        // Walking from the end lets remove(i) run without shifting the indexes still to be
        // visited.
        for (int i = records.pushTickets.size() - 1; i >= 0; --i) {
            PushTicket pushTicket = records.pushTickets.get(i);
            if (pushTicket.getExpirationTime() > timestamp)
                zNewest.add(pushTicket.toDataString());
            else
                records.pushTickets.remove(i);
        }
        SharedPreferences prefs = CLApplication.instance.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // commit writes synchronously and replaces the whole set stored under KEY_NEWEST.
        prefs.edit().putStringSet(KEY_NEWEST, zNewest).commit();
    }
    /**
     * Status filter -1 and null head and store codes request an update with no filter.
     */
    private int startUpdate(int historyLength) {
        return runUpdate(historyLength, -1, null, null, null);
    }
    /**
     * historyLength selects the path: MODE_FULL replaces the history, any other value appends a
     * page. The filter is stored on the result. callback may be null; the request id comes back
     * before the request finishes.
     */
    public int runUpdate(final int historyLength, final int statusFilter, final String headCode, final String storeCode, final UpdateCallback callback) {
        final HistoryRequest request = new HistoryRequest(historyLength, statusFilter, headCode, storeCode);
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest baseRequest, BaseModel baseModel) {
                SaleList saleList = (SaleList)baseModel;
                saleList.setFilter(statusFilter, headCode, storeCode);
                // On a full load the flags are applied to the new list before it is stored; on a
                // page load the page is added first and the flags are applied to the merged
                // history, so rows from earlier pages are reset and marked too.
                if (historyLength == MODE_FULL) {
                    applyHistoryFlags(CLApplication.instance.getNewestList(), saleList);
                    CLApplication.instance.updateHistoryList(saleList);
                } else {
                    CLApplication.instance.addHistory(saleList);
                    applyHistoryFlags(CLApplication.instance.getNewestList(), CLApplication.instance.getHistoryList());
                }
                // currentRecords returns the list it was given, so this persists the application's
                // current ticket list, dropping expired tickets from it.
                PushTicketList zNewest = new RecordFilter(CLApplication.instance.getNewestList()).currentRecords(CLApplication.instance.getHistoryList());
                persistRecords(zNewest);

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(BaseRequest baseRequest, int i, String s) {
                // A failed fetch marks the held history as not initialized.
                CLApplication.instance.getHistoryList().initialized = false;
                if (callback != null)
                    callback.onFailure(i, s);
            }
        });
        return request.getRequestId();
    }

    public int refresh() {
        return refreshWithCallback(null);
    }
    public int refreshWithCallback(final UpdateCallback callback) {
        return refreshItems(true, callback);
    }
    /**
     * Fetches the tickets, merges them with the held ones, drops expired ones and saves, then
     * flags items in all four stores before installing the list in CLApplication.
     */
    public int refreshItems(final boolean shouldRebuild, final UpdateCallback callback) {
        // PushTicketを取得しにいく
        final PushTicketRequest request = new PushTicketRequest();
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest baseRequest, BaseModel baseModel) {
                PushTicketList newestList = (PushTicketList)baseModel;
                // 蓄積分も含めて結合
                PushTicketList zNewest = mergeCurrentRecords(newestList);
                // Persisting first removes expired tickets, so applyRecords never flags an item
                // from an expired ticket.
                persistRecords(zNewest);
                // CheckState比較
                applyRecords(zNewest);
                CLApplication.instance.setNewestListAndRefresh(zNewest);
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(BaseRequest baseRequest, int i, String s) {
                if (callback != null)
                    callback.onFailure(i, s);
            }
        });
        return request.getRequestId();
    }
    public int fetchNoticesDefault() {
        return fetchNotices(null);
    }
    /**
     * After the new notices are flagged and stored, type 2 tickets of the notice company with no
     * matching notice are removed from the held list and the result is saved.
     */
    public int fetchNotices(final UpdateCallback callback) {
        final NoticeRequest request = new NoticeRequest();
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest baseRequest, BaseModel baseModel) {
                NoticeStore noticeStore = (NoticeStore)baseModel;
                applyNoticeFlags(CLApplication.instance.getNewestList(), noticeStore);
                CLApplication.instance.updateNoticeList(noticeStore);
                // 使われなくなったPushTicketを除いたリスト
                PushTicketList zNewest = new RecordFilter(CLApplication.instance.getNewestList()).pruneNotices(noticeStore);
                persistRecords(zNewest);

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(BaseRequest baseRequest, int i, String s) {
                // On failure the held notice list is marked as not enabled.
                CLApplication.instance.getNoticeList().enabled = false;
                if (callback != null)
                    callback.onFailure(i, s);
            }
        });
        return request.getRequestId();
    }

    public int fetchQuestionnairesDefault() {
        return fetchQuestionnaires(null);
    }

    /**
     * Same flow as fetchNotices for questionnaires; pruning also removes tickets whose
     * questionnaire is already answered.
     */
    public int fetchQuestionnaires(final UpdateCallback callback) {
        final QuestionnaireRequest request = new QuestionnaireRequest();
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest baseRequest, BaseModel baseModel) {
                QuestionnaireStore questionnaireStore = (QuestionnaireStore)baseModel;
                applyQuestionnaireFlags(CLApplication.instance.getNewestList(), questionnaireStore);
                CLApplication.instance.updateQuestionList(questionnaireStore);
                // 使われなくなったPushTicketを除いたリスト
                PushTicketList zNewest = new RecordFilter(CLApplication.instance.getNewestList()).pruneQuestionnaires(questionnaireStore);
                persistRecords(zNewest);

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(BaseRequest baseRequest, int i, String s) {
                CLApplication.instance.getQuestionList().enabled = false;
                if (callback != null)
                    callback.onFailure(i, s);
            }
        });
        return request.getRequestId();
    }

    public int fetchBannersDefault() {
        return fetchBanners(null);
    }
    /**
     * Stores the banner result and broadcasts ACTION_TOPNEWS. needsUpdate is true when no banner
     * items are held yet, or when any held item has no match in the new banner. Example: held X
     * and Y, new banner holds only X, so Y finds no match and needsUpdate becomes true.
     */
    public int fetchBanners(final UpdateCallback callback) {
        final BannerRequest request = new BannerRequest();
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest baseRequest, BaseModel baseModel) {
                AdInfo banner = (AdInfo)baseModel;
                ArrayList<StoreMenuEntry> merged = CLApplication.instance.getBannerList().items;
                if (banner == null || banner.banner == null) {
                    if (callback != null)
                        callback.onSuccess();
                }
                if (banner == null)
                    banner = AdInfo.createDefault();
                banner.banner.needsUpdate = (merged.size() <= 0);
                for (StoreMenuEntry s : merged) {
                    if (banner.banner.findMatchingItem(s) == null) {
                        banner.banner.needsUpdate = true;
                        break;
                    }
                }
                CLApplication.instance.setBannerPopupStore(banner);
                // 更新通知
                CLApplication.broadcastAction(CLApplication.ACTION_TOPNEWS);
                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(BaseRequest baseRequest, int i, String s) {
                // On failure the held banner list's selected flag is cleared.
                CLApplication.instance.getBannerList().selected = false;
                if (callback != null)
                    callback.onFailure(i, s);
            }
        });
        return request.getRequestId();
    }

    /**
     * Empties the application's own ticket list in place and writes an empty set, so loadRecords
     * later returns no tickets.
     */
    public void clearRecords() {
        PushTicketList zNewest = CLApplication.instance.getNewestList();
        zNewest.pushTickets.clear();
        zNewest.rebuildTypeLists();
        persistRecords(zNewest);
    }

    /**
     * Passes the count of history rows already held as historyLength, so the next page is
     * requested with no filter and appended.
     */
    public int updateNextPage() {
        return startUpdate(CLApplication.instance.getHistoryList().getTotalCount());
    }

    public int updateNextPage(int statusFilter, String headCode, String storeCode) {
        return runUpdate(CLApplication.instance.getHistoryList().getTotalCount(), statusFilter, headCode, storeCode, null);
    }

    /**
     * Returns an empty list and writes nothing when no set was ever stored. Otherwise each stored
     * string is parsed back into a ticket, and persisting again removes tickets that expired while
     * stored.
     */
    public PushTicketList loadRecords() {
        PushTicketList newestList = new PushTicketList();
        SharedPreferences prefs = CLApplication.instance.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        Set<String> lines = prefs.getStringSet(KEY_NEWEST, null);
        if (lines != null) {
            for (String line : lines)
                newestList.addTicket(line);
            newestList.afterLoad();
            persistRecords(newestList);
        }
        return newestList;
    }
    /**
     * Saves the application's current ticket list, dropping expired tickets, and hands it back to
     * CLApplication with both flags false.
     */
    public void saveRecords(PushTicket pushTicket) {
        PushTicketList newest = CLApplication.instance.getNewestList();
        persistRecords(newest);
        CLApplication.instance.applyNewestList(newest, false, false);
    }
    /**
     * Differs from saveRecords only in passing true as the first flag to applyNewestList.
     */
    public void saveRecordsAndRefresh(PushTicket pushTicket) {
        PushTicketList newest = CLApplication.instance.getNewestList();
        persistRecords(newest);
        CLApplication.instance.applyNewestList(newest, true, false);
    }
    /**
     * Runs all four flag passes with the same ticket list against the stores held by
     * CLApplication.
     */
    public void applyRecords(PushTicketList ticketList) {
        applyHistoryFlags(ticketList, CLApplication.instance.getHistoryList());
        applyNoticeFlags(ticketList, CLApplication.instance.getNoticeList());
        applyCouponFlags(ticketList, CLApplication.instance.getCouponList());
        applyQuestionnaireFlags(ticketList, CLApplication.instance.getQuestionList());
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            CLApplication.instance.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Starts five independent requests without waiting; their listeners may run in any order, so
     * each must not rely on another having finished.
     */
    public void fetchAll() {
        fetchHistoryDefault();
        fetchNoticesDefault();
        fetchCouponsDefault();
        fetchQuestionnairesDefault();
        refresh();
    }

    public int fetchCouponsDefault() {
        return fetchCoupons(null);
    }

    /**
     * After flagging and storing the coupons, type 3 tickets of the coupon company whose coupon is
     * gone or used are removed from the held list and the result is saved.
     */
    public int fetchCoupons(final UpdateCallback callback) {
        final CouponRequest request = new CouponRequest();
        request.execute(new BaseRequest.Listener() {
            @Override
            public void onSuccess(BaseRequest baseRequest, BaseModel baseModel) {
                CouponBook mine = (CouponBook)baseModel;
                // クーポンの照会
                applyCouponFlags(CLApplication.instance.getNewestList(), mine);
                // クーポンをまとめる
                CLApplication.instance.updateCouponList(mine);
                // 使われなくなったPushTicketを除いたリスト
                PushTicketList zNewest = new RecordFilter(CLApplication.instance.getNewestList()).pruneCoupons(mine);
                persistRecords(zNewest);

                if (callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onError(BaseRequest baseRequest, int i, String s) {
                // On failure the held coupon list is marked as not ready.
                CLApplication.instance.getCouponList().ready = false;
                if (callback != null)
                    callback.onFailure(i, s);
            }
        });
        return request.getRequestId();
    }
    public int runUpdate(int historyLength, int statusFilter, String headCode, String storeCode) {
        return runUpdate(historyLength, statusFilter, headCode, storeCode, null);
    }

    /**
     * A full history reload with no status, head or store filter.
     */
    public int fetchHistoryDefault() {
        return startUpdate(MODE_FULL);
    }
}
