/*
 * Base for the API calls: a subclass constructor picks an endpoint, a response class and form
 * parameters, and execute hands them to the inner Transport. Transport posts the url-encoded
 * parameters from a fresh single-thread executor, decodes the Shift_JIS reply and parses it with
 * XmlResponseParser into the status, message and body fields it shares with the outer request. It
 * then posts deliver to the main looper, which calls the listener and sends broadcasts tagged with
 * the request id. Status values are grouped by the static range checks, and -1 means no status
 * yet.
 */
package app.api.request;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import app.api.BaseModel;
import app.api.session.XmlResponseParser;
import app.core.SessionManager;
import jp.drabelio.android.cl_smart.CLApplication;

public abstract class BaseRequest {

    /**
     * Each instance takes the next id from the shared counter and starts with no status and an
     * empty error message; params is an inner Transport bound to this request.
     */
    public BaseRequest(String url) {
        this.url = url;
        this.params = new Transport();
        this.requestId = nextId();
        this.status = CODE_UNSET;
        this.errorMessage = "";
    }

    /**
     * Marks that no status has been set: post reads it as "no error so far", and the instance
     * status checks throw while status holds it.
     */
    private static final int CODE_UNSET = -1;
    private static final int CODE_1000 = 1000;
    private static final int CODE_20000 = 20000;
    public static final int CODE_1000_B = 1000;
    public static final int CODE_1001 = 1001;
    public static final int CODE_1002 = 1002;
    public static final int CODE_2000 = 2000;
    public static final int CODE_3000 = 3000;
    public static final int CODE_10000 = 10000;
    public static final int CODE_10000_A = CODE_10000;
    public static final int CODE_10000_B = CODE_10000;
    public static final int CODE_10001 = 10001;
    public static final int CODE_10002 = 10002;
    public static final int CODE_10003 = 10003;
    public static final int CODE_10004 = 10004;
    /**
     * Added to a non-200 HTTP code in post, so a 404 reply becomes 11404, which falls in the
     * client-error range.
     */
    public static final int CODE_11000 = 11000;
    public static final int CODE_20001 = 20001;
    public static final int CODE_MINUS_2 = -2;

    /**
     * Ranges are: 0 is ok, 1 to 999 is success, 1000 to 19999 is a client error, and 20000 and up
     * is a server error; negative values match none. For example, 20001, set when the connection
     * throws an IOException, counts as a server error.
     */
    public static boolean isServerError(int code) {
        return (code >= CODE_20000);
    }

    public static boolean isSuccess(int code) {
        return (code > 0) && (code < CODE_1000);
    }

    public static boolean isOk(int code) {
        return (code == 0);
    }

    public static boolean isClientError(int code) {
        return (code >= CODE_1000) && (code < CODE_20000);
    }

    private static int requestCounter = 0;

    /**
     * Synchronized so that requests built on different threads get distinct ids; the first id
     * handed out is 1.
     */
    private static synchronized int nextId() {
        return ++requestCounter;
    }

    /**
     * Gives the same four pairs that addCommonParams adds, as one raw query string, ending for
     * example in GeneralPurpose=1&device_type=02&app_ver=8.8.0 in general-purpose mode; nothing is
     * url-encoded here.
     */
    public static String buildCommonQuery() {
        int gpi = CLApplication.instance.isGeneralPurpose() ? FLAG_TRUE : FLAG_FALSE;
        return String.format("%s=%s&%s=%s&%s=%s&%s=%s",
                PARAM_API_KEY, SessionManager.API_KEY,
                PARAM_GENERAL_PURPOSE, gpi,
                PARAM_DEVICE_TYPE, DEVICE_TYPE_VALUE,
                PARAM_APP_VERSION, "8.8.0");
    }

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String CHARSET_UTF8_B = "UTF-8";
    public static final String CHARSET_SHIFT_JIS = "Shift_JIS";

    public static final String PARAM_API_KEY = "apikey";
    public static final String PARAM_GENERAL_PURPOSE = "GeneralPurpose";
    public static final int FLAG_TRUE = 1;
    public static final int FLAG_FALSE = 0;

    public static final String PARAM_OS_VERSION = "os_ver";
    public static final String PARAM_APP_VERSION = "app_ver";
    public static final String PARAM_DEVICE_TYPE = "device_type";
    public static final String DEVICE_TYPE_VALUE = "02";
    public static final String PARAM_MODEL_NAME = "model_name";

    private static final String FLAG_OFF_TEXT = "0";
    private static final String FLAG_ON_TEXT = "1";

    public static final String PARAM_ACCOUNT_ID = "accountid";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_STATUS_MESSAGE = "statusMessage";
    public Listener listener;
    public Transport params;
    public String url;
    /**
     * When setCode has stored a nonzero value, post copies it into status after the network step,
     * and that skips parsing.
     */
    private int code;
    /**
     * Result of the latest run; deliver and the status checks read it, and execute resets it to
     * -1.
     */
    private int status;
    /**
     * Affects only the failure broadcast in deliver.
     */
    private boolean silent;
    /**
     * Public flag read by post and deliver: when set, post wraps the raw reply instead of parsing
     * it, and deliver calls onSuccess whatever the status is.
     */
    public boolean cancelled;
    private int requestId;
    private String errorMessage;
    public static final int RESPONSE_TYPE_0 = 0;
    public static final int RESPONSE_TYPE_1 = 1;
    public static final int RESPONSE_TYPE_2 = 2;
    public static final int RESPONSE_TYPE_3 = 3;
    public static final int RESPONSE_TYPE_4 = 4;

    /**
     * Class handed to XmlResponseParser.parseResponse to build the body; subclass constructors set
     * it, and some leave it null.
     */
    public Class<?> responseType;

    /**
     * Each of these four checks throws NotReadyException while status is -1, that is, from execute
     * until post has set a status; after that it applies the matching static range test.
     */
    public boolean isServerStatus() {
        if (status == CODE_UNSET) {
            throw new NotReadyException();
        }
        return isServerError(status);
    }

    public boolean isSuccessStatus() {
        if (status == CODE_UNSET) {
            throw new NotReadyException();
        }
        return isSuccess(status);
    }

    public boolean isOkStatus() {
        if (status == CODE_UNSET) {
            throw new NotReadyException();
        }
        return isOk(status);
    }

    public boolean isClientErrorStatus() {
        if (status == CODE_UNSET) {
            throw new NotReadyException();
        }
        return isClientError(status);
    }

    /**
     * Actions for the two broadcasts that deliver sends: failure, and data received.
     */
    public static final String ACTION_FAILED = CLApplication.buildActionName(BaseRequest.class, "failed");
    public static final String ACTION_DATA_RECEIVED = CLApplication.buildActionName(BaseRequest.class, "received");

    /**
     * Allows request class to inject post-processing logic after the XML has produced a Response.
     */
    public void onResponseParsed(XmlResponseParser.Response resp) {
        // Base implementation does nothing.
    }

    /**
     * Plain code and message model that post builds in place of a parsed body when the request is
     * cancelled, holding the status and the raw reply text.
     */
    public static class BaseResponse extends BaseModel {
        private static final long serialVersionUID = 1L;

        public int code;
        public String message;

        @Override
        public void afterLoad() {
        }
    }

    /**
     * Any nonzero value here replaces whatever status the network step produced; a value of 0
     * leaves that status alone.
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * With silent set, only the failure broadcast is suppressed; the listener call and the
     * received broadcast still happen.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Holds the form parameters and performs one send: start queues post on a worker thread, and
     * deliver then runs on the main thread through handler.
     */
    public class Transport {
        private BaseRequest request;
        private String url;
        public Handler handler;
        private String body;
        private Map<String, String> params;
        private BaseModel response;

        public Transport() {
            // The handler is bound to the main looper, so deliver and the listener run on the UI
            // thread whichever thread post ran on.
            handler = new Handler(Looper.getMainLooper());
            // LinkedHashMap keeps parameters in the order they were added, and the body lists them
            // in that order; putting an existing key replaces its value but keeps its first
            // position.
            params = new LinkedHashMap<>();
        }

        private void logBody(String body) {
            if (body == null) {
                return;
            }
            if (CLApplication.instance.isDebuggable()) {
                Log.d("BaseHttpPost", "########## " + BaseRequest.this.getClass().getSimpleName() + " ##########");
                Log.d("BaseHttpPost", body);
            }
        }

        /**
         * Uri.Builder percent-encodes keys and values, so the brackets in a key such as
         * item[0][slipno] go out encoded; an empty map gives an empty body.
         */
        private String encodeQuery(Map<String, String> params) throws UnsupportedEncodingException {
            String encoded = "";
            if (params.size() > 0) {
                Uri.Builder builder = new Uri.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    builder.appendQueryParameter(e.getKey(), e.getValue());
                }
                encoded = builder.build().getEncodedQuery();
            }
            return encoded;
        }

        public void put(String key, String value) {
            params.put(key, value);
        }

        /**
         * Each call makes its own executor and shuts it down right after queuing, so its thread
         * ends once this run finishes and separate runs never share a thread.
         */
        public void start() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new TransportRunnable());
            executor.shutdown();
        }

        private class TransportRunnable implements Runnable {
            @Override
            public void run() {
                // onPrepare runs on the worker before the post, and deliver is queued on the main
                // looper only after post has set status.
                onPrepare();
                url = post();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(url);
                    }
                });
            }
        }

        public String post() {
            HttpURLConnection conn = null;

            try {
                URL u = new URL(BaseRequest.this.url);
                conn = (HttpURLConnection) u.openConnection();

                // Ten seconds each for connecting and for reading; a timeout surfaces as an
                // IOException and gives status 20001.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                // Redirects are not followed, so a 3xx reply takes the non-200 branch: a 302 gives
                // status 11302.
                conn.setInstanceFollowRedirects(false);
                conn.setDoOutput(true);
                conn.setDoInput(true);

                // The encoded parameters form the POST body; closing the stream finishes the body
                // before the response is read.
                PrintStream ps = new PrintStream(conn.getOutputStream());
                ps.print(encodeQuery(params));
                ps.close();

                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    InputStream in = conn.getInputStream();
                    // The reply is decoded as Shift_JIS and collected one char at a time.
                    InputStreamReader inReader = new InputStreamReader(in, CHARSET_SHIFT_JIS);
                    StringBuffer sb = new StringBuffer();
                    for (int c = inReader.read(); c >= 0; c = inReader.read()) {
                        sb.append((char) c);
                    }

                    inReader.close();
                    in.close();

                    body = new String(sb.toString().getBytes(), CHARSET_UTF8);

                    if (cancelled) {
                        // A cancelled request keeps the HTTP code, 200 on this branch, as its
                        // status, so the parse step below is skipped.
                        status = conn.getResponseCode();
                    } else {
                        // Backslashes followed by digits become yen signs.
                        body = Pattern.compile("(\\\\)(\\d+)").matcher(body).replaceAll("\u00a5$2");
                    }

                    // Network status preference: "0" after an HTTP 200, and "1" after any other
                    // code or any exception.
                    CLApplication.instance.getSettingsStore().putPref(SessionManager.networkStatusKey, FLAG_OFF_TEXT);
                } else {
                    CLApplication.instance.getSettingsStore().putPref(SessionManager.networkStatusKey, FLAG_ON_TEXT);
                    status = conn.getResponseCode() + CODE_11000;
                }
            } catch (IOException e) {
                CLApplication.instance.getSettingsStore().putPref(SessionManager.networkStatusKey, FLAG_ON_TEXT);
                e.printStackTrace();
                // An IOException, timeouts included, gives 20001, a server error; any other
                // exception below gives 10000, a client error.
                status = CODE_20001;
            } catch (Exception e) {
                CLApplication.instance.getSettingsStore().putPref(SessionManager.networkStatusKey, FLAG_ON_TEXT);
                e.printStackTrace();
                status = CODE_10000;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
    
            // A nonzero code from setCode takes priority over any status set above, and because it
            // is not -1 the parse step is then skipped.
            if (code != 0) {
                status = code;
            }

            if (cancelled) {
                // A cancelled run hands the listener this BaseResponse, with the status as its
                // code and the reply text as its message, instead of a parsed body.
                BaseResponse res = new BaseResponse();
                res.code = status;
                res.message = body;
                response = res;
                return null;
            }
            if (status != CODE_UNSET) {
                // A status was already set by an error.
                return null;
            }


            // Parsing is reached only after an HTTP 200 with no override and no cancel, because
            // only then is status still the -1 that execute set.
            XmlResponseParser parser = new XmlResponseParser();
            XmlResponseParser.Response resp = parser.parseResponse(body, responseType);

            // The hook is called before the null check, so an override receives null when parsing
            // fails.
            onResponseParsed(resp);

            // A null parse result becomes status 10000; otherwise status, errorMessage and
            // response take the reply's code, message and body, so a reply code of 0 is the only
            // value that deliver reports as success.
            if (resp == null) {
                status = CODE_10000;
                return null;
            }

            status = resp.code;
            errorMessage = resp.message;
            response = resp.body;
            return null;
        }

        /**
         * Runs on the main thread. A status of 0 goes to onSuccess. Any other status goes to
         * onError with errorMessage, including 1 to 999, which isSuccess accepts. When cancelled
         * is set, onSuccess gets the BaseResponse built in post.
         */
        public void deliver(String url) {
            request = null;
            if (listener != null) {
                if (status != 0) {
                    if (!cancelled) {
                        listener.onError(BaseRequest.this, status, errorMessage);
                    } else {
                        listener.onSuccess(BaseRequest.this, response);
                    }
                } else {
                    listener.onSuccess(BaseRequest.this, response);
                }
            }
            // Broadcasts statuses of 1000 and above unless setSilent(true) was called; this
            // happens even when the listener is null.
            if ((status >= CODE_1000) && (! silent)) {
                Intent intent = new Intent();
                intent.setAction(ACTION_FAILED);
                intent.putExtra(BaseRequest.EXTRA_STATUS_CODE, status);
                intent.putExtra(BaseRequest.EXTRA_ID, requestId);
                intent.putExtra(BaseRequest.EXTRA_STATUS_MESSAGE, errorMessage);
                CLApplication.instance.sendBroadcast(intent);
            }
            // Every delivery is announced with the request id, after the listener has run.
            Intent received = new Intent();
            received.setAction(ACTION_DATA_RECEIVED);
            received.putExtra(BaseRequest.EXTRA_ID, requestId);
            CLApplication.instance.sendBroadcast(received);
        }

        public void onPrepare() {
        }
    }

    public void addAccountId() {
        // Sends the account id from the settings store as accountid, even if the store returns
        // null.
        String accountId = CLApplication.instance.getSettingsStore().getAccountId();
        setAccountId(accountId);
    }

    public void setAccountId(String accountId) {
        addParam("accountid", accountId);
    }

    public void addApiKey() {
        addParam(PARAM_API_KEY, SessionManager.API_KEY);
    }

    public void addAppVersion() {
        addParam(PARAM_APP_VERSION, "8.8.0");
    }

    public void addDeviceType() {
        addParam(PARAM_DEVICE_TYPE, DEVICE_TYPE_VALUE);
    }

    public void addGeneralPurpose() {
        // Sent as 1 in general-purpose mode and as 0 otherwise.
        addIntParam(PARAM_GENERAL_PURPOSE, CLApplication.instance.isGeneralPurpose() ? FLAG_TRUE : FLAG_FALSE);
    }

    public void addModelName() {
        addParam(PARAM_MODEL_NAME, Build.MODEL);
    }

    public void addOsVersion() {
        addParam(PARAM_OS_VERSION, Build.VERSION.RELEASE);
    }

    public void addIntParam(String key, int value) {
        // Stores the decimal text of value, so 3 is sent as "3".
        params.put(key, String.valueOf(value));
    }

    public void addIndexedParam(String namespace, int index, String key, String value) {
        // Builds keys such as item[2][slipno] for namespace item, index 2 and key slipno.
        String fullKey = String.format(Locale.US, "%s[%d][%s]", namespace, index, key, value);
        addParam(fullKey, value);
    }

    public void addParam(String key, String value) {
        // Writes straight into the Transport map, so a repeated key replaces the earlier value.
        params.put(key, value);
    }

    public void addCommonParams() {
        // Adds apikey, GeneralPurpose, device_type and app_ver, in that order.
        addApiKey();
        addGeneralPurpose();
        addDeviceType();
        addAppVersion();
    }

    public String booleanToFlag(boolean b) {
        // Maps true to "1" and false to "0", the same texts used for the network status
        // preference.
        return b ? FLAG_ON_TEXT : FLAG_OFF_TEXT;
    }

    /**
     * A Transport posts once per start call; calling execute again sends the same parameters
     * again, and the status of the earlier run is cleared first.
     */
    public void execute(Listener listener) {
        this.listener = listener;
        // Resetting status to -1 lets post tell a clean 200 from an earlier error, so a rerun is
        // parsed again instead of reusing the old status.
        this.status = CODE_UNSET;
        params.request = this;
        params.start();
    }

    public int getCode() {
        return code;
    }

    public int getRequestId() {
        return requestId;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Thrown by the instance status checks while no status is set.
     */
    public class NotReadyException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Both callbacks run on the main thread, called from deliver.
     */
    public interface Listener {
        void onSuccess(BaseRequest req, BaseModel response);

        void onError(BaseRequest req, int status, String message);
    }
}
