package app.api.request;

import app.api.Account;
import app.api.CargoRequest;

/**
 * Sends only the common parameters plus the incorporate, head and store codes.
 */
public class SlipRequest extends BaseRequest {
    public SlipRequest(String incorporateId, Account.Entry store) {
        super(ApiEndpoints.SLIP_URL);

        responseType = CargoRequest.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", store.head.headCode);
        addParam("storecode", store.store.storeCode);
    }
}
