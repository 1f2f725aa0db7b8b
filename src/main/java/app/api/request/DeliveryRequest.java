/*
 * Requests delivery details for one account entry, taking headcode from its head and storecode
 * from its store, so both must be non-null; parsed as a DeliveryReceipt.
 */
package app.api.request;

import app.api.Account;
import app.api.DeliveryReceipt;

public class DeliveryRequest extends BaseRequest {
    public DeliveryRequest(String incorporateId, Account.Entry entry) {
        super(ApiEndpoints.DELIVERY);
        responseType = DeliveryReceipt.class;
        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", entry.head.headCode);
        addParam("storecode", entry.store.storeCode);
    }
}
