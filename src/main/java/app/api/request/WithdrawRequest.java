package app.api.request;

/**
 * Asks the server to delete the account registered under the head code and incorporate id.
 */
public class WithdrawRequest extends BaseRequest {
    public WithdrawRequest(String headCode, String incorporateId) {
        super(ApiEndpoints.WITHDRAW_URL);

        // Both identifiers come from the caller, and no account id is added.
        addCommonParams();
        addParam("headcode", headCode);
        addParam("incorporateid", incorporateId);
    }
}
