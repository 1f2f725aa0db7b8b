/*
 * Keeps InfoNotice records and a GroupedNotices view of them, and reports whether the newest
 * ticket list holds a type-two ticket that no notice matches. afterLoad builds groups from
 * notices. findNotice and hasPending search groups, not notices, so groups must be rebuilt after
 * notices change.
 */
package app.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import app.api.session.DateGrouper;
import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class NoticeStore extends BaseModel {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a store restored through Java serialization has this field null, not an empty
     * map.
     */
    public transient WeakHashMap<InfoNotice, PushTicket> weakCache = new WeakHashMap<InfoNotice, PushTicket>();

    @FieldMapping(clazz = InfoNotice.class, name = "notice", type = MapperType.TagAsList)
    public ArrayList<InfoNotice> notices = new ArrayList<InfoNotice>();
    public HashMap<InfoNotice, PushTicket> noticeStates;
    public boolean enabled;

    /**
     * Starts empty so lookups find nothing, instead of failing, before afterLoad runs.
     */
    public NoticeStore.GroupedNotices groups = new NoticeStore.GroupedNotices();

    public NoticeStore() {
    }

    public static NoticeStore create() {
        NoticeStore nt = new NoticeStore();
        // The constructor alone leaves enabled false.
        nt.enabled = true;

        return nt;
    }

    private boolean containsNotice(PushTicket ticket) {
        return findNotice(ticket) != null;
    }

    @Override
    public void afterLoad() {
        groupInto(notices, groups);
    }

    // Groups the notices by their start date into parallel date / notice lists.
    public void groupInto(ArrayList<InfoNotice> noticeList, NoticeStore.GroupedNotices g) {
        TreeMap<Date, ArrayList<Object>> grouped =
            DateGrouper.sortAndGroupByMonth(noticeList, BaseModel.class, startDateKey, DateGrouper.ORDER_DESC, DateGrouper.ORDER_DESC);

        // These are fresh lists, not cleared ones, so a result that groupByStore(null) returned
        // earlier keeps the old grouping.
        g.dates = new ArrayList<Date>();
        g.groupedNotices = new ArrayList<ArrayList<InfoNotice>>();

        // Index i of dates is the date of the notice list at index i of groupedNotices, in the
        // TreeMap's key order.
        for (Map.Entry<Date, ArrayList<Object>> entry : grouped.entrySet()) {
            g.dates.add(entry.getKey());
            // The wildcard step is needed because Java rejects a direct cast from
            // ArrayList<Object> to ArrayList<InfoNotice>.
            g.groupedNotices.add(
                (ArrayList<InfoNotice>)(ArrayList<?>)entry.getValue()
            );
        }
    }

    /**
     * True when the newest ticket list has a type-two ticket for the notice company code with no
     * matching notice yet.
     */
    public boolean hasPending() {
        for (PushTicket ticket : CLApplication.instance.getNewestList().typeTwoTickets) {
            // A ticket whose headCode is null is never counted, since equals is called on the
            // notice company code.
            if (!containsNotice(ticket) &&
                CLApplication.instance.getNoticeCompanyCode().equals(ticket.headCode))
                return true;
        }

        return false;
    }

    public GroupedNotices groupByStore(String code) {
        GroupedNotices groups = new GroupedNotices();

        if (code == null) {
            // These lists are shared with this store, not copied.
            groups.dates = this.groups.dates;
            groups.groupedNotices = this.groups.groupedNotices;
        }
        else {
            ArrayList<InfoNotice> target = new ArrayList<>();

            // Example: code "A" over notices with headCodes "A", "B" and null keeps only the
            // first.
            for (InfoNotice info : this.notices) {
                if (code.equals(info.headCode))
                    target.add(info);
            }

            groupInto(target, groups);
        }

        return groups;
    }

    public InfoNotice findNotice(PushTicket ticket) {
        // Grouped notices need a non-null headCode and infoId, since equals is called on them.
        for (ArrayList<InfoNotice> list : groups.groupedNotices) {
            for (InfoNotice info : list) {
                if (info.headCode.equals(ticket.headCode) &&
                        info.infoId.equals(ticket.ticketId))
                    return info;
            }
        }

        return null;
    }

    /**
     * Non-static with a private constructor, so only NoticeStore creates instances and each is
     * tied to its store.
     */
    public class GroupedNotices implements Serializable {
        private static final long serialVersionUID = 1L;

        public ArrayList<ArrayList<InfoNotice>> groupedNotices = new ArrayList<>();
        public ArrayList<Date> dates = new ArrayList<>();

        private GroupedNotices() {
        }
    }
}
