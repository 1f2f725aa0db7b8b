/*
 * Builds an ACCOUNT_REGISTER call, parsed as a ShopPresence. It sends the head, store and
 * incorporate codes, the phone and the new password. The email goes through setAccountId, not as a
 * plain param.
 */
package app.api.request;

import app.api.ShopPresence;

public class AccountRegisterRequest extends BaseRequest {

    public AccountRegisterRequest(String headCode, String storeCode, String incorporateId,
                                 String phone, String email, String newPass) {
        super(ApiEndpoints.ACCOUNT_REGISTER);
        responseType = ShopPresence.class;
        addCommonParams();

        addParam("headcode", headCode);
        addParam("storecode", storeCode);
        addParam("incorporateid", incorporateId);
        addParam("phone", phone);
        setAccountId(email);
        addParam("pass", newPass);
    }
}
