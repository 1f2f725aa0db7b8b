/*
 * Asks VERSION for app settings, parsed as an AppSettings. headcode is the FC company code when FC
 * is enabled and the company code otherwise.
 */
package app.api.request;

import app.api.AppSettings;
import jp.drabelio.android.cl_smart.CLApplication;

public class VersionRequest extends BaseRequest {
    public VersionRequest() {
        super(ApiEndpoints.VERSION);
        responseType = AppSettings.class;
        addCommonParams();

        String companyCode = CLApplication.instance.isFcEnabled() ?
                CLApplication.instance.getFcCompanyCode() :
                CLApplication.instance.getCompanyCode();

        addParam("headcode", companyCode);
    }
}
