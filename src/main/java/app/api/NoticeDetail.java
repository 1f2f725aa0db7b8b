/*
 * Models a notice's full content: head and store names, a title, plain text, HTML text, a store
 * phone and two point counts, used as mapped with no work done after load.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

/**
 * Notice detail, mostly taken from text nodes. storePhone is the only field read from an
 * attribute.
 */
public class NoticeDetail extends BaseModel {
    private static final long serialVersionUID = 1;
    /**
     * Two separate point tags, acquiredpoint and getpoint, each parsed as an int from its text.
     */
    @FieldMapping(name = "acquiredpoint", type = MapperType.TextAsInt)
    public int pointsAcquired;
    @FieldMapping(name = "getpoint", type = MapperType.TextAsInt)
    public int pointsEarned;
    @FieldMapping(name = "head_name", type = MapperType.TextAsText)
    public String headName;
    @FieldMapping(name = "html", type = MapperType.TextAsText)
    public String html;
    @FieldMapping(name = "store_name", type = MapperType.TextAsText)
    public String storeName;
    @FieldMapping(name = "store_phone", type = MapperType.AttrAsText)
    public String storePhone;
    @FieldMapping(name = "text", type = MapperType.TextAsText)
    public String text;
    @FieldMapping(name = "title", type = MapperType.TextAsText)
    public String title;

    @Override
    public void afterLoad() {
    }
}
