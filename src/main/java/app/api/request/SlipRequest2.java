package app.api.request;

import app.api.SalesReceipt;
import app.api.SlipRecord;

public class SlipRequest2 extends BaseRequest {
    /**
     * A slip is identified by head, store, business date, slip number, sequence and slip sequence
     * together.
     */
    public SlipRequest2(String incorporateId, SlipRecord slipRecord) {
        super(ApiEndpoints.SLIP);
        responseType = SalesReceipt.class;
        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", slipRecord.headCode);
        addParam("storecode", slipRecord.storeCode);
        addParam("busidate", slipRecord.businessDate);
        addParam("slipno", slipRecord.slipNo);
        addParam("seqno", slipRecord.seqNo);
        addParam("slipseqno", slipRecord.slipSeqNo);
    }
}
