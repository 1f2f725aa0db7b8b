/*
 * Presence value together with account and incorporate ids, each read from element text; afterLoad
 * is empty since no field is derived.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class PresenceSummary extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.TextAsInt, name="presence")
	public int presence;
	@FieldMapping(type=MapperType.TextAsText, name="accountid")
	public String accountId;
	@FieldMapping(type=MapperType.TextAsText, name="incorporateid")
	public String incorporateId;
	
	@Override
	public void afterLoad(){
	}
}
