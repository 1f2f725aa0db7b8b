/*
 * Models one sales receipt as a tree of mapped values. At the top level are point counts, icon
 * flags, invoice, store phone and barcode. Nested blocks hold totals, receivables, reservation
 * slots, tax lines, payment parameters, sold items and locker dates. Each nested type is bound to
 * its own tag through its FieldMapping annotations. Only ReserveSlot and DateCount derive anything
 * in afterLoad, turning requestDate into parsedDate; the other afterLoad bodies are empty. The one
 * query method, isStorePhoneEmpty, treats a null phone and an empty phone the same.
 */
package app.api;

import java.util.ArrayList;
import java.util.Date;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class SalesReceipt extends BaseModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns a fresh receipt whose saleBody is already an empty list and whose nested blocks are
	 * null.
	 */
	public static SalesReceipt create() {
		return new SalesReceipt();
	}
	
	/**
	 * Both point values are read from element text via TextAsInt, unlike the nested blocks, whose
	 * numbers are read from attributes via AttrAsInt.
	 */
	@FieldMapping(name="getpoint", type=MapperType.TextAsInt)
	public int getPoint;
	@FieldMapping(name="acquiredpoint", type=MapperType.TextAsInt)
	public int acquiredPoint;
	
	@FieldMapping(name="receivableiconflag", type=MapperType.TextAsBool)
	public boolean receivableIconFlag;
	@FieldMapping(name="outordericonflag", type=MapperType.TextAsBool)
	public boolean outOrderIconFlag;
	@FieldMapping(name="onaccounticonflag", type=MapperType.TextAsBool)
	public boolean onAccountIconFlag;
	@FieldMapping(name="paymenticonflag", type=MapperType.TextAsBool)
	public boolean paymentIconFlag;
	
	@FieldMapping(name="invoice", type=MapperType.AttrAsText)
	public String invoice;
	@FieldMapping(name="store_phone", type=MapperType.AttrAsText)
	public String storePhone;
	@FieldMapping(name="barcode", type=MapperType.AttrAsText)
	public String barcode;
	
	/**
	 * These nested block fields have no initializer, so each stays null until something assigns
	 * it.
	 */
	@FieldMapping(name="total", type=MapperType.TagAsClass, clazz=TotalInfo.class)
	public TotalInfo total;
	@FieldMapping(name="receivable", type=MapperType.TagAsClass, clazz=ReceivableInfo.class)
	public ReceivableInfo receivable;
	@FieldMapping(name="reserve", type=MapperType.TagAsClass, clazz=ReserveInfo.class)
	public ReserveInfo reserve;
	
	@FieldMapping(name="taxinfo", type=MapperType.TagAsClass, clazz=TaxInfo.class)
	public TaxInfo taxInfo;
	@FieldMapping(name="payment", type=MapperType.TagAsClass, clazz=PaymentInfo.class)
	public PaymentInfo payment;
	@FieldMapping(name="sale_body", type=MapperType.TagAsList, clazz=ItemDetail.class)
	public ArrayList<ItemDetail> saleBody = new ArrayList<ItemDetail>();
	@FieldMapping(name="locker", type=MapperType.TagAsClass, clazz=LockerInfo.class)
	public LockerInfo locker;
	
	@Override
	public void afterLoad() {

	}
	
	public boolean isStorePhoneEmpty() {
		// Whitespace such as " " counts as a present number; only null and "" count as empty.
		return storePhone == null || storePhone.equals("");
	}

	public static class ReceivableInfo extends BaseModel {
		private static final long serialVersionUID = 1L;

		/**
		 * Both rests start at Integer.MAX_VALUE, so a receipt where nothing assigns them reads as
		 * a huge remaining amount rather than 0. A real 0 therefore stays distinguishable from a
		 * value that was never set.
		 */
		@FieldMapping(name="receivablerest", type=MapperType.AttrAsInt)
		public int receivableRest = Integer.MAX_VALUE;
		@FieldMapping(name="onaccountrest", type=MapperType.AttrAsInt)
		public int onAccountRest = Integer.MAX_VALUE;
		@FieldMapping(name="message", type=MapperType.AttrAsText)
		public String message;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * Reservation block: display and reserve flags, an int buffer time and the list of reservable
	 * dates.
	 */
	public static class ReserveInfo extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="visibleflag", type=MapperType.AttrAsBool)
		public boolean visibleFlag;
		@FieldMapping(name="reserveflag", type=MapperType.AttrAsBool)
		public boolean reserveFlag;
		@FieldMapping(name="buffertime", type=MapperType.AttrAsInt)
		public int bufferTime;
		@FieldMapping(name="reserve_date", type=MapperType.TagAsList, clazz=ReserveSlot.class)
		public ArrayList<ReserveSlot> reserveDates;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * One reservable date with its time window and the reserve_time values listed for it.
	 */
	public static class ReserveSlot extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="requestdate", type=MapperType.AttrAsText)
		public String requestDate;
		@FieldMapping(name="starttime", type=MapperType.AttrAsText)
		public String startTime;
		@FieldMapping(name="endtime", type=MapperType.AttrAsText)
		public String endTime;
		@FieldMapping(name="reserve_time", type=MapperType.TagAsList, clazz=ValueItem.class)
		public ArrayList<ValueItem> reserveTimes;

		public Date parsedDate;

		/**
		 * These four counts have no FieldMapping and are not set by afterLoad, so they start at 0
		 * and hold whatever other code assigns.
		 */
		public int availableCount;
		public int reservedCount;
		public int capacityCount;
		public int queuedCount;

		@Override
		public void afterLoad() {
			// parsedDate is derived here from requestDate, so changing requestDate later does not
			// update it until afterLoad runs again.
			parsedDate = parseDate(requestDate);
		}
	}

	/**
	 * A date paired with a count. The count is kept as text and is not parsed to a number here,
	 * unlike the int attributes elsewhere in this receipt.
	 */
	public static class DateCount extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="requestdate", type=MapperType.AttrAsText)
		public String requestDate;
		@FieldMapping(name="count", type=MapperType.AttrAsText)
		public String count;

		public Date parsedDate;

		@Override
		public void afterLoad() {
			parsedDate = parseDate(requestDate);
		}
	}

	public static class TaxInfo extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="message", type=MapperType.AttrAsText)
		public String message;
		/**
		 * Tax block: a message plus one TaxEntry for each taxitem tag.
		 */
		@FieldMapping(name="taxitem", type=MapperType.TagAsList, clazz=TaxEntry.class)
		public ArrayList<TaxEntry> taxItems;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * One tax line: division code, rate, tax amount and sales amount, all parsed as ints from
	 * attributes.
	 */
	public static class TaxEntry extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="taxdivi", type=MapperType.AttrAsInt)
		public int taxDivision;
		@FieldMapping(name="taxrate", type=MapperType.AttrAsInt)
		public int taxRate;
		@FieldMapping(name="taxsum", type=MapperType.AttrAsInt)
		public int taxSum;
		@FieldMapping(name="salesum", type=MapperType.AttrAsInt)
		public int saleSum;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * Payment block: point-payment and point-default flags, the credit kind as text, and a list of
	 * extra parameters.
	 */
	public static class PaymentInfo extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="pointpaymentflag", type=MapperType.AttrAsBool)
		public boolean pointPaymentFlag;
		@FieldMapping(name="creditkind", type=MapperType.AttrAsText)
		public String creditKind;
		@FieldMapping(name="pointdefaultflag", type=MapperType.AttrAsBool)
		public boolean pointDefaultFlag;
		/**
		 * Free-form name/value pairs carried with the payment block.
		 */
		@FieldMapping(name="params", type=MapperType.TagAsList, clazz=ParamEntry.class)
		public ArrayList<ParamEntry> params;

		@Override
		public void afterLoad() {
		}
	}

	public static class ParamEntry extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="name", type=MapperType.AttrAsText)
		public String name;
		@FieldMapping(name="value", type=MapperType.AttrAsText)
		public String value;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * Locker block: a visibility flag, the end time and item limit kept as text, a message, and
	 * per-date counts as DateCount entries.
	 */
	public static class LockerInfo extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="visibleflag", type=MapperType.AttrAsBool)
		public boolean visibleFlag;
		@FieldMapping(name="endtime", type=MapperType.AttrAsText)
		public String endTime;
		@FieldMapping(name="maxitemqty", type=MapperType.AttrAsText)
		public String maxItemQty;
		@FieldMapping(name="message", type=MapperType.AttrAsText)
		public String message;
		@FieldMapping(name="date", type=MapperType.TagAsList, clazz=DateCount.class)
		public ArrayList<DateCount> dates;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * Totals block of integer sums and cash-ticket amount and name pairs numbered 1 to 5, with a
	 * list of named account sums. Every number is read from an attribute as an int.
	 */
	public static class TotalInfo extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="cashticketname2", type=MapperType.AttrAsText)
		public String cashTicketName2;
		@FieldMapping(name="cashticketname3", type=MapperType.AttrAsText)
		public String cashTicketName3;
		@FieldMapping(name="cashticketname4", type=MapperType.AttrAsText)
		public String cashTicketName4;
		@FieldMapping(name="cashticketname5", type=MapperType.AttrAsText)
		public String cashTicketName5;
		@FieldMapping(name="cashsum", type=MapperType.AttrAsInt)
		public int cashSum;
		@FieldMapping(name="change", type=MapperType.AttrAsInt)
		public int change;
		@FieldMapping(name="accountsum", type=MapperType.TagAsList, clazz=AccountSum.class)
		public ArrayList<AccountSum> accountSums;
		
		@FieldMapping(name="message", type=MapperType.AttrAsText)
		public String message;
		@FieldMapping(name="subtotalsum", type=MapperType.AttrAsInt)
		public int subtotalSum;
		
		@FieldMapping(name="detailcounts", type=MapperType.AttrAsInt)
		public int detailCounts;
		@FieldMapping(name="discsum", type=MapperType.AttrAsInt)
		public int discSum;
		@FieldMapping(name="intaxsum", type=MapperType.AttrAsInt)
		public int inTaxSum;
		@FieldMapping(name="extaxsum", type=MapperType.AttrAsInt)
		public int exTaxSum;
		@FieldMapping(name="oddsdiscsum", type=MapperType.AttrAsInt)
		public int oddsDiscSum;
		@FieldMapping(name="onaccountsum1", type=MapperType.AttrAsInt)
		public int onAccountSum1;
		@FieldMapping(name="totalsum", type=MapperType.AttrAsInt)
		public int totalSum;
		
		@FieldMapping(name="cashticket1", type=MapperType.AttrAsInt)
		public int cashTicket1;
		@FieldMapping(name="cashticket2", type=MapperType.AttrAsInt)
		public int cashTicket2;
		@FieldMapping(name="cashticket3", type=MapperType.AttrAsInt)
		public int cashTicket3;
		@FieldMapping(name="cashticket4", type=MapperType.AttrAsInt)
		public int cashTicket4;
		@FieldMapping(name="cashticket5", type=MapperType.AttrAsInt)
		public int cashTicket5;
		@FieldMapping(name="cashticketname1", type=MapperType.AttrAsText)
		public String cashTicketName1;

		@Override
		public void afterLoad() {
		}
	}

	/**
	 * One named sum within the totals block.
	 */
	public static class AccountSum extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="sumvalue", type=MapperType.AttrAsInt)
		public int sumValue;
		@FieldMapping(name="sumname", type=MapperType.AttrAsText)
		public String sumName;
		
		@Override
		public void afterLoad() {
		}
	}

	/**
	 * A single text value, used here for each reserve_time entry of a ReserveSlot.
	 */
	public static class ValueItem extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="value", type=MapperType.AttrAsText)
		public String value;

		@Override
		public void afterLoad() {
		}
	}
	
}
