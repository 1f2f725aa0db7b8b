/*
 * Result of a signup check: a presence value, a validation flag and a list of info messages. As
 * each Message finishes loading, it URL-decodes its text and stores it in the static messages map
 * under its id. That map therefore gathers messages across every loaded check, and a later message
 * with the same id replaces the earlier one.
 */
package app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class SignupCheck extends BaseModel {
	private static final long serialVersionUID = 1L;
	public static HashMap<String, String> messages=new HashMap<String, String>();
	@FieldMapping(type=MapperType.TextAsInt, name="presence")
	public int presence;
	@FieldMapping(type=MapperType.TextAsBool, name="validation_flag")
	public boolean validated;
	@FieldMapping(type=MapperType.TagAsList, name="info", clazz=Message.class)
	public ArrayList<Message> infos;

	public static String KEY_NAME="NAME",
			KEY_FURIGANA="FURIGANA",
			KEY_PHONE="PHONE",
			KEY_SEX="SEX",
			KEY_ZIP="ZIP",
			KEY_ADDRESS1="ADDRESS1",
			KEY_ADDRESS2="ADDRESS2",
			KEY_BIRTHDAY="BIRTHDAY",
			KEY_EMAIL="EMAIL",
			
			KEY_PASSWORD="PASSWORD",
			KEY_REPASSWORD="REPASSWORD";
			
	public static class Message extends BaseModel {
		private static final long serialVersionUID = 1L;
		@FieldMapping(type=MapperType.AttrAsText, name="id")
		public String key;
		@FieldMapping(type=MapperType.AttrAsText, name="message")
		public String message;
		
		@Override
		public void afterLoad(){
			try{
				// Messages arrive URL-encoded as UTF-8; an info without a message is kept with a null
				// message.
				if(this.message!=null)
					this.message=URLDecoder.decode(this.message, "utf-8");
			}catch(UnsupportedEncodingException e){}
			// Runs even when key or message is null, since HashMap accepts null keys and values.
			messages.put(key, message);
		}
	}

	@Override
	public void afterLoad(){
	}
}
