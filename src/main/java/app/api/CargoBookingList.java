/*
 * Booking list mapped from a request flag and repeated cargobooking elements, each holding request
 * date text and repeated timezone elements with a code and a name. Only CargoBooking derives a
 * field after loading, parsing its request date as yyyyMMdd.
 */
package app.api;

import java.util.ArrayList;
import java.util.Date;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class CargoBookingList extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.TextAsBool, name="requestflag")
	public boolean requested;
	@FieldMapping(type=MapperType.TagAsList, name="cargobooking", clazz=CargoBooking.class)
	public ArrayList<CargoBooking> cargoBookings;
	
	@Override
	public void afterLoad(){
	}
	
	public static class Zone extends BaseModel{
		private static final long serialVersionUID = 1L;
		@FieldMapping(type=MapperType.AttrAsText, name="code")
		public String zoneCode;
		@FieldMapping(type=MapperType.AttrAsText, name="name")
		public String zoneName;

		@Override
		public void afterLoad(){
		}
	}
	
	public static class CargoBooking extends BaseModel{
		private static final long serialVersionUID = 1L;
		@FieldMapping(type=MapperType.AttrAsText, name="requestdate")
		public String requestDate;
		@FieldMapping(type=MapperType.TagAsList, name="timezone", clazz=Zone.class)
		public ArrayList<Zone> zones;
		
		/**
		 * Null when requestDate is missing or does not start with a valid yyyyMMdd.
		 */
		public Date parsedRequestDate;
		
		@Override
		public void afterLoad(){
			parsedRequestDate=parseDate(requestDate);
		}
	}
}
