package app.api.request;

import app.api.StaffPresence;

/**
 * The reserveNo argument is sent as headcode and accountId is sent as storecode.
 */
public class ShopCheckRequest extends BaseRequest {
    public ShopCheckRequest(String reserveNo, String accountId, String incorporateId) {
        super(ApiEndpoints.SHOP_CHECK_URL);

        responseType = StaffPresence.class;

        addCommonParams();
        addParam("headcode", reserveNo);
        addParam("storecode", accountId);
        addParam("incorporateid", incorporateId);
    }
}
