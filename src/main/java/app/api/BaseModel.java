/*
 * Base of every mapped model: it gives subclasses shared date formats, a weekday lookup, parsers
 * that turn compact digit strings into Dates, and startDate and endDate fields to fill. The
 * formats are built once in the static block from the running application's string resources, so
 * this class cannot be loaded before that application instance exists. Subclasses implement
 * afterLoad to derive fields from mapped ones, often by calling the parse helpers and then, as
 * Coupon does, the format helpers.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.annotations.DateField;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

@SuppressLint("SimpleDateFormat")
public abstract class BaseModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final SimpleDateFormat monthFormat, timeFormat;
	public static final SimpleDateFormat dateFormat, dateTimeFormat;
	/**
	 * Plain String.format patterns rather than SimpleDateFormats; they receive the date text, the
	 * weekday name and, for the date-time one, the time text, in that order.
	 */
	public static final String weekDateTimeFormat, weekDateFormat;
	private static String[] weekdayNames;
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so it indexes weekdayNames
	 * directly and slot 0 is never read; the default time zone decides the day.
	 */
	public static String weekdayOf(Date date){
		if(date==null)return null;
		Calendar cal=Calendar.getInstance();
		cal.setTime(date);
		int weekday=cal.get(Calendar.DAY_OF_WEEK);
		return weekdayNames[weekday];
	}
	
	static{
		Resources rsc=CLApplication.instance.getResources();
		
		monthFormat=new SimpleDateFormat(rsc.getString(R.string.common_sdf_local_yyyymm));
		timeFormat=new SimpleDateFormat(rsc.getString(R.string.common_sdf_hhmm_format));
		dateFormat=new SimpleDateFormat(rsc.getString(R.string.common_sdf_yyyymmdd_format));
		dateTimeFormat=new SimpleDateFormat(rsc.getString(R.string.common_sdf_yyyymmdd_hhmm_format));
		weekDateTimeFormat=rsc.getString(R.string.common_day_weak_datetime_format);
		weekDateFormat=rsc.getString(R.string.common_day_weak_date_format);
		weekdayNames=new String[]{"N/A", "日", "月", "火", "水", "木", "金", "土"};
	}
	/**
	 * True only for null or zero length; a string of spaces counts as not empty.
	 */
	public static boolean isEmpty(String str){
		return str==null || str.length()==0;
	}
	
	public String formatDateWithWeekday(Date date){
		if(date==null)return null;
		return String.format(BaseModel.weekDateFormat, BaseModel.dateFormat.format(date), BaseModel.weekdayOf(date));
	}
	public String formatDate(Date date){
		if(date==null)return null;
		return BaseModel.dateFormat.format(date);
	}
	public String formatDateTimeWithWeekday(Date date){
		if(date==null)return null;
		return String.format(BaseModel.weekDateTimeFormat, BaseModel.dateFormat.format(date), BaseModel.weekdayOf(date), BaseModel.timeFormat.format(date));
	}
	public String formatDateTime(Date date){
		if(date==null)return null;
		return BaseModel.dateTimeFormat.format(date);
	}
	
	public final String startDateKey="startDate";
	public final String endDateKey="endDate";
	
	/**
	 * BaseModel never sets these itself; subclasses such as Coupon fill them in afterLoad.
	 */
	@DateField
	public Date startDate;
	@DateField
	public Date endDate;
	
	public abstract void afterLoad();
	
	
	/**
	 * Reads the first eight characters as yyyyMMdd and ignores the rest; clear() drops the current
	 * time so the result is local midnight. Null input, fewer than eight characters or non-digits
	 * return null, while an out-of-range month or day rolls over instead of failing because
	 * Calendar is lenient by default.
	 */
	public Date parseDate(String dateString){
		Calendar cal=Calendar.getInstance();
		
		try{
			String _y=dateString.substring(0, 4),
				_m=dateString.substring(4, 6),
				_d=dateString.substring(6, 8);
			cal.clear();
			cal.set(Integer.parseInt(_y) , Integer.parseInt(_m)-1, Integer.parseInt(_d));
		}catch(Exception e){
			return null;
		}
		
		return cal.getTime();
	}

	/**
	 * Like parseDate but needs at least fourteen characters, yyyyMMddHHmmss, with the hour taken
	 * as 24-hour.
	 */
	public Date parseDateTime(String dateString){
		Calendar cal=Calendar.getInstance();
		
		try{
			String _y=dateString.substring(0, 4),
				_m=dateString.substring(4, 6),
				_d=dateString.substring(6, 8),
				_hh=dateString.substring(8, 10),
				_mm=dateString.substring(10, 12),
				_ss=dateString.substring(12, 14);
			cal.clear();
			cal.set(Integer.parseInt(_y) , Integer.parseInt(_m)-1, Integer.parseInt(_d),
					Integer.parseInt(_hh),Integer.parseInt(_mm),Integer.parseInt(_ss));
		}catch(Exception e){
			return null;
		}
		
		return cal.getTime();
	}

	/**
	 * Date part as in parseDate; the time is HHmm, and seconds come from characters 4 to 6 only
	 * when the time is longer than four characters, otherwise "00". A five-character time makes
	 * that substring throw, so null is returned.
	 */
	public Date parseDateAndTime(String dateString, String timeString){
		Calendar cal=Calendar.getInstance();
		
		try{
			String _y=dateString.substring(0, 4),
				_m=dateString.substring(4, 6),
				_d=dateString.substring(6, 8),
				
				_hh=timeString.substring(0, 2),
				_mm=timeString.substring(2, 4),
				_ss=(timeString.length()>4)?timeString.substring(4, 6):"00";
			cal.clear();
			cal.set(Integer.parseInt(_y) , Integer.parseInt(_m)-1, Integer.parseInt(_d),
					Integer.parseInt(_hh),Integer.parseInt(_mm),Integer.parseInt(_ss));
		}catch(Exception e){
			return null;
		}
		
		return cal.getTime();
	}
}
