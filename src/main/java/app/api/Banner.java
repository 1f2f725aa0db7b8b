/*
 * Banner content mapped from four attributes (title, content text, link url and button text);
 * afterLoad is empty since no field is derived.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class Banner extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.AttrAsText, name="title")
	public String title;
	@FieldMapping(type=MapperType.AttrAsText, name="content")
	public String content;
	@FieldMapping(type=MapperType.AttrAsText, name="url")
	public String url;
	@FieldMapping(type=MapperType.AttrAsText, name="btntext")
	public String buttonText;
	
	@Override
	public void afterLoad(){
	}
}
