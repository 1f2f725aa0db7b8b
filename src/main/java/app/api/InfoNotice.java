/*
 * Models one notice entry read entirely from attributes, such as store and head names, a title, an
 * icon code and start and end dates. After mapping, afterLoad turns both date texts into Date
 * values plus display text. The icon code becomes a drawable resource, either per instance or
 * statically from a bare code.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.data.management.MapperType;

import java.util.Date;

public class InfoNotice extends BaseModel {
    private static final int ICON_ALERT = 3;
    private static final int ICON_NEWS = 2;
    private static final int ICON_SALE = 1;
    private static final long serialVersionUID = 1;
    @FieldMapping(name = "end_date", type = MapperType.AttrAsText)
    public String endDateText;
    @FieldMapping(name = "headcode", type = MapperType.AttrAsText)
    public String headCode;
    @FieldMapping(name = "head_name", type = MapperType.AttrAsText)
    public String headName;
    @FieldMapping(name = "icon", type = MapperType.AttrAsInt)
    public int iconType;
    @FieldMapping(name = "infoid", type = MapperType.AttrAsText)
    public String infoId;
    @FieldMapping(name = "ref", type = MapperType.AttrAsBool)
    public boolean referenced;
    @FieldMapping(name = "start_date", type = MapperType.AttrAsText)
    public String startDateText;
    @FieldMapping(name = "store_name", type = MapperType.AttrAsText)
    public String storeName;
    @FieldMapping(name = "store_phone", type = MapperType.AttrAsText)
    public String storePhone;
    @FieldMapping(name = "title", type = MapperType.AttrAsText)
    public String title;
    /**
     * Has no field mapping, so it starts false and changes only when code sets it.
     */
    public boolean unread;

    /**
     * Codes 1, 2 and 3 select the sale, news and alert drawables; any other value, such as 0 or 7,
     * gets the default drawable.
     */
    public static int resolveIconResource(int iconType) {
        switch (iconType) {
            case ICON_SALE:
                return R.drawable.info_sale;
            case ICON_NEWS:
                return R.drawable.info_news;
            case ICON_ALERT:
                return R.drawable.info_alert;
            default:
                return R.drawable.info_def;
        }
    }

    @Override
    public void afterLoad() {
        // Both texts are parsed before either is overwritten, because the text fields then take
        // their formatted form while the inherited Date fields keep the parsed values.
        Date parsedStart = parseDate(startDateText);
        Date parsedEnd = parseDate(endDateText);
        startDateText = formatDate(parsedStart);
        endDateText = formatDate(parsedEnd);
        startDate = parsedStart;
        endDate = parsedEnd;
    }

    public int getIconResource() {
        return resolveIconResource(iconType);
    }
}
