package app.api.request;

import app.api.PresenceSummary;

/**
 * Sends the confirmation code of a mail with the account id and the head code.
 */
public class ConfirmRequest extends BaseRequest {
    public ConfirmRequest(String incorporateId, String confirmId, String accountId, String headCode) {
        super(ApiEndpoints.CONFIRM_URL);

        responseType = PresenceSummary.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("confirmid", confirmId);
        addParam("accountid", accountId);
        addParam("headcode", headCode);
    }
}
