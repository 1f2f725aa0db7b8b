/*
 * Registers a delivery for one store entry, and when cancelFlag is 0 it also sends each slip item
 * under indexed keys.
 */
package app.api.request;

import java.util.Map;

import app.api.Account;
import app.api.DeliveryReceipt;

public class DeliveryRegisterRequest extends BaseRequest {
    public DeliveryRegisterRequest(String incorporateId, Account.Entry store, String requestDate, String timeZone, int cancelFlag, Map<String, DeliveryReceipt.SlipItem> slips) {
        super(ApiEndpoints.DELIVERY_REGISTER_URL);

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", store.head.headCode);
        addParam("storecode", store.store.storeCode);
        addParam("requestdate", requestDate);
        addParam("timezone", timeZone);
        addIntParam("cancelflag", cancelFlag);
        // Slips are read only when cancelFlag is 0, so for any other flag the map is not touched.
        // The index follows the map's iteration order, so the first slip is sent as
        // item[0][busidate], item[0][slipno], and so on; the map keys themselves are not sent.
        if (cancelFlag == 0) {
            int idx = 0;
            for (String key : slips.keySet()) {
                DeliveryReceipt.SlipItem s = slips.get(key);
                addIndexedParam("item", idx, "busidate", s.businessDate);
                addIndexedParam("item", idx, "slipno", s.slipNo);
                addIndexedParam("item", idx, "seqno", s.seqNo);
                addIndexedParam("item", idx, "slipseqno", s.slipSeqNo);
                addIndexedParam("item", idx, "tagno", s.tagNo);
                addIndexedParam("item", idx, "lineno", s.lineNo);

                ++idx;
            }
        }
    }
}
