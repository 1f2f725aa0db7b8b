/*
 * Posts the incorporate id, phone, email address and head code, and parses a ShopPresence.
 */
package app.api.request;

import app.api.ShopPresence;

public class EmailRequest extends BaseRequest {
    public EmailRequest(String incorporateId, String phone, String emailAddress, String headCode) {
        super(ApiEndpoints.EMAIL_URL);

        responseType = ShopPresence.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("phone", phone);
        addParam("emailaddress", emailAddress);
        addParam("headcode", headCode);
    }
}
