package app.api.request;

import app.api.ShopPresence;

/**
 * The stored account id goes into accountid, beside the incorporate id and the codes of the shop.
 */
public class ShopAddRequest extends BaseRequest {
    public ShopAddRequest(String incorporateId, String headCode, String storeCode) {
        super(ApiEndpoints.SHOP_ADD_URL);

        // The reply is parsed as ShopPresence, the same type ShopCheckRequest uses.
        responseType = ShopPresence.class;

        addCommonParams();
        addAccountId();
        addParam("incorporateid", incorporateId);
        addParam("headcode", headCode);
        addParam("storecode", storeCode);
    }
}
