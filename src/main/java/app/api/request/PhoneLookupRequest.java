/*
 * Looks up a phone number, parsed as a PresenceStatus. headcode is the stored head code preference
 * in general-purpose mode and the company code otherwise, the same choice as the other phone
 * requests.
 */
package app.api.request;

import app.api.PresenceStatus;
import app.core.SessionManager;
import jp.drabelio.android.cl_smart.CLApplication;

public class PhoneLookupRequest extends BaseRequest {
    public PhoneLookupRequest(String phoneNumber) {
        super(ApiEndpoints.PHONE_LOOKUP);
        responseType = PresenceStatus.class;
        addCommonParams();

        String headcode;
        if (CLApplication.instance.isGeneralPurpose()) {
            headcode = CLApplication.instance.getSettingsStore().getPref(
                    SessionManager.prefKeyHeadCode);
        } else {
            headcode = CLApplication.instance.getCompanyCode();
        }

        addParam("headcode", headcode);
        addParam("phone", phoneNumber);
    }
}
