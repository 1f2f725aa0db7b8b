/*
 * Home address mapped from the zip, two address line and incorporateid attributes; nothing is
 * derived after loading, so afterLoad is empty.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class HomeAddress extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.AttrAsText, name="zip")
	public String zipCode;
	@FieldMapping(type=MapperType.AttrAsText, name="address1")
	public String addressLine1;
	@FieldMapping(type=MapperType.AttrAsText, name="address2")
	public String addressLine2;
	@FieldMapping(type=MapperType.AttrAsText, name="incorporateid")
	public String incorporateId;
	
	@Override
	public void afterLoad(){
	}
}
