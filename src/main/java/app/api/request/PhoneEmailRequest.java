/*
 * Sends a phone number together with an email address, parsed as a ContactInfo. headcode comes
 * from the stored head code preference in general-purpose mode and from the company code
 * otherwise.
 */
package app.api.request;

import app.api.ContactInfo;
import app.core.SessionManager;
import jp.drabelio.android.cl_smart.CLApplication;

public class PhoneEmailRequest extends BaseRequest {
    public PhoneEmailRequest(String phoneNumber, String emailAddress) {
        super(ApiEndpoints.PHONE_EMAIL);
        responseType = ContactInfo.class;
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
        addParam("emailaddress", emailAddress);
    }
}
