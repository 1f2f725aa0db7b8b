/*
 * Models a shop presence record read entirely from tag text: account id, head code and name, store
 * name and a presence flag, used as mapped since afterLoad does nothing.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class ShopPresence extends BaseModel {
    private static final long serialVersionUID = 1;
    @FieldMapping(name = "accountid", type = MapperType.TextAsText)
    public String accountId;
    @FieldMapping(name = "headcode", type = MapperType.TextAsText)
    public String headCode;
    @FieldMapping(name = "head_name", type = MapperType.TextAsText)
    public String headName;
    @FieldMapping(name = "presence", type = MapperType.TextAsBool)
    public boolean present;
    @FieldMapping(name = "store_name", type = MapperType.TextAsText)
    public String storeName;

    @Override
    public void afterLoad() {
    }
}
