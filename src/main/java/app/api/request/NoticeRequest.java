/*
 * Builds the NOTICE call, parsed as a NoticeStore, in one of two shapes. The first sends the
 * account id plus the current code as headcode. The second sends the company code as headcode plus
 * the stored incorporate id.
 */
package app.api.request;

import app.api.NoticeStore;
import jp.drabelio.android.cl_smart.CLApplication;

public class NoticeRequest extends BaseRequest {
    public NoticeRequest() {
        super(ApiEndpoints.NOTICE);
        responseType = NoticeStore.class;
        addCommonParams();

        String name = "headcode";
        String value;

        // Reauth, or a stored account id together with a current code, sends the status flag and
        // current code.
        boolean mustUseCode = CLApplication.instance.getSettingsStore().isReauthRequired();
        // True when the account id or the current code is missing.
        boolean isNotRegistered = (CLApplication.instance.getSettingsStore().getAccountId() == null ||
                CLApplication.instance.getCurrentCode() == null);

        if (mustUseCode || !isNotRegistered) {
            addAccountId();
            value = CLApplication.instance.getCurrentCode();
        } else {
            addParam("headcode", CLApplication.instance.getCompanyCode());
            name = "incorporateid";
            value = CLApplication.instance.getSettingsStore().getIncorporateId();
        }
        // Adds the branch's second param: headcode with the current code, or incorporateid with
        // the stored id.
        addParam(name, value);
    }
}
