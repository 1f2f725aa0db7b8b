package app.api.request;

/**
 * reserveDate is sent as headcode and currentEmployees as incorporateid.
 */
public class LogoutRequest extends BaseRequest {
    public LogoutRequest(String reserveDate, String currentEmployees) {
        super(ApiEndpoints.LOGOUT_URL);

        addCommonParams();
        addParam("headcode", reserveDate);
        addParam("incorporateid", currentEmployees);
    }
}
