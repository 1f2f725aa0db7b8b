/*
 * Holds one menu entry bound through FieldMapping, with a head code, numeric type, id, title,
 * image link, remaining text and icon number.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class StoreMenuEntry extends BaseModel {
    private static final long serialVersionUID = 1L;

    public StoreMenuEntry() {
    }

    /**
     * These constants hold the values 2, 3 and 4 for comparison with type. Nothing here restricts
     * type to them.
     */
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;

    @FieldMapping(name = "headcode", type = MapperType.AttrAsText)
    public String headCode;

    @FieldMapping(name = "type", type = MapperType.AttrAsInt)
    public int type;

    @FieldMapping(name = "id", type = MapperType.AttrAsText)
    public String itemId;

    @FieldMapping(name = "title", type = MapperType.AttrAsText)
    public String title;

    @FieldMapping(name = "image_url", type = MapperType.AttrAsText)
    public String imageUrl;

    /**
     * Kept as text, not parsed to a number.
     */
    @FieldMapping(name = "remaining", type = MapperType.AttrAsText)
    public String remaining;

    @FieldMapping(name = "icon", type = MapperType.AttrAsInt)
    public int icon;

    @Override
    public void afterLoad() {

    }
}
