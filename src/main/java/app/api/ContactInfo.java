/*
 * Holds a validation flag and a list of message entries. As each entry's afterLoad runs, it
 * URL-decodes its text and records it in the class-wide messages map, keyed by entry id.
 */
package app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class ContactInfo extends BaseModel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * This map is shared by every ContactInfo load. A later entry with the same id replaces the
	 * earlier message, and nothing here clears the map.
	 */
	public static HashMap<String, String> messages = new HashMap<String, String>();
	public static String PHONE_TYPE = "PHONE";
	public static String EMAIL_TYPE = "EMAIL";
	
	@FieldMapping(name="validation_flag", type=MapperType.TextAsBool)
	public boolean validationFlag;
	@FieldMapping(name="info", type=MapperType.TagAsList, clazz=MessageEntry.class)
	public ArrayList<MessageEntry> infoList;

	public ContactInfo() {
		super();
	}
	
	@Override
	public void afterLoad() {
	}

	public static class MessageEntry extends BaseModel {
		private static final long serialVersionUID = 1L;

		@FieldMapping(name="id", type=MapperType.AttrAsText)
		public String entryId;
		@FieldMapping(name="message", type=MapperType.AttrAsText)
		public String entryMessage;

		@Override
		public void afterLoad() {
			try {
				// Decoding turns '+' into a space and %XX sequences into UTF-8 characters; for
				// example, "a%20b+c" becomes "a b c".
				if (entryMessage != null)
					entryMessage = URLDecoder.decode(entryMessage, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			messages.put(entryId, entryMessage);
		}
	}
	
}
