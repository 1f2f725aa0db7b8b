/*
 * Posts the stored incorporate id with the head and store codes of the given account entry, and
 * parses a Banner; the entry's head and store must not be null.
 */
package app.api.request;

import app.api.Account;
import app.api.Banner;
import jp.drabelio.android.cl_smart.CLApplication;

public class BeaconRequest extends BaseRequest {
    public BeaconRequest(Account.Entry account) {
        super(ApiEndpoints.BEACON_URL);

        responseType = Banner.class;

        addCommonParams();
        addParam("incorporateid", CLApplication.instance.getSettingsStore().getIncorporateId());
        addParam("headcode", account.head.headCode);
        addParam("storecode", account.store.storeCode);
    }
}
