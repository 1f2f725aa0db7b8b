package app.api.request;

import app.api.InfoNotice;
import app.api.PointSummary;

public class InfoRequest extends BaseRequest {
    /**
     * Fetches one info item by head code and info id; the response is parsed as a PointSummary.
     */
    public InfoRequest(String incorporateId, InfoNotice i) {
        super(ApiEndpoints.INFO);
        responseType = PointSummary.class;
        addCommonParams();

        addParam("incorporateid", incorporateId);
        addParam("headcode", i.headCode);
        addParam("infoid", i.infoId);
    }
}
