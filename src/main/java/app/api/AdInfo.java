/*
 * Holds banner and popup item lists read from tags of the same names and keeps either from staying
 * null: createDefault fills both with ItemList.createSelected(), and afterLoad does so for
 * whichever field the data left empty.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class AdInfo extends BaseModel {
    private static final long serialVersionUID = 1;
    @FieldMapping(clazz = ItemList.class, name = "banner", type = MapperType.TagAsClass)
    public ItemList banner;
    @FieldMapping(clazz = ItemList.class, name = "popup", type = MapperType.TagAsClass)
    public ItemList popup;

    public static AdInfo createDefault() {
        AdInfo adInfo = new AdInfo();
        adInfo.banner = ItemList.createSelected();
        adInfo.popup = ItemList.createSelected();
        return adInfo;
    }

    @Override
    public void afterLoad() {
        // Each field is checked on its own, so a banner that arrived is kept even when popup is
        // missing.
        if (this.banner == null) {
            this.banner = ItemList.createSelected();
        }
        if (this.popup == null) {
            this.popup = ItemList.createSelected();
        }
    }
}
