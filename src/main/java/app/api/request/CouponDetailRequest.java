package app.api.request;

import app.api.Coupon;
import app.api.CouponDetail;

/**
 * Asks for the details of one coupon; the response is parsed as a CouponDetail.
 */
public class CouponDetailRequest extends BaseRequest {
    public CouponDetailRequest(String incorporateId, Coupon coupon) {
        super(ApiEndpoints.COUPON_DETAIL);
        responseType = CouponDetail.class;
        addCommonParams();

        addParam("incorporateid", incorporateId);
        addParam("headcode", coupon.headCode);
        // The head code comes from the coupon itself, not from the current code.
        addParam("couponid", coupon.couponId);
    }
}
