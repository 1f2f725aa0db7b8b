package app.api.request;

import app.api.HomeAddress;

/**
 * Asks for the address stored under the incorporate id.
 */
public class AddressRequest extends BaseRequest {
    public AddressRequest(String incorporateId) {
        super(ApiEndpoints.ADDRESS_URL);

        // Parsed as HomeAddress, whose fields stay as text.
        responseType = HomeAddress.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
    }
}
