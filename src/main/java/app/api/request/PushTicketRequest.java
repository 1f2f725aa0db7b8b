/*
 * Requests push tickets for the account, parsed as a PushTicketList. In general-purpose mode
 * headcode is the app's current code, not the stored preference, and otherwise the company code.
 */
package app.api.request;

import app.api.PushTicketList;
import jp.drabelio.android.cl_smart.CLApplication;

public class PushTicketRequest extends BaseRequest {
    public PushTicketRequest() {
        super(ApiEndpoints.PUSH);
        responseType = PushTicketList.class;
        addCommonParams();
        addAccountId();

        String headcode;
        if (CLApplication.instance.isGeneralPurpose()) {
            headcode = CLApplication.instance.getCurrentCode();
        } else {
            headcode = CLApplication.instance.getCompanyCode();
        }

        addParam("headcode", headcode);
    }
}
