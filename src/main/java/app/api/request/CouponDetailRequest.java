package app.api.request;

import app.api.Coupon;
import app.api.PointReward;

/**
 * Asks for the shop details behind one coupon; the response is parsed as a PointReward.
 */
public class CouponDetailRequest extends BaseRequest {
    public CouponDetailRequest(String incorporateId, Coupon coupon) {
        super(ApiEndpoints.COUPON_DETAIL);
        responseType = PointReward.class;
        addCommonParams();

        addParam("incorporateid", incorporateId);
        addParam("headcode", coupon.headCode);
        addParam("couponid", coupon.couponId);
    }
}
