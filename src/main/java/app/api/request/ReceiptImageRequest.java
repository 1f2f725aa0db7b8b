/*
 * Sends the status of one line of a slip together with a price text; no response class is set.
 */
package app.api.request;

import app.api.ItemDetail;
import app.api.SlipRecord;

public class ReceiptImageRequest extends BaseRequest {
    /**
     * Values meant for the status parameter, which is sent as decimal text.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_CANCEL = 2;

    public ReceiptImageRequest(String incorporateId, SlipRecord slip, ItemDetail item, int status, String infoPrice) {
        super(ApiEndpoints.RECEIPT_IMAGE_URL);

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", slip.headCode);
        addParam("busidate", slip.businessDate);
        addParam("storecode", slip.storeCode);
        addParam("slipno", slip.slipNo);
        addParam("seqno", slip.seqNo);
        addParam("slipseqno", slip.slipSeqNo);
        // Only the item's line number is taken from the item.
        addIntParam("lineno", item.lineNo);
        addIntParam("status", status);
        addParam("info_price", infoPrice);
    }
}
