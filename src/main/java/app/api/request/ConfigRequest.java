package app.api.request;

import app.api.QuestionnaireStore;
import jp.drabelio.android.cl_smart.CLApplication;

public class ConfigRequest extends BaseRequest {
    /**
     * Requests configuration for the current code with the status flag; parsed as a
     * QuestionnaireStore.
     */
    public ConfigRequest() {
        super(ApiEndpoints.CONFIG);
        responseType = QuestionnaireStore.class;
        addCommonParams();
        addAccountId();
        addParam("headcode", CLApplication.instance.getCurrentCode());
    }
}
