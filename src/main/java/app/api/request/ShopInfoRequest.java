package app.api.request;

import app.api.Coupon;
import app.api.PointReward;

/**
 * Asks for the shop details behind one coupon; the response is parsed as a PointReward.
 */
public class ShopInfoRequest extends BaseRequest {
    public ShopInfoRequest(String incorporateId, Coupon coupon) {
        super(ApiEndpoints.SHOP_INFO);
        responseType = PointReward.class;
        addCommonParams();

        addParam("incorporateid", incorporateId);
        addParam("headcode", coupon.headCode);
        addParam("couponid", coupon.couponId);
    }
}
