/*
 * Coupon mapped from attributes; afterLoad parses the raw start and end date text into the
 * inherited startDate and endDate, then overwrites that text with the shared dateFormat output, so
 * after loading the text fields hold display form rather than what was received.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class Coupon extends BaseModel {
	private static final long serialVersionUID = 1L;
	
	final public static String DATE_PATTERN="yyyy/MM/dd";
	
	@FieldMapping(type=MapperType.AttrAsText, name="headcode")
	public String headCode;
	@FieldMapping(type=MapperType.AttrAsText, name="couponid")
	public String couponId;
	@FieldMapping(type=MapperType.AttrAsText, name="start_date")
	public String startDateText;
	@FieldMapping(type=MapperType.AttrAsText, name="end_date")
	public String endDateText;
	@FieldMapping(type=MapperType.AttrAsText, name="head_name")
	public String headName;
	@FieldMapping(type=MapperType.AttrAsText, name="title")
	public String title;
	@FieldMapping(type=MapperType.AttrAsText, name="image_url")
	public String imageUrl;
	@FieldMapping(type=MapperType.AttrAsBool, name="used_flag")
	public boolean used;
	@FieldMapping(type=MapperType.AttrAsBool, name="ref")
	public boolean referenced;
	@FieldMapping(type=MapperType.AttrAsInt, name="count")
	public int count;
	@FieldMapping(type=MapperType.AttrAsInt, name="remaining")
	public int remaining;
	
	/**
	 * Not mapped and never set in this class, so it stays false until assigned from outside.
	 */
	public boolean available;
	
	@Override
	public void afterLoad(){
		startDate=parseDate(startDateText);
		endDate=parseDate(endDateText);
		
		// Must follow the parsing; a date that failed to parse leaves both the Date and its text
		// null.
		startDateText=formatDate(startDate);
		endDateText=formatDate(endDate);
	}
}
