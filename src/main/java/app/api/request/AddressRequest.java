package app.api.request;

import app.api.Address2;

/**
 * Asks for the address stored under the incorporate id.
 */
public class AddressRequest extends BaseRequest {
    public AddressRequest(String incorporateId) {
        super(ApiEndpoints.ADDRESS_URL);

        responseType = Address2.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
    }
}
