/*
 * Represents one slip in a history list: codes, names and numbers, raw take and finish date and
 * time strings, and a status code, all mapped from attributes. afterLoad turns the raw date and
 * time pairs into Date values and display text. It also stores the key built by
 * PushTicket.buildEntryKey, which getEntryKey returns, so these values exist only after afterLoad
 * has run. Static helpers translate a status code into an icon resource, a label resource, or a
 * finished check.
 */
package app.api;

import java.util.Date;

import app.annotations.Computed;
import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class SlipRecord extends BaseModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Status codes as sent in the status attribute. Codes 2, 4 and 5 are deprecated, but
	 * labelForStatus still maps them.
	 */
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_RECEIVED = 1;
	@Deprecated
	public static final int STATUS_HELD = 2;
	public static final int STATUS_GOT = 3;
	@Deprecated
	public static final int STATUS_ISSUED = 4;
	@Deprecated
	public static final int STATUS_CLOSED = 5;
	public static final int STATUS_CANCELED = 6;

	public static final String DATETIME_TAG = "datetime";

	@FieldMapping(name="headcode", type=MapperType.AttrAsText) 
	public String headCode;
	@FieldMapping(name="storecode", type=MapperType.AttrAsText)
	public String storeCode;
	@FieldMapping(name="head_name", type=MapperType.AttrAsText)
	public String headName;
	@FieldMapping(name="store_name", type=MapperType.AttrAsText)
	public String storeName;
	@FieldMapping(name="slipno", type=MapperType.AttrAsText)
	public String slipNo;
	@FieldMapping(name="takedate", type=MapperType.AttrAsText)
	public String takeDateRaw;
	/**
	 * Defaults to "000000", so the time passed to parseDateAndTime is "000000" rather than null
	 * when nothing overwrites it.
	 */
	@FieldMapping(name="taketime", type=MapperType.AttrAsText)
	public String takeTime = "000000";
	@FieldMapping(name="finishdate", type=MapperType.AttrAsText)
	public String finishDateRaw;
	@FieldMapping(name="finishtime", type=MapperType.AttrAsText)
	public String finishTime = "000000";
	@FieldMapping(name="status", type=MapperType.AttrAsInt)
	public int status;
	@FieldMapping(name="busidate", type=MapperType.AttrAsText)
	public String businessDate;
	@FieldMapping(name="seqno", type=MapperType.AttrAsText)
	public String seqNo;
	@FieldMapping(name="ref", type=MapperType.AttrAsBool)
	public boolean isReference;
	@FieldMapping(name="reserveflag", type=MapperType.AttrAsBool)
	public boolean reserveFlag;
	@FieldMapping(name="slipseqno", type=MapperType.AttrAsText)
	public String slipSeqNo;
	@FieldMapping(name="paymentflag", type=MapperType.AttrAsBool)
	public boolean paymentFlag;
	@FieldMapping(name="deliveryflag", type=MapperType.AttrAsBool)
	public boolean deliveryFlag;
	@FieldMapping(name="lockerflag", type=MapperType.AttrAsInt)
	public int lockerFlag;
	@FieldMapping(name="lockercheck", type=MapperType.AttrAsBool)
	public boolean lockerCheck;
	
	public String takeDateText;

	//仮想項目
	@Computed
	public Date datetime;
	//仮想項目
	public Date finishDate;
	public String finishDateText;
	public boolean active;

	public SlipRecord() {
		super();
	}
	
	/**
	 * Returns 0 for STATUS_UNKNOWN and for every code without an icon, so 0 means no icon. That
	 * includes the deprecated 2, 4 and 5 and any unlisted value such as 9.
	 */
	public static int iconForStatus(int status) {
		int icon = 0;
		if (status == STATUS_UNKNOWN) {
			icon = 0;
		} else if (status == STATUS_RECEIVED) {// STATUS_RECEIVED
			icon = R.drawable.ic_status_received;
		} else if (status == STATUS_GOT) {
			icon = R.drawable.ic_status_got;
		} else if (status == STATUS_CANCELED) {
			icon = R.drawable.ic_status_canceled;
		}
		
		return icon;
	}

	/**
	 * Unlike iconForStatus, every code gets a string: 0 and any unrecognised value such as 9 both
	 * yield history_status_unknown.
	 */
	public static int labelForStatus(int status) {
		int label = 0;
		if (status == STATUS_UNKNOWN) {
			label = R.string.history_status_unknown;
		} else if (status == STATUS_RECEIVED) {// STATUS_RECEIVED
			label = R.string.history_status_1;
		} else if (status == STATUS_RECEIVED) {// STATUS_RECEIVED
			label = R.string.history_status_1;
		} else if (status == STATUS_HELD) {// STATUS_HELD
			label = R.string.history_status_2;
		} else if (status == STATUS_GOT) {// STATUS_GOT
			label = R.string.history_status_3;
		} else if (status == STATUS_ISSUED) {// STATUS_ISSUED
			label = R.string.history_status_4;
		} else if (status == STATUS_CLOSED) {// STATUS_CLOSED
			label = R.string.history_status_5;
		} else if (status == STATUS_CANCELED) {// STATUS_CANCELED
			label = R.string.history_status_6;
		} else {
			label = R.string.history_status_unknown;
		}
		
		return label;
	}

	@Override
	public void afterLoad() {
		datetime = parseDateAndTime(takeDateRaw, takeTime);
		takeDateText = formatDateTime(datetime);
		finishDate = parseDateAndTime(finishDateRaw, finishTime);
		finishDateText = formatDateTime(finishDate);
		
		// Runs after the date fields are filled, so buildEntryKey receives this record with its
		// parsed dates already set.
		statusLabel = buildEntryKey();
	}

	private String buildEntryKey() {
		return PushTicket.buildEntryKey(this);
	}
	
	/**
	 * Holds the value from buildEntryKey that getEntryKey returns; it is null until afterLoad
	 * runs.
	 */
	private String statusLabel;
	
	public String getEntryKey() {
		return statusLabel;
	}
	
	public int getStatusIconId() {
		return iconForStatus(status);
	}
	public int getStatusTextId() {
		return labelForStatus(status);
	}
	
	public boolean isCompleted() {
		return isFinishedStatus(status);
	}
	
	/**
	 * Only STATUS_GOT (3) and STATUS_CANCELED (6) count as finished; STATUS_RECEIVED and the
	 * deprecated codes do not.
	 */
	public static boolean isFinishedStatus(int status) {
		return status == STATUS_GOT || status == STATUS_CANCELED;
	}
	
}
