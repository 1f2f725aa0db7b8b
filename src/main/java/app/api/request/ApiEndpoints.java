/*
 * Holds the server URLs as public static strings, each the base URL plus a fixed script name. The
 * static initializer points them at the default base, and setBaseUrl rewrites every one under a
 * lock. Requests read a field when constructed, as PasswordRequest does, so a request built before
 * a base change keeps the old URL.
 */
package app.api.request;

/**
 * URLs of the server calls and pages. Every URL is built from one base URL; setBaseUrl rebuilds
 * them all, so a request made after it goes to the new server.
 */
public class ApiEndpoints {

    /**
     * The loopback address on port 8080, in use until setBaseUrl is called with another server.
     */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    /**
     * The last value passed to setBaseUrl; the endpoint fields are derived from it when it is set,
     * not read from it later.
     */
    public static String baseUrl;

    public static String ADDRESS_URL;
    public static String ADDRESS_UPDATE;
    public static String AGREEMENT;
    public static String VERSION;
    public static String CARGO_BOOKING_REGISTER_URL;
    public static String CARD_URL;
    public static String QUESTIONNAIRE;
    public static String CONFIRM_URL;
    public static String EMAIL_URL;
    public static String COUPON;
    public static String HEADKEY;
    public static String HEAD_NOTICE;
    public static String BEACON_URL;
    public static String NOTICE_DETAIL;
    public static String DELIVERY_REGISTER_URL;
    /**
     * The older login script, smt_login_old.php, separate from LOGIN.
     */
    public static String LEGACY_LOGIN;
    public static String LOCKER_URL;
    public static String LOGIN;
    public static String PASSWORD_URL;
    public static String WITHDRAW_URL;
    /**
     * Maps to smt_online_regist.php; its name does not follow the script name.
     */
    public static String MEMBER_REGISTER;
    public static String BANNER_URL;
    public static String ACCOUNT_REGISTER;
    /**
     * The three phone endpoints use the smt_online_ scripts (auth, mail, check), the same prefix
     * as MEMBER_REGISTER.
     */
    public static String PHONE_CONFIRM;
    public static String PHONE_EMAIL;
    public static String PHONE_LOOKUP;
    public static String RECEIPT_IMAGE_URL;
    public static String RESERVE_URL;
    public static String NOTICE;
    public static String COUPON_DETAIL;
    public static String PUSH;
    public static String HISTORY;
    public static String HISTORY_DETAIL;
    public static String CARGO_BOOKING_URL;
    public static String DELIVERY;
    public static String SHOP_ADD_URL;
    public static String SHOP_CHECK_URL;
    public static String TOKEN_URL;
    /**
     * smt_web_questionnaire.php, a different script from QUESTIONNAIRE's smt_questionnaire.php.
     */
    public static String QUESTION_URL;
    public static String STORE_MAP_URL;

    static {
        // Runs on first use of the class, so no field is read as null before any explicit
        // setBaseUrl call.
        setBaseUrl(DEFAULT_BASE_URL);
    }

    /** Points every URL at the server under url, a folder URL ending with "/". */
    public static synchronized void setBaseUrl(String url) {
        baseUrl = url;
        ADDRESS_URL                = url + "smt_address.php";
        ADDRESS_UPDATE             = url + "smt_address_update.php";
        AGREEMENT                  = url + "smt_agreement.php";
        VERSION                    = url + "smt_version.php";
        CARGO_BOOKING_REGISTER_URL = url + "smt_cargo_booking_regist.php";
        CARD_URL                   = url + "smt_card.php";
        QUESTIONNAIRE              = url + "smt_questionnaire.php";
        CONFIRM_URL                = url + "smt_confirm.php";
        EMAIL_URL                  = url + "smt_mail.php";
        COUPON                     = url + "smt_coupon.php";
        HEADKEY                    = url + "smt_headkey.php";
        HEAD_NOTICE                = url + "smt_head_notice.php";
        BEACON_URL                 = url + "smt_beacon.php";
        NOTICE_DETAIL              = url + "smt_notice_detail.php";
        DELIVERY_REGISTER_URL      = url + "smt_delivery_regist.php";
        LEGACY_LOGIN               = url + "smt_login_old.php";
        LOCKER_URL                 = url + "smt_locker.php";
        LOGIN                      = url + "smt_login.php";
        PASSWORD_URL               = url + "smt_password.php";
        WITHDRAW_URL               = url + "smt_withdraw.php";
        MEMBER_REGISTER            = url + "smt_online_regist.php";
        BANNER_URL                 = url + "smt_banner.php";
        ACCOUNT_REGISTER           = url + "smt_account_regist.php";
        PHONE_CONFIRM              = url + "smt_online_auth.php";
        PHONE_EMAIL                = url + "smt_online_mail.php";
        PHONE_LOOKUP               = url + "smt_online_check.php";
        RECEIPT_IMAGE_URL          = url + "smt_receipt_image.php";
        // RESERVE_URL names smt_return_reserve.php, not a plain reserve script.
        RESERVE_URL                = url + "smt_return_reserve.php";
        NOTICE                     = url + "smt_notice.php";
        COUPON_DETAIL              = url + "smt_coupon_detail.php";
        PUSH                       = url + "smt_push.php";
        HISTORY                    = url + "smt_history.php";
        HISTORY_DETAIL             = url + "smt_history_detail.php";
        CARGO_BOOKING_URL          = url + "smt_cargo_booking.php";
        DELIVERY                   = url + "smt_delivery.php";
        SHOP_ADD_URL               = url + "smt_shop_add.php";
        SHOP_CHECK_URL             = url + "smt_shop_check.php";
        TOKEN_URL                  = url + "smt_token.php";
        QUESTION_URL               = url + "smt_web_questionnaire.php";
        STORE_MAP_URL              = url + "smt_web_storemap.php";
    }
}
