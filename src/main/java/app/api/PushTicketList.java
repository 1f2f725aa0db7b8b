/*
 * Holds the mapped push tickets and sorts the unexpired ones by type into four lists. afterLoad
 * does this after mapping; rebuildTypeLists redoes it from scratch and is needed after addTicket,
 * which adds to the full list only. countUnchecked reads the type lists, so it counts only what
 * the latest sort took in.
 */
package app.api;

import java.util.ArrayList;
import java.util.Calendar;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class PushTicketList extends BaseModel {
    private static final long serialVersionUID = 1;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    /**
     * Set only by create(), not by the constructor; it has no field mapping.
     */
    public boolean initialized;
    @FieldMapping(clazz = PushTicket.class, name = "push", type = MapperType.TagAsList)
    public ArrayList<PushTicket> pushTickets;
    @FieldMapping(name = "validterm", type = MapperType.TextAsInt)
    public int validTerm;
    public ArrayList<PushTicket> typeFourTickets;
    public ArrayList<PushTicket> typeOneTickets;
    public ArrayList<PushTicket> typeThreeTickets;
    public ArrayList<PushTicket> typeTwoTickets;

    /**
     * All lists start empty, so a list built here has non-null lists before any mapping.
     */
    public PushTicketList() {
        this.pushTickets = new ArrayList<>();
        this.typeOneTickets = new ArrayList<>();
        this.typeTwoTickets = new ArrayList<>();
        this.typeThreeTickets = new ArrayList<>();
        this.typeFourTickets = new ArrayList<>();
    }

    public static PushTicketList create() {
        PushTicketList pushTicketList = new PushTicketList();
        pushTicketList.initialized = true;
        return pushTicketList;
    }

    @Override
    public void afterLoad() {
        ArrayList arrayList;
        // Appends to the type lists as they stand, so it relies on them being empty as the
        // constructor leaves them.
        for (PushTicket pushTicket : this.pushTickets) {
            // A ticket whose expiration equals the current millisecond still counts; the current
            // time is read again for each ticket.
            if (pushTicket.getExpirationTime() >= Calendar.getInstance().getTimeInMillis()) {
                if (pushTicket.ticketType == 1) {
                    arrayList = this.typeOneTickets;
                } else if (pushTicket.ticketType == 2) {
                    arrayList = this.typeTwoTickets;
                } else if (pushTicket.ticketType == 3) {
                    arrayList = this.typeThreeTickets;
                } else if (pushTicket.ticketType == 4) {
                    arrayList = this.typeFourTickets;
                } else {
                    // Types outside 1 to 4 stay in pushTickets but join no type list.
                    arrayList = null;
                }
                if (arrayList != null) {
                    arrayList.add(pushTicket);
                }
            }
        }
    }

    public void addTicket(String str) {
        PushTicket pushTicket = new PushTicket(str);
        this.pushTickets.add(pushTicket);
    }

    /**
     * Type must be 1 to 4, and any other value throws RuntimeException; two type-2 tickets with
     * one checked give 1.
     */
    public int countUnchecked(int i) {
        ArrayList<PushTicket> arrayList;
        if (i == 1) {
            arrayList = this.typeOneTickets;
        } else if (i == 2) {
            arrayList = this.typeTwoTickets;
        } else if (i == 3) {
            arrayList = this.typeThreeTickets;
        } else if (i == 4) {
            arrayList = this.typeFourTickets;
        } else {
            throw new RuntimeException("Invalid type");
        }
        int i2 = 0;
        for (PushTicket pushTicket : arrayList) {
            if (!pushTicket.isChecked()) {
                i2++;
            }
        }
        return i2;
    }

    public void rebuildTypeLists() {
        ArrayList arrayList;
        // Fresh lists replace the old ones, so tickets sorted earlier are not counted twice.
        this.typeOneTickets = new ArrayList<>();
        this.typeTwoTickets = new ArrayList<>();
        this.typeThreeTickets = new ArrayList<>();
        this.typeFourTickets = new ArrayList<>();
        for (PushTicket pushTicket : this.pushTickets) {
            if (pushTicket.getExpirationTime() >= Calendar.getInstance().getTimeInMillis()) {
                if (pushTicket.ticketType == 1) {
                    arrayList = this.typeOneTickets;
                } else if (pushTicket.ticketType == 2) {
                    arrayList = this.typeTwoTickets;
                } else if (pushTicket.ticketType == 3) {
                    arrayList = this.typeThreeTickets;
                } else if (pushTicket.ticketType == 4) {
                    arrayList = this.typeFourTickets;
                } else {
                    arrayList = null;
                }
                if (arrayList != null) {
                    arrayList.add(pushTicket);
                }
            }
        }
    }
}
