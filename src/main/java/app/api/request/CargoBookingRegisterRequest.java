/*
 * Registers or cancels a cargo booking for one store entry, sending the request date, time zone
 * and cancel flag as text; no response class is set.
 */
package app.api.request;

import app.api.Account;

public class CargoBookingRegisterRequest extends BaseRequest {
    public CargoBookingRegisterRequest(String incorporateId, Account.Entry store, String requestDate, String timeZone, int cancelFlag) {
        super(ApiEndpoints.CARGO_BOOKING_REGISTER_URL);

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", store.head.headCode);
        addParam("storecode", store.store.storeCode);
        addParam("requestdate", requestDate);
        addParam("timezone", timeZone);
        // The cancel flag is sent as its decimal text.
        addIntParam("cancelflag", cancelFlag);
    }
}
