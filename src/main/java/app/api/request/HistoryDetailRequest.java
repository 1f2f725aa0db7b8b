/*
 * Requests the detail of one sale by copying a SlipRecord's identifying fields into params: head
 * and store code, business date, slip number, sequence and slip sequence. The response is parsed
 * as a SalesReceipt.
 */
package app.api.request;

import app.api.SalesReceipt;
import app.api.SlipRecord;

public class HistoryDetailRequest extends BaseRequest {
    public HistoryDetailRequest(String incorporateId, SlipRecord slipRecord) {
        super(ApiEndpoints.HISTORY_DETAIL);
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
