/*
 * Holds a presence value read as an int and a result read as text, both bound through
 * FieldMapping; afterLoad derives nothing.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class PresenceResult extends BaseModel {
    private static final long serialVersionUID = 1L;

    public PresenceResult() {
    }

    @FieldMapping(name = "presence", type = MapperType.TextAsInt)
    public int presence;

    @FieldMapping(name = "result", type = MapperType.TextAsText)
    public String result;

    @Override
    public void afterLoad() {
    }
}
