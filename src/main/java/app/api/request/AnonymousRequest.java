package app.api.request;

public class AnonymousRequest extends BaseRequest {
    /**
     * Built already cancelled, so it carries parameters without an expected response.
     */
    public AnonymousRequest(String code) {
        super(ApiEndpoints.ANONYMOUS);
        addCommonParams();
        addParam("headcode", code);

        cancelled = true;
    }
}
