/*
 * Confirms a phone number with a confirm id, parsed as a PresenceSummary. headcode is read from
 * the stored head code preference in general-purpose mode and from the company code otherwise.
 */
package app.api.request;

import app.api.PresenceSummary;
import app.core.SessionManager;
import jp.drabelio.android.cl_smart.CLApplication;

public class PhoneConfirmRequest extends BaseRequest {
    public PhoneConfirmRequest(String phoneNumber, String confirmId) {
        super(ApiEndpoints.PHONE_CONFIRM);
        responseType = PresenceSummary.class;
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
        addParam("confirmid", confirmId);
    }
}
