package app.api.request;

/**
 * reserveDate is sent as headcode and currentEmployees as incorporateid.
 */
public class WithdrawRequest extends BaseRequest {
    public WithdrawRequest(String reserveDate, String currentEmployees) {
        super(ApiEndpoints.WITHDRAW_URL);

        addCommonParams();
        addParam("headcode", reserveDate);
        addParam("incorporateid", currentEmployees);
    }
}
