/*
 * Represents one push ticket, built either by mapping attributes or by parsing the comma-separated
 * string that toDataString writes, in the same field order. Keys built from its fields let callers
 * match tickets: getKey joins type, head code, store and id, while getFullKey and buildEntryKey
 * build the same six-part form so a ticket can be compared with a SlipRecord. After mapping,
 * afterLoad puts "*" into missing store and slip fields, and the checked and confirmed setters
 * pass the ticket to the application repository.
 */
package app.api;

import java.util.StringTokenizer;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class PushTicket extends BaseModel {
    private static final long serialVersionUID = 1;
    @FieldMapping(name = "busidate", type = MapperType.AttrAsText)
    public String busiDate;
    private boolean checked;
    private boolean confirmed;
    @FieldMapping(name = "expiration", type = MapperType.AttrAsText)
    public String expiration;
    @FieldMapping(name = "headcode", type = MapperType.AttrAsText)
    public String headCode;
    @FieldMapping(name = "seqno", type = MapperType.AttrAsText)
    public String seqNo;
    @FieldMapping(name = "slipseqno", type = MapperType.AttrAsText)
    public String slipSeqNo;
    private static String separator = ",";
    private static String wildcard = "*";
    @FieldMapping(name = "storecode", type = MapperType.AttrAsText)
    public String storeCode;
    @FieldMapping(name = "id", type = MapperType.AttrAsText)
    public String ticketId;

    @FieldMapping(name = "type", type = MapperType.AttrAsInt)
    public int ticketType;

    public PushTicket() {
    }

    /**
     * Reads tokens in toDataString's order, ending with checked and confirmed. StringTokenizer
     * skips empty tokens, so ",," yields no empty field and later values shift left. Any failure,
     * such as too few tokens or a non-numeric type, sets ticketType to 0 and leaves fields read so
     * far in place.
     */
    public PushTicket(String str) {
        try {
            StringTokenizer stringTokenizer = new StringTokenizer(str, separator);
            this.ticketType = Integer.parseInt(stringTokenizer.nextToken());
            this.headCode = stringTokenizer.nextToken();
            this.storeCode = stringTokenizer.nextToken();
            this.ticketId = stringTokenizer.nextToken();
            this.expiration = stringTokenizer.nextToken();
            this.busiDate = stringTokenizer.nextToken();
            this.seqNo = stringTokenizer.nextToken();
            this.slipSeqNo = stringTokenizer.nextToken();
            this.checked = Boolean.parseBoolean(stringTokenizer.nextToken());
            this.confirmed = Boolean.parseBoolean(stringTokenizer.nextToken());
        } catch (Exception e) {
            this.ticketType = 0;
        }
    }

    /**
     * A key that ignores the store: buildKey(2, "H1", "T9") gives "2,H1,*,T9".
     */
    public static String buildKey(int i, String str, String str2) {
        return buildKeyWithStore(i, str, null, str2);
    }

    public static String buildKeyWithStore(int i, String str, String str2, String str3) {
        if (str2 == null) {
            str2 = wildcard;
        }
        return new StringBuffer().append(i).append(separator).append(str).append(separator).append(str2).append(separator).append(str3).toString();
    }

    /**
     * Always starts with 1; a null store code becomes "*", so ("H1", null, "S5", "D", "Q", "R")
     * gives "1,H1,*,S5,D,Q,R".
     */
    private static String buildTicketKey(String str, String str2, String str3, String str4, String str5, String str6) {
        if (str2 == null) {
            str2 = wildcard;
        }
        return new StringBuffer().append(1).append(separator).append(str).append(separator).append(str2).append(separator).append(str3).append(separator).append(str4).append(separator).append(str5).append(separator).append(str6).toString();
    }

    /**
     * The slip number sits where a ticket has its id, so this equals a ticket's getFullKey when
     * head code, store code, slip number, business date and both sequence numbers all match.
     */
    public static String buildEntryKey(SlipRecord entry) {
        return buildTicketKey(entry.headCode, entry.storeCode, entry.slipNo, entry.businessDate, entry.seqNo, entry.slipSeqNo);
    }

    @Override
    public void afterLoad() {
        // Null or empty fields become "*", so keys built from them hold the wildcard rather than
        // an empty part.
        if (this.storeCode == null || this.storeCode.equals("")) {
            this.storeCode = wildcard;
        }
        if (this.busiDate == null || this.busiDate.equals("")) {
            this.busiDate = wildcard;
        }
        if (this.seqNo == null || this.seqNo.equals("")) {
            this.seqNo = wildcard;
        }
        if (this.slipSeqNo == null || this.slipSeqNo.equals("")) {
            this.slipSeqNo = wildcard;
        }
    }

    /**
     * Epoch milliseconds from the expiration text, compared with the current time by
     * PushTicketList.
     */
    public long getExpirationTime() {
        return parseDateTime(this.expiration).getTime();
    }

    public String getKey() {
        return buildKeyWithStore(this.ticketType, this.headCode, this.storeCode, this.ticketId);
    }

    public String getFullKey() {
        return buildTicketKey(this.headCode, this.storeCode, this.ticketId, this.busiDate, this.seqNo, this.slipSeqNo);
    }

    public String toDataString() {
        return new StringBuffer().append(this.ticketType).append(separator).append(this.headCode).append(separator).append(this.storeCode).append(separator).append(this.ticketId).append(separator).append(this.expiration).append(separator).append(this.busiDate).append(separator).append(this.seqNo).append(separator).append(this.slipSeqNo).append(separator).append(this.checked).append(separator).append(this.confirmed).toString();
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    @Override
    public String toString() {
        return "Type: " + this.ticketType + " ID:" + this.ticketId + " expiration:" + this.expiration;
    }

    /**
     * Unlike setConfirmed, this calls the repository's saveRecordsAndRefresh rather than
     * saveRecords.
     */
    public void setChecked(boolean z) {
        this.checked = z;
        CLApplication.instance.getRepository().saveRecordsAndRefresh(this);
    }

    public void setConfirmed(boolean z) {
        this.confirmed = z;
        CLApplication.instance.getRepository().saveRecords(this);
    }
}
