/*
 * Carries one store's settings as flat fields bound through FieldMapping. It has four numbered
 * button slots and eight numbered menu slots, each with a link, name and type, plus identity,
 * phone, locker, delivery and flag values. afterLoad derives nothing, so every value stays as
 * mapped, and isStorePhoneEmpty is the only logic.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class StoreInfo extends BaseModel {
    private static final long serialVersionUID = 1L;

    public StoreInfo() {
    }

    /**
     * Button slots use indexes 0 to 3 across the link, name and type fields. There are no fields
     * past index 3, so a fifth button has nowhere to go.
     */
    @FieldMapping(name = "btnlink_0", type = MapperType.AttrAsText)
    public String buttonLink0;

    @FieldMapping(name = "btnlink_1", type = MapperType.AttrAsText)
    public String buttonLink1;

    @FieldMapping(name = "btnlink_2", type = MapperType.AttrAsText)
    public String buttonLink2;

    @FieldMapping(name = "btnlink_3", type = MapperType.AttrAsText)
    public String buttonLink3;

    @FieldMapping(name = "btnname_0", type = MapperType.AttrAsText)
    public String buttonName0;

    @FieldMapping(name = "btnname_1", type = MapperType.AttrAsText)
    public String buttonName1;

    @FieldMapping(name = "btnname_2", type = MapperType.AttrAsText)
    public String buttonName2;

    @FieldMapping(name = "btnname_3", type = MapperType.AttrAsText)
    public String buttonName3;

    /**
     * Button types are plain ints, and this class defines no constants for them.
     */
    @FieldMapping(name = "btntype_0", type = MapperType.AttrAsInt)
    public int buttonType0;

    @FieldMapping(name = "btntype_1", type = MapperType.AttrAsInt)
    public int buttonType1;

    @FieldMapping(name = "btntype_2", type = MapperType.AttrAsInt)
    public int buttonType2;

    @FieldMapping(name = "btntype_3", type = MapperType.AttrAsInt)
    public int buttonType3;

    /**
     * Read as its own value; nothing here checks it against the eight menu slots.
     */
    @FieldMapping(name = "menucount", type = MapperType.AttrAsInt)
    public int menuCount;

    /**
     * Menu slots use indexes 0 to 7 across the link, name and type fields, twice as many as the
     * button slots.
     */
    @FieldMapping(name = "menulink_0", type = MapperType.AttrAsText)
    public String menuLink0;

    @FieldMapping(name = "menulink_1", type = MapperType.AttrAsText)
    public String menuLink1;

    @FieldMapping(name = "menulink_2", type = MapperType.AttrAsText)
    public String menuLink2;

    @FieldMapping(name = "menulink_3", type = MapperType.AttrAsText)
    public String menuLink3;

    @FieldMapping(name = "menulink_4", type = MapperType.AttrAsText)
    public String menuLink4;

    @FieldMapping(name = "menulink_5", type = MapperType.AttrAsText)
    public String menuLink5;

    @FieldMapping(name = "menulink_6", type = MapperType.AttrAsText)
    public String menuLink6;

    @FieldMapping(name = "menulink_7", type = MapperType.AttrAsText)
    public String menuLink7;

    @FieldMapping(name = "menuname_0", type = MapperType.AttrAsText)
    public String menuName0;

    @FieldMapping(name = "menuname_1", type = MapperType.AttrAsText)
    public String menuName1;

    @FieldMapping(name = "menuname_2", type = MapperType.AttrAsText)
    public String menuName2;

    @FieldMapping(name = "menuname_3", type = MapperType.AttrAsText)
    public String menuName3;

    @FieldMapping(name = "menuname_4", type = MapperType.AttrAsText)
    public String menuName4;

    @FieldMapping(name = "menuname_5", type = MapperType.AttrAsText)
    public String menuName5;

    @FieldMapping(name = "menuname_6", type = MapperType.AttrAsText)
    public String menuName6;

    @FieldMapping(name = "menuname_7", type = MapperType.AttrAsText)
    public String menuName7;

    @FieldMapping(name = "menutype_0", type = MapperType.AttrAsInt)
    public int menuType0;

    @FieldMapping(name = "menutype_1", type = MapperType.AttrAsInt)
    public int menuType1;

    @FieldMapping(name = "menutype_2", type = MapperType.AttrAsInt)
    public int menuType2;

    @FieldMapping(name = "menutype_3", type = MapperType.AttrAsInt)
    public int menuType3;

    @FieldMapping(name = "menutype_4", type = MapperType.AttrAsInt)
    public int menuType4;

    @FieldMapping(name = "menutype_5", type = MapperType.AttrAsInt)
    public int menuType5;

    @FieldMapping(name = "menutype_6", type = MapperType.AttrAsInt)
    public int menuType6;

    @FieldMapping(name = "menutype_7", type = MapperType.AttrAsInt)
    public int menuType7;

    /**
     * Unlike the int flags below, flag and beaconFlag stay text, so callers compare strings.
     */
    @FieldMapping(name = "flag", type = MapperType.AttrAsText)
    public String flag;

    @FieldMapping(name = "beacon_flag", type = MapperType.AttrAsText)
    public String beaconFlag;

    @FieldMapping(name = "head_name", type = MapperType.AttrAsText)
    public String headName;

    /**
     * Kept as text, not converted to a UUID object.
     */
    @FieldMapping(name = "uuid", type = MapperType.AttrAsText)
    public String uuid;

    @FieldMapping(name = "store_phone", type = MapperType.AttrAsText)
    public String storePhone;

    /**
     * Codes are kept as text, so leading zeros or letters in them survive mapping.
     */
    @FieldMapping(name = "storecode", type = MapperType.AttrAsText)
    public String storeCode;

    @FieldMapping(name = "customercode", type = MapperType.AttrAsText)
    public String customerCode;

    @FieldMapping(name = "storename", type = MapperType.AttrAsText)
    public String storeName;

    /**
     * These flags are ints, and this class defines no constants for their values.
     */
    @FieldMapping(name = "cargobookingflag", type = MapperType.AttrAsInt)
    public int cargoBookingFlag;

    @FieldMapping(name = "deliveryflag", type = MapperType.AttrAsInt)
    public int deliveryFlag;

    @FieldMapping(name = "deliverymsg", type = MapperType.AttrAsText)
    public String deliveryMessage;

    @FieldMapping(name = "lockerbarcodeflag", type = MapperType.AttrAsInt)
    public int lockerBarcodeFlag;

    @FieldMapping(name = "lockerbarcode", type = MapperType.AttrAsText)
    public String lockerBarcode;

    @FieldMapping(name = "lockerbarcode_text", type = MapperType.AttrAsText)
    public String lockerBarcodeText;

    /**
     * Kept as text. afterLoad does not parse it into a date, unlike the dates in
     * QuestionnaireItem.
     */
    @FieldMapping(name = "locker_datetime", type = MapperType.AttrAsText)
    public String lockerDatetime;

    /**
     * A count stored as text, not parsed to an int.
     */
    @FieldMapping(name = "locker_usecount", type = MapperType.AttrAsText)
    public String lockerUseCount;

    /**
     * Read as its own value; nothing here checks it against the four button slots.
     */
    @FieldMapping(name = "btncount", type = MapperType.AttrAsInt)
    public int btnCount;

    @Override
    public void afterLoad() {

    }

    /**
     * True for null or the empty string. A string of spaces counts as a phone number, so " " gives
     * false.
     */
    public boolean isStorePhoneEmpty() {
        return storePhone == null || storePhone.equals("");
    }
}
