/*
 * Sends a head key to HEADKEY with the app's company code as headcode; the response is parsed as a
 * ShopPresence.
 */
package app.api.request;

import app.api.ShopPresence;
import jp.drabelio.android.cl_smart.CLApplication;

public class HeadkeyRequest extends BaseRequest {
    public HeadkeyRequest(String headKey) {
        super(ApiEndpoints.HEADKEY);
        responseType = ShopPresence.class;
        addCommonParams();

        addParam("headcode", CLApplication.instance.getCompanyCode());
        addParam("headkey", headKey);
    }
}
