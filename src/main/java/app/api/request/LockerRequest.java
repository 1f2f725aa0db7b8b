/*
 * Sends one slip with the tag and line numbers of its active sale lines, plus a request date and a
 * cancel flag, and parses a PresenceResult.
 */
package app.api.request;

import java.util.Locale;

import app.api.ItemDetail;
import app.api.PresenceResult;
import app.api.SalesReceipt;
import app.api.SlipRecord;

public class LockerRequest extends BaseRequest {
    public LockerRequest(String incorporateId, SlipRecord slip, SalesReceipt receipt, String requestDate, int cancelFlag) {
        super(ApiEndpoints.LOCKER_URL);

        responseType = PresenceResult.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", slip.headCode);
        addParam("storecode", slip.storeCode);
        addParam("busidate", slip.businessDate);
        addParam("slipno", slip.slipNo);
        addParam("seqno", slip.seqNo);
        addParam("slipseqno", slip.slipSeqNo);
        addParam("requestdate", requestDate);
        // idx counts only active lines, so indexes stay consecutive: if only the second line is
        // active, its numbers go out as lineno[0] and tagno[0].
        int idx = 0;
        for (ItemDetail line : receipt.saleBody) {
            if (line.active) {
                addIntParam(String.format(Locale.US, "lineno[%d]", idx), line.lineNo);
                addParam(String.format(Locale.US, "tagno[%d]", idx), line.tagNo);
                ++idx;
            }
        }

        // Added after the indexed pairs, so it comes last in the body.
        addIntParam("cancelflag", cancelFlag);
    }
}
