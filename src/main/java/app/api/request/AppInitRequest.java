package app.api.request;

import app.api.AppSettings;
import jp.drabelio.android.cl_smart.CLApplication;

public class AppInitRequest extends BaseRequest {
    /**
     * FC mode sends the FC company code as headcode; otherwise the regular company code.
     */
    public AppInitRequest() {
        super(ApiEndpoints.APP_INIT);
        responseType = AppSettings.class;
        addCommonParams();

        String companyCode = CLApplication.instance.isFcEnabled() ?
                CLApplication.instance.getFcCompanyCode() :
                CLApplication.instance.getCompanyCode();

        addParam("headcode", companyCode);
    }
}
