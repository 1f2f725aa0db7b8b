package app.api.request;

import app.api.Address2;

/**
 * orderType is sent as incorporateid.
 */
public class AccountRequest extends BaseRequest {
    public AccountRequest(String orderType) {
        super(ApiEndpoints.ACCOUNT_URL);

        responseType = Address2.class;

        addCommonParams();
        addParam("incorporateid", orderType);
    }
}
