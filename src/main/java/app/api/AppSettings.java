/*
 * Holds the settings read from the android element, whose id and version attributes fill the
 * nested Platform; neither class derives anything after loading, so both afterLoad methods are
 * empty.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class AppSettings extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.TagAsClass, name="android", clazz=Platform.class)
	public Platform platform;
	
	@Override
	public void afterLoad(){
	}
	
	public static class Platform extends BaseModel {
		private static final long serialVersionUID = 1L;
		@FieldMapping(type=MapperType.AttrAsText, name="id")
		public String platformId;
		@FieldMapping(type=MapperType.AttrAsText, name="version")
		public String platformVersion;
		
		@Override
		public void afterLoad(){
		}
	}
}
