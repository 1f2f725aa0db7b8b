/*
 * Requests the COUPON endpoint with the account id and the app's current code as headcode; the
 * response is parsed as a CouponBook.
 */
package app.api.request;

import app.api.CouponBook;
import jp.drabelio.android.cl_smart.CLApplication;

public class CouponRequest extends BaseRequest {
    public CouponRequest() {
        super(ApiEndpoints.COUPON);
        responseType = CouponBook.class;
        addCommonParams();
        addAccountId();
        addParam("headcode", CLApplication.instance.getCurrentCode());
    }
}
