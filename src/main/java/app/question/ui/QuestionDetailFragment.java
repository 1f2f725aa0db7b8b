/*
 * Shows one questionnaire item: its title, an optional incentive line and a WebView that POSTs the
 * answer form to the question URL. The caller must call setQuestion, and optionally setListener,
 * before the view is created, because onCreateView reads the question without a null check. A
 * small state machine inside the WebViewClient tells apart the first load of the form page from
 * the loads that follow. The first finished load notifies the listener. Each later finished load
 * refetches questionnaires and may clear the pending point.
 */
package app.question.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.api.QuestionnaireItem;
import app.api.request.ApiEndpoints;
import app.api.request.BaseRequest;
import app.ui.base.BaseFragment;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;

public class QuestionDetailFragment extends BaseFragment {
	public interface OnReadyListener {
	    void onReady(QuestionDetailFragment fragment, QuestionnaireItem question);
	}
	
	/**
	 * Must be non-null by the time onCreateView runs on a fresh creation, and is read again by the
	 * page callbacks.
	 */
	private QuestionnaireItem question;
	/**
	 * Optional; when null, the first finished load simply notifies nobody.
	 */
	private OnReadyListener listener;
	
	public QuestionDetailFragment() {
		titleRes = R.string.question_details_title;
	}
	
	public QuestionnaireItem getQuestion() {
        return this.question;
    }
	
	public void setQuestion(QuestionnaireItem item) {
	    this.question = item;
	}
	
	public OnReadyListener getListener() {
        return listener;
    }
	
	public void setListener(OnReadyListener listener) {
        this.listener = listener;
    }
	
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View contentView = inflater.inflate(R.layout.fragment_question_details, container, false);
		
		// On a restore, the bare layout is returned with no text filled in and no page posted, so
		// neither the question nor the listener is touched.
		if (savedInstanceState != null) {
			return contentView;
		}
		
		TextView textView = (TextView)contentView.findViewById(R.id.titleTextView);
		textView.setText(this.question.title);
		
		textView = (TextView)contentView.findViewById(R.id.subTitleTextView);
		// Only an incentive of exactly 0 hides the subtitle; any other value, negative included,
		// is formatted and shown.
		if (this.question.incentive == 0) {
			textView.setVisibility(View.GONE);
		}
		else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(getString(R.string.question_point_present_format, this.question.incentive));
		}

		final WebView webView = (WebView)contentView.findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);		
		webView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

		       return super.onJsAlert(view, url, message, result);
		    }
		});
		
		// The POST body is the common query with accountid, headcode, questionid and storecode
		// appended, each value inserted as it stands.
		String formData = String.format("%s&%s=%s&headcode=%s&questionid=%s&storecode=%s", BaseRequest.buildCommonQuery(),
		        "accountid", CLApplication.instance.getSettingsStore().getAccountId(), this.question.headCode,
		        this.question.questionId, this.question.storeCode);
		
		final int STATE_IDLE = 0;
		final int STATE_STARTED = 1;
		final int STATE_READY = 2;
		final int STATE_RELOADING = 3;
		final int STATE_DONE = 4;
		
		// Tracks the first load of the form page and each later load after it was submitted.
		webView.setWebViewClient(new WebViewClient() {
		    // Moves IDLE to STARTED on the first start of QUESTION_URL, then to READY when that
		    // URL finishes. Any later start moves READY or DONE to RELOADING, and the next finish
		    // moves it to DONE. If the first load finishes at a different URL, the state stays
		    // STARTED and the listener is never called.
		    private int state = STATE_IDLE;

		    @Override
		    public void onPageFinished(WebView view, String url) {
		        // The finished URL must equal QUESTION_URL exactly; a redirected or query-suffixed
		        // URL fails this test.
		        if (url.equals(ApiEndpoints.QUESTION_URL) && this.state == STATE_STARTED) {
		            this.state = STATE_READY;
		            if (QuestionDetailFragment.this.listener != null) {
                        listener.onReady(QuestionDetailFragment.this, QuestionDetailFragment.this.question);
		            }
		        }
		        else if (this.state == STATE_RELOADING) {
		            this.state = STATE_DONE;

		            // Runs once per finished reload, so each submission that navigates away
		            // refreshes the questionnaires again.
		            CLApplication.instance.getRepository().fetchQuestionnairesDefault();

		            if (QuestionDetailFragment.this.question.incentive > 0) {
		                CLApplication.instance.getSettingsStore().setPendingPoint(null);
		            }
		        }
		    }
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        if (url.equals(ApiEndpoints.QUESTION_URL) && this.state == STATE_IDLE) {
		            this.state = STATE_STARTED;
		        }
		        else if (this.state == STATE_READY || this.state == STATE_DONE) {
		            this.state = STATE_RELOADING;
		        }
		    }
		});

		// The body bytes come from getBytes() with no argument, so the platform default charset is
		// used.
		webView.postUrl(ApiEndpoints.QUESTION_URL, formData.getBytes());
		
		return contentView;
	}
}
