/*
 * Logs in with an email and password, the email set through setAccountId; the response is parsed
 * as a ShopPresence.
 */
package app.api.request;

import app.api.ShopPresence;

@Deprecated
public class LegacyLoginRequest extends BaseRequest {
    public LegacyLoginRequest(String email, String password) {
        super(ApiEndpoints.LEGACY_LOGIN);
        responseType = ShopPresence.class;
        addCommonParams();

        setAccountId(email);
        addParam("pass", password);
    }
}
