/*
 * Models a delivery request response: a request flag, a list of requested dates each with its time
 * slots, and a delivery item holding slip lines. The afterLoad methods of DateEntry and SlipItem
 * turn raw date and time strings into a parsed date and a display label, reading the mapped
 * fields, so they must run after those fields are set. The other types only carry mapped values.
 */
package app.api;

import java.util.ArrayList;
import java.util.Date;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class DeliveryReceipt extends BaseModel {

	private static final long serialVersionUID = 1L;
	
	@FieldMapping(name = "requestflag", type = MapperType.TextAsInt)
	public int requestFlag;
	
	@FieldMapping(name = "date", type = MapperType.TagAsList, clazz=DateEntry.class)
	public ArrayList<DateEntry> dates;
	
	@FieldMapping(name="delivery_item", type=MapperType.TagAsClass, clazz=DeliveryItem.class)
	public DeliveryItem deliveryItem;
	@FieldMapping(name="delivery_item_text", type=MapperType.TextAsText)
	public String deliveryItemText;

	public DeliveryReceipt() {
		super();
	}
	
	@Override
	public void afterLoad() {
	}
	
	/**
	 * One requestable date; timeSlots lists the slots offered for it.
	 */
	public static class DateEntry extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name = "requestdate", type = MapperType.AttrAsText)
		public String requestDate;
		@FieldMapping(name = "timezone", type = MapperType.TagAsList, clazz=TimeSlot.class)
		public ArrayList<TimeSlot> timeSlots;
		
		/**
		 * Set by afterLoad from requestDate, so it holds a value only after afterLoad has run.
		 */
		public Date parsedDate;

		@Override
		public void afterLoad() {
			parsedDate = parseDate(requestDate);
		}
	}

	/**
	 * A slot with its code, display name, and start and end times, all kept as text.
	 */
	public static class TimeSlot extends BaseModel {
		private static final long serialVersionUID = 1L;
		
		@FieldMapping(name = "code", type = MapperType.AttrAsText)
		public String code;
		@FieldMapping(name = "name", type = MapperType.AttrAsText)
		public String name;
		@FieldMapping(name = "starttime", type = MapperType.AttrAsText)
		public String startTime;
		@FieldMapping(name = "endtime", type = MapperType.AttrAsText)
		public String endTime;

		@Override
		public void afterLoad() {
		}
	}
	
	public static class DeliveryItem extends BaseModel {
		private static final long serialVersionUID = 1L;
		
		@FieldMapping(name = "item", type = MapperType.TagAsList, clazz=SlipItem.class)
		public ArrayList<SlipItem> items;
		
		@Override
		public void afterLoad() {
		}
	}
	
	public static class SlipItem extends BaseModel {
		private static final long serialVersionUID = 1L;
		
		@FieldMapping(name="busidate", type=MapperType.AttrAsText)
		public String businessDate;
		@FieldMapping(name="slipno", type=MapperType.AttrAsText)
		public String slipNo;
		@FieldMapping(name="seqno", type=MapperType.AttrAsText)
		public String seqNo;
		@FieldMapping(name="slipseqno", type=MapperType.AttrAsText)
		public String slipSeqNo;
		@FieldMapping(name="tagno", type=MapperType.AttrAsText)
		public String tagNo;
		@FieldMapping(name="multicharname", type=MapperType.AttrAsText)
		public String multiCharName;
		@FieldMapping(name="pluraltag", type=MapperType.AttrAsText)
		public String pluralTag;
		@FieldMapping(name="deliverydate", type=MapperType.AttrAsText)
		public String deliveryDate;
		@FieldMapping(name="deliverytime", type=MapperType.AttrAsText)
		public String deliveryTime;
		@FieldMapping(name="lineno", type=MapperType.AttrAsText)
		public String lineNo;
		
		/**
		 * Display label for this line's delivery date and time, built in afterLoad.
		 */
		public String slotLabel;
		
		@Override
		public void afterLoad() {
			// deliveryTime is combined with deliveryDate first. The date-only path below uses
			// deliveryDate alone, so slotLabel ends up null only when both attempts fail to
			// format.
			Date dateTime = parseDateAndTime(deliveryDate, deliveryTime);
			slotLabel = formatDateTime(dateTime);
			// 日時を整形できなければ日付のみを使う
			if (slotLabel == null) {
				slotLabel = formatDate(parseDate(deliveryDate));
			}
		}
	}

}
