/*
 * Requests questionnaires for the account id with the app's current code as headcode; the response
 * is parsed as a QuestionnaireStore.
 */
package app.api.request;

import app.api.QuestionnaireStore;
import jp.drabelio.android.cl_smart.CLApplication;

public class QuestionnaireRequest extends BaseRequest {
    public QuestionnaireRequest() {
        super(ApiEndpoints.QUESTIONNAIRE);
        responseType = QuestionnaireStore.class;
        addCommonParams();
        addAccountId();
        addParam("headcode", CLApplication.instance.getCurrentCode());
    }
}
