/*
 * Request that sets a new password, sent to PASSWORD_URL as read at construction, with the common
 * parameters, account id, password and company code.
 */
package app.api.request;

import jp.drabelio.android.cl_smart.CLApplication;

public class PasswordRequest extends BaseRequest {
    public PasswordRequest(String accountId, String password) {
        super(ApiEndpoints.PASSWORD_URL);

        addCommonParams();
        setAccountId(accountId);
        addParam("pass", password);
        addParam("headcode", CLApplication.instance.getCompanyCode());
    }
}
