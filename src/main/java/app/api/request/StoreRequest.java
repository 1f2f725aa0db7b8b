package app.api.request;

import app.api.StaffPresence;

/**
 * The reserveNo argument is sent as headcode and accountId is sent as storecode.
 */
public class StoreRequest extends BaseRequest {
    public StoreRequest(String reserveNo, String accountId, String incorporateId) {
        super(ApiEndpoints.STORE_URL);

        responseType = StaffPresence.class;

        addCommonParams();
        addParam("headcode", reserveNo);
        addParam("storecode", accountId);
        addParam("incorporateid", incorporateId);
    }
}
