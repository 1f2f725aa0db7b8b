/*
 * Model carrying four values read by name from attributes: three integer flags and an online URL
 * as text; afterLoad needs no post-processing.
 */
package app.api.session;

import app.api.BaseModel;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class UpdateInfo extends BaseModel {

	@Override
	public void afterLoad() {

	}
	
	@FieldMapping(name = "new", type = MapperType.AttrAsInt)
	public int isNew;
	@FieldMapping(name = "takeover", type = MapperType.AttrAsInt)
	public int isTakeover;
	@FieldMapping(name = "online", type = MapperType.AttrAsInt)
	public int isOnline;
	@FieldMapping(name = "online_url", type = MapperType.AttrAsText)
	public String onlineUrl;

}
