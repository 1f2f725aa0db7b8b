/*
 * Posts the common parameters with a head code and parses an UpdateInfo; the head code is the FC
 * company code when FC is enabled, and the company code otherwise.
 */
package app.api.request;

import app.api.session.UpdateInfo;
import jp.drabelio.android.cl_smart.CLApplication;

public class CardRequest extends BaseRequest {
    public CardRequest() {
        super(ApiEndpoints.CARD_URL);

        responseType = UpdateInfo.class;

        addCommonParams();
        addParam("headcode", CLApplication.instance.isFcEnabled() ?
                CLApplication.instance.getFcCompanyCode() : CLApplication.instance.getCompanyCode());
    }
}
