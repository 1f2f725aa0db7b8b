/*
 * Detailed coupon view mapped from element text: points gained and acquired, head and store names,
 * title, body as text and as HTML, image url, coupon barcode and count.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

/**
 * Coupon detail read from text elements; its dates are handled as in Coupon.
 */
public class CouponDetail extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.TextAsInt, name="getpoint")
	public int pointsGained;
	@FieldMapping(type=MapperType.TextAsInt, name="acquiredpoint")
	public int pointsAcquired;
	@FieldMapping(type=MapperType.TextAsText, name="head_name")
	public String headName;
	@FieldMapping(type=MapperType.TextAsText, name="store_name")
	public String storeName;
	@FieldMapping(type=MapperType.TextAsText, name="start_date")
	public String startDateText;
	@FieldMapping(type=MapperType.TextAsText, name="end_date")
	public String endDateText;
	@FieldMapping(type=MapperType.TextAsText, name="title")
	public String title;
	@FieldMapping(type=MapperType.TextAsText, name="text")
	public String text;
	@FieldMapping(type=MapperType.TextAsText, name="html")
	public String html;
	@FieldMapping(type=MapperType.TextAsText, name="image_url")
	public String imageUrl;
	@FieldMapping(type=MapperType.TextAsText, name="couponbarcode")
	public String couponBarcode;
	@FieldMapping(type=MapperType.TextAsInt, name="count")
	public int count;
	
	@Override
	public void afterLoad(){
		// The Dates are parsed from the raw yyyyMMdd text first, and only then are the text fields
		// replaced by formatDate output, which is null wherever parsing failed.
		this.startDate=parseDate(startDateText);
		this.endDate=parseDate(endDateText);
		this.startDateText=formatDate(this.startDate);
		this.endDateText=formatDate(this.endDate);
	}
}
