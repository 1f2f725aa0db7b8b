package app.api.request;

import app.api.StaffPresence;

/**
 * The stored account id goes into accountid, while the accountId argument goes into incorporateid.
 */
public class ShopAddRequest extends BaseRequest {
    public ShopAddRequest(String accountId, String headCode, String storeCode) {
        super(ApiEndpoints.SHOP_ADD_URL);

        responseType = StaffPresence.class;

        addCommonParams();
        addAccountId();
        addParam("incorporateid", accountId);
        addParam("headcode", headCode);
        addParam("storecode", storeCode);
    }
}
