/*
 * Posts to the banner endpoint and parses an AdInfo, sending the common parameters, the stored
 * account id and a head code chosen by general-purpose mode.
 */
package app.api.request;

import app.api.AdInfo;
import jp.drabelio.android.cl_smart.CLApplication;

public class BannerRequest extends BaseRequest {
    public BannerRequest() {
        super(ApiEndpoints.BANNER_URL);

        responseType = AdInfo.class;

        addCommonParams();
        addAccountId();
        // In general-purpose mode the current code is sent as headcode; otherwise the company code
        // is sent.
        addParam("headcode", CLApplication.instance.isGeneralPurpose() ?
                CLApplication.instance.getCurrentCode() : CLApplication.instance.getCompanyCode());
    }
}
