/*
 * Shows a store map page in a WebView. It POSTs the common API query, the head code, the
 * incorporate id and, when known, the coordinates to the store map endpoint. The setters must be
 * called before onCreateView(), because that is where the query is built. The right button closes
 * the modal.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

import app.api.request.ApiEndpoints;
import app.api.request.BaseRequest;

import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;

public class StoreMapFragment extends BaseFragment {

    /**
     * A value of 0 means no location. Coordinates are sent only when both are greater than zero.
     */
    private double latitude = 0;
    private double longitude = 0;

    private String headCode;
    private String incorporateId;

    public StoreMapFragment() {
        rightTextRes = R.string.close;
        titleRes = R.string.store_map_title;
    }

    public void setStoreInfo(String headCode, String incorporateId) {
        this.headCode       = headCode;
        this.incorporateId  = incorporateId;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude   = latitude;
        this.longitude  = longitude;
    }

    @Override
    public void onRightItemsClick() {
        // The parent's handling runs first, and then the modal is closed.
        super.onRightItemsClick();

        // 画面を閉じる
        ((ModalActivity)getActivity()).finishWithAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_store_map, viewGroup, false);

        WebView webView = (WebView)view.findViewById(R.id.webView);

        String query;
        if ((latitude > 0) && (longitude > 0)) {
            // %f with Locale.US, so the decimal separator is a point whatever the device locale.
            query = String.format(Locale.US, "%s&headcode=%s&incorporateid=%s&latitude=%f&longitude=%f",
                    BaseRequest.buildCommonQuery(), headCode, incorporateId, latitude, longitude);
        } else {
            // No Locale is passed here because this format has no floating-point fields.
            query = String.format("%s&headcode=%s&incorporateid=%s",
                    BaseRequest.buildCommonQuery(), headCode, incorporateId);
        }
        // The query is sent as the POST body, encoded with the platform's default charset.
        webView.postUrl(ApiEndpoints.STORE_MAP_URL, query.getBytes());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        return view;
    }
}
