package app.api.request;

import app.api.InfoNotice;
import app.api.NoticeDetail;

public class NoticeDetailRequest extends BaseRequest {
    /**
     * Fetches one info item by head code and info id; the response is parsed as a NoticeDetail.
     */
    public NoticeDetailRequest(String incorporateId, InfoNotice i) {
        super(ApiEndpoints.NOTICE_DETAIL);
        // Parsed as NoticeDetail, where store_phone is read as an attribute.
        responseType = NoticeDetail.class;
        addCommonParams();

        addParam("incorporateid", incorporateId);
        addParam("headcode", i.headCode);
        // Head code and info id both come from the notice passed in.
        addParam("infoid", i.infoId);
    }
}
