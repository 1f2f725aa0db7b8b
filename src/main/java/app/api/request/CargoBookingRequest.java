/*
 * Asks for the cargo bookings of one store entry, identified by incorporate id and head and store
 * codes, and parses a CargoBookingList.
 */
package app.api.request;

import app.api.Account;
import app.api.CargoBookingList;

public class CargoBookingRequest extends BaseRequest {
    public CargoBookingRequest(String incorporateId, Account.Entry store) {
        super(ApiEndpoints.CARGO_BOOKING_URL);

        responseType = CargoBookingList.class;

        addCommonParams();
        addParam("incorporateid", incorporateId);
        addParam("headcode", store.head.headCode);
        addParam("storecode", store.store.storeCode);
    }
}
