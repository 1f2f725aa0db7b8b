/*
 * Builds an ADDRESS_UPDATE call carrying the incorporate id, zip and two address lines; no
 * response type is set here.
 */
package app.api.request;

public class AddressUpdateRequest extends BaseRequest {
    public AddressUpdateRequest(String incorporateId, String zip, String address1, String address2) {
        super(ApiEndpoints.ADDRESS_UPDATE);
        addCommonParams();

        addParam("incorporateid", incorporateId);
        addParam("zip", zip);
        addParam("address1", address1);
        addParam("address2", address2);
    }
}
