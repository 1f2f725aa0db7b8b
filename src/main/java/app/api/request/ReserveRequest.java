/*
 * Reserves the active sale lines of a slip for a given date and time, sending each line's line
 * number and tag number under indexed keys.
 */
package app.api.request;

import java.util.Locale;

import app.api.ItemDetail;
import app.api.SalesReceipt;
import app.api.SlipRecord;

public class ReserveRequest extends BaseRequest {
    public ReserveRequest(String incorporateId, SlipRecord slip, SalesReceipt receipt, String reserveDate, String reserveTime) {
        super(ApiEndpoints.RESERVE_URL);

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", slip.headCode);
        addParam("storecode", slip.storeCode);
        addParam("busidate", slip.businessDate);
        addParam("slipno", slip.slipNo);
        addParam("seqno", slip.seqNo);
        addParam("slipseqno", slip.slipSeqNo);
        addParam("reservedate", reserveDate);
        addParam("reservetime", reserveTime);
        // Inactive lines are skipped without using an index, so the active lines go out as
        // lineno[0], tagno[0], lineno[1] and so on.
        int idx = 0;
        for (ItemDetail line : receipt.saleBody) {
            if (line.active) {
                addIntParam(String.format(Locale.US, "lineno[%d]", idx), line.lineNo);
                addParam(String.format(Locale.US, "tagno[%d]", idx), line.tagNo);
                ++idx;
            }
        }
    }
}
