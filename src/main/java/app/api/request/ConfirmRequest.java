package app.api.request;

import app.api.PresenceSummary;

/**
 * cargoNumber is sent as confirmid, slipNo as accountid, and storeNo as headcode.
 */
public class ConfirmRequest extends BaseRequest {
    public ConfirmRequest(String incorporateId, String cargoNumber, String slipNo, String storeNo) {
        super(ApiEndpoints.CONFIRM_URL);

        responseType = PresenceSummary.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("confirmid", cargoNumber);
        addParam("accountid", slipNo);
        addParam("headcode", storeNo);
    }
}
