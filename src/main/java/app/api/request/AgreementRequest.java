/*
 * Builds an AGREEMENT call with the common params and the given code as headcode.
 */
package app.api.request;

public class AgreementRequest extends BaseRequest {
    public AgreementRequest(String code) {
        super(ApiEndpoints.AGREEMENT);
        addCommonParams();
        addParam("headcode", code);

        cancelled = true;
    }
}
