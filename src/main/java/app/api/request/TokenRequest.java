/*
 * Registers a push token change with the OS version, model name and company code.
 */
package app.api.request;

import jp.drabelio.android.cl_smart.CLApplication;

public class TokenRequest extends BaseRequest {
    public TokenRequest(String old_token, String new_token) {
        super(ApiEndpoints.TOKEN_URL);

        addCommonParams();
        addOsVersion();
        addModelName();
        // accountid is sent only when an account id is stored.
        if (CLApplication.instance.getSettingsStore().getAccountId() != null) {
            addAccountId();
        }

        // A null old token is sent as an empty value; the new token is sent as given.
        if (null == old_token) {
            old_token = "";
        }
        addParam("old_token", old_token);
        addParam("new_token", new_token);
        addParam("headcode", CLApplication.instance.getCompanyCode());
    }
}
