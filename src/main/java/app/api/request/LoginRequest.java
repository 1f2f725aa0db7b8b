/*
 * Logs in with an email and password, sending the email as accountid and the company code as
 * headcode, and parses an Account.
 */
package app.api.request;

import app.api.Account;
import jp.drabelio.android.cl_smart.CLApplication;

public class LoginRequest extends BaseRequest {
    public LoginRequest(String email, String pass, String incorporateId) {
        super(ApiEndpoints.LOGIN);
        responseType = Account.class;
        addCommonParams();

        setAccountId(email);
        addParam("pass", pass);
        // incorporateid is left out entirely when no id is given.
        if (incorporateId != null) {
            addParam("incorporateid", incorporateId);
        }
        addParam("headcode", CLApplication.instance.getCompanyCode());
    }

    /**
     * The extra parameter is sent only if it is already in params when the background post encodes
     * them.
     */
    public void setDebugNewShops(int count) {
        addIntParam("DEBUG_NEW_SHOPS", count);
    }
}
