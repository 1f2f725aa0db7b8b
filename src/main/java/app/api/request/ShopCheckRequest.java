package app.api.request;

import app.api.ShopPresence;

/**
 * Checks the head and store codes of a scanned shop code, with the incorporate id.
 */
public class ShopCheckRequest extends BaseRequest {
    public ShopCheckRequest(String headCode, String storeCode, String incorporateId) {
        super(ApiEndpoints.SHOP_CHECK_URL);

        responseType = ShopPresence.class;

        // No account id is added, so the check works with just the scanned codes.
        addCommonParams();
        addParam("headcode", headCode);
        addParam("storecode", storeCode);
        addParam("incorporateid", incorporateId);
    }
}
