/*
 * Models one item record mapped from attributes, plus nested dialog and discount data from child
 * tags. Once mapping is done, afterLoad derives display fields: a sale date-time built from the
 * finish date and time, formatted return, finish, cancel and locker dates, and two lists that
 * gather the non-empty additional names and discount names in a fixed order. Status icon, label
 * and completion come from static SlipRecord helpers keyed by the status code. The active and
 * enabled flags have no mapping and are plain state set by the caller.
 */
package app.api;

import java.util.ArrayList;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class ItemDetail extends BaseModel {
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    private static final long serialVersionUID = 1;
    /**
     * Filled by afterLoad from additionalName1 to additionalName9 in number order, skipping empty
     * ones; with only names 2 and 5 set it holds those two, name 2 first.
     */
    public ArrayList<String> additionalNames;
    @FieldMapping(name = "addfunctionname4", type = MapperType.AttrAsText)
    public String additionalName4;
    @FieldMapping(name = "addfunctionname5", type = MapperType.AttrAsText)
    public String additionalName5;
    @FieldMapping(name = "addfunctionname6", type = MapperType.AttrAsText)
    public String additionalName6;
    @FieldMapping(name = "addfunctionname7", type = MapperType.AttrAsText)
    public String additionalName7;
    @FieldMapping(name = "addfunctionname8", type = MapperType.AttrAsText)
    public String additionalName8;
    @FieldMapping(name = "addfunctionname9", type = MapperType.AttrAsText)
    public String additionalName9;
    /**
     * Not mapped; the constructor starts active as true, while enabled starts false until
     * setEnabled is called.
     */
    public boolean active;
    public boolean enabled;
    @FieldMapping(name = "addfunctionname1", type = MapperType.AttrAsText)
    public String additionalName1;
    @FieldMapping(name = "addfunctionname2", type = MapperType.AttrAsText)
    public String additionalName2;
    @FieldMapping(name = "addfunctionname3", type = MapperType.AttrAsText)
    public String additionalName3;
    @FieldMapping(name = "canceldate", type = MapperType.AttrAsText)
    public String cancelDate;
    @FieldMapping(name = "deliveryflag", type = MapperType.AttrAsBool)
    public boolean deliveryFlag;
    @FieldMapping(clazz = DialogInfo.class, name = "bodyinfo", type = MapperType.TagAsClass)
    public DialogInfo dialogInfo;
    @FieldMapping(name = "finishdate", type = MapperType.AttrAsText)
    public String finishDate;
    @FieldMapping(name = "finishtime", type = MapperType.AttrAsText)
    public String finishTime;
    @FieldMapping(clazz = DiscountInfo.class, name = "discount", type = MapperType.TagAsClass)
    public DiscountInfo discountInfo;
    /**
     * Filled by afterLoad in the order bargain, discount, reduction name.
     */
    public ArrayList<String> discountNames;
    @FieldMapping(name = "itemtagcount", type = MapperType.AttrAsInt)
    public int itemTagCount;
    @FieldMapping(name = "itemtypeflag", type = MapperType.AttrAsInt)
    public int itemTypeFlag;
    @FieldMapping(name = "lockercheck", type = MapperType.AttrAsBool)
    public boolean lockerCheck;
    @FieldMapping(name = "lockerdate", type = MapperType.AttrAsText)
    public String lockerDate;
    @FieldMapping(name = "lockerflag", type = MapperType.AttrAsInt)
    public int lockerFlag;
    @FieldMapping(name = "lineno", type = MapperType.AttrAsInt)
    public int lineNo;
    @FieldMapping(name = "multicharname", type = MapperType.AttrAsText)
    public String multiCharName;
    /**
     * Formatted form of lockerDate, kept apart so lockerDate itself keeps the text as received.
     */
    public String normalizedLockerDate;
    @FieldMapping(name = "originalprice", type = MapperType.AttrAsInt)
    public int originalPrice;
    @FieldMapping(name = "outorderflag", type = MapperType.AttrAsBool)
    public boolean outOrderFlag;
    @FieldMapping(name = "outordersum", type = MapperType.AttrAsInt)
    public int outOrderSum;
    @FieldMapping(name = "outorderfix", type = MapperType.AttrAsBool)
    public boolean outOrderFix;
    @FieldMapping(name = "pricestring", type = MapperType.AttrAsText)
    public String priceString;
    @FieldMapping(name = "reserveflag", type = MapperType.AttrAsBool)
    public boolean reserveFlag;
    @FieldMapping(name = "returndate", type = MapperType.AttrAsText)
    public String returnDate;
    @FieldMapping(name = "returnflag", type = MapperType.AttrAsBool)
    public boolean returnFlag;
    @FieldMapping(name = "returngoodsflag", type = MapperType.AttrAsBool)
    public boolean returnGoodsFlag;
    /**
     * Not mapped; afterLoad sets it to the finish date with its time, or to the date alone.
     */
    public String saleDateTime;
    @FieldMapping(name = "status", type = MapperType.AttrAsInt)
    public int status;
    @FieldMapping(name = "tagno", type = MapperType.AttrAsText)
    public String tagNo;

    /**
     * Items start active; the flag has no field mapping, so only code changes it.
     */
    public ItemDetail() {
        this.active = true;
    }

    @Override
    public void afterLoad() {
        // a finish time of "000000" means no time was given, so only the date is shown
        this.saleDateTime = formatDateTime(parseDateAndTime(this.finishDate, this.finishTime));
        // A null date-time result also falls back to the date alone.
        if (this.saleDateTime == null || this.finishTime.equals("000000")) {
            this.saleDateTime = formatDate(parseDate(this.finishDate));
        }
        // Each of these fields is replaced by its formatted form, so after load they hold display
        // text rather than the raw value.
        this.returnDate = formatDate(parseDate(this.returnDate));
        this.finishDate = formatDate(parseDate(this.finishDate));
        this.cancelDate = formatDate(parseDate(this.cancelDate));
        this.normalizedLockerDate = formatDate(parseDate(this.lockerDate));
        // A new list each time, so a repeated afterLoad does not stack names.
        this.additionalNames = new ArrayList<>();
        if (!BaseModel.isEmpty(this.additionalName1)) {
            this.additionalNames.add(this.additionalName1);
        }
        if (!BaseModel.isEmpty(this.additionalName2)) {
            this.additionalNames.add(this.additionalName2);
        }
        if (!BaseModel.isEmpty(this.additionalName3)) {
            this.additionalNames.add(this.additionalName3);
        }
        if (!BaseModel.isEmpty(this.additionalName4)) {
            this.additionalNames.add(this.additionalName4);
        }
        if (!BaseModel.isEmpty(this.additionalName5)) {
            this.additionalNames.add(this.additionalName5);
        }
        if (!BaseModel.isEmpty(this.additionalName6)) {
            this.additionalNames.add(this.additionalName6);
        }
        if (!BaseModel.isEmpty(this.additionalName7)) {
            this.additionalNames.add(this.additionalName7);
        }
        if (!BaseModel.isEmpty(this.additionalName8)) {
            this.additionalNames.add(this.additionalName8);
        }
        if (!BaseModel.isEmpty(this.additionalName9)) {
            this.additionalNames.add(this.additionalName9);
        }
        // With no discount tag discountInfo is null and the list stays empty.
        this.discountNames = new ArrayList<>();
        if (this.discountInfo != null) {
            // A discount tag whose three names are all empty still leaves the list empty.
            if (!(this.discountInfo.bargainName == null || BaseModel.isEmpty(this.discountInfo.bargainName))) {
                this.discountNames.add(this.discountInfo.bargainName);
            }
            if (!(this.discountInfo.discountName == null || BaseModel.isEmpty(this.discountInfo.discountName))) {
                this.discountNames.add(this.discountInfo.discountName);
            }
            if (this.discountInfo.reductionName != null && !BaseModel.isEmpty(this.discountInfo.reductionName)) {
                this.discountNames.add(this.discountInfo.reductionName);
            }
        }
    }

    /**
     * Icon, label and completion all pass the raw status code to the same SlipRecord helpers that
     * slips use.
     */
    public int getStatusIconId() {
        return SlipRecord.iconForStatus(this.status);
    }

    public int getStatusTextId() {
        return SlipRecord.labelForStatus(this.status);
    }

    public boolean isCompleted() {
        return SlipRecord.isFinishedStatus(this.status);
    }

    public void setActive(boolean z) {
        this.active = z;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    /**
     * Holds up to three discount names from the discount tag's attributes; ItemDetail.afterLoad
     * copies the non-empty ones into discountNames.
     */
    public static class DiscountInfo extends BaseModel {
        private static final long serialVersionUID = 1;
        @FieldMapping(name = "bargainname", type = MapperType.AttrAsText)
        public String bargainName;
        @FieldMapping(name = "discountname", type = MapperType.AttrAsText)
        public String discountName;
        @FieldMapping(name = "reductionname", type = MapperType.AttrAsText)
        public String reductionName;

        @Override
        public void afterLoad() {
        }
    }

    /**
     * Content of the bodyinfo tag: a message from its text, button names and a button type, a
     * price text, and a list of images from repeated bodyimage tags.
     */
    public static class DialogInfo extends BaseModel {
        private static final long serialVersionUID = 1;
        @FieldMapping(clazz = ImageInfo.class, name = "bodyimage", type = MapperType.TagAsList)
        public ArrayList<ImageInfo> bodyImages;
        @FieldMapping(name = "cancel_button_name", type = MapperType.AttrAsText)
        public String cancelButtonName;
        @FieldMapping(name = "info_button_name", type = MapperType.AttrAsText)
        public String infoButtonName;
        @FieldMapping(name = "info_button_type", type = MapperType.AttrAsInt)
        public int infoButtonType;
        @FieldMapping(name = "info_price", type = MapperType.AttrAsText)
        public String infoPrice;
        @FieldMapping(name = "message", type = MapperType.TextAsText)
        public String message;
        @FieldMapping(name = "ok_button_name", type = MapperType.AttrAsText)
        public String okButtonName;

        @Override
        public void afterLoad() {
        }
    }

    /**
     * One bodyimage entry, holding only its url attribute.
     */
    public static class ImageInfo extends BaseModel {
        private static final long serialVersionUID = 1;
        @FieldMapping(name = "url", type = MapperType.AttrAsText)
        public String imageUrl;

        @Override
        public void afterLoad() {
        }
    }
}
