package app.api.request;

import app.api.Address2;

/**
 * orderType is sent as incorporateid.
 */
public class AddressRequest extends BaseRequest {
    public AddressRequest(String orderType) {
        super(ApiEndpoints.ADDRESS_URL);

        responseType = Address2.class;

        addCommonParams();
        addParam("incorporateid", orderType);
    }
}
