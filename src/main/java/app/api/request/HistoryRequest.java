/*
 * Requests one page of sales history for the account from a start item number, parsed as a
 * SaleList. Once parsed, onResponseParsed hands the saved start number to the list's
 * changeLoadMode.
 */
package app.api.request;

import app.api.BaseModel;
import app.api.SaleList;
import app.api.session.XmlResponseParser;
import jp.drabelio.android.cl_smart.CLApplication;

public class HistoryRequest extends BaseRequest {
    private int startNumber;

    public HistoryRequest(int startItemNumber) {
        // Defaults to status filter -1 and null head and store codes, which are resolved below.
        this(startItemNumber, -1, null, null);
    }

    public HistoryRequest(int startItemNumber, int statusFilter, String headCode, String storeCode) {
        super(ApiEndpoints.HISTORY);
        responseType = SaleList.class;
        addCommonParams();
        addAccountId();
        addIntParam("start_number", startItemNumber);

        // A null head code becomes empty in general-purpose mode and the company code otherwise; a
        // non-null one, even empty, is sent as given.
        if (headCode == null) {
            if (CLApplication.instance.isGeneralPurpose()) {
                headCode = "";
            } else {
                headCode = CLApplication.instance.getCompanyCode();
            }
        }
        addParam("headcode", headCode);

        if (storeCode == null) {
            storeCode = "";
        }
        addParam("storecode", storeCode);

        addIntParam("status_filter", statusFilter);
        startNumber = startItemNumber;
    }

    @Override
    public void onResponseParsed(XmlResponseParser.Response response) {
        BaseModel body;
        if (response != null && (body = response.body) != null) {
            SaleList list = (SaleList)body;
            list.changeLoadMode(startNumber);
        }
    }
}
