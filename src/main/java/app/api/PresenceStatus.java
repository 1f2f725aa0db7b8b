/*
 * Holds a single integer presence value read from element text; afterLoad derives nothing.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class PresenceStatus extends BaseModel {
	private static final long serialVersionUID = 1L;
	@FieldMapping(type=MapperType.TextAsInt, name="presence")
	public int presence;

	@Override
	public void afterLoad(){
	}
}
