/*
 * Sends HTTP GET and form POST requests through one shared OkHttp client, each on its own
 * AsyncTask, and hands a result map to a VPCallback on the UI thread. The singleton's init builds
 * the default header map and the task map. Each get or post then refreshes the credential, device
 * and token headers, resolves the URL, wraps the caller's callback and starts an ApiRequest keyed
 * by a millisecond timestamp. ApiRequest chooses GET or POST by whether form data is present,
 * turns the reply into code, JSON and success entries, and handles a server error code. The
 * wrapper then removes the task, shows the spinner of another running task again, alerts on
 * IOException and calls the caller. Unfinished tasks can be cancelled all at once or by method and
 * path.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.model.VPProgressBar;
import org.vp.android.apps.search.listingsearch.helpers.ContextManager;

/**
 * Singleton API client class
 */
public class VPPublicApiClient {
    /**
     * Keys of the result map handed to callbacks: the HTTP status as an Integer, the parsed body
     * as a JSONObject (empty when the body is not a JSON object), and the Boolean from
     * Response.isSuccessful, which onPostExecute forces to false for error code 512.
     */
    public static final String _RESPONSE_CODE = "RESPONSE_CODE";
    public static final String _RESPONSE_JSON = "RESPONSE_JSON";
    public static final String _IS_SUCCESSFULL = "IS_SUCCESSFUL";

    private static final String _TAG = VPPublicApiClient.class.getName();
    /**
     * Created lazily by getInstance, so every caller shares this one instance and with it
     * requestMap and defaultHeaders.
     */
    private static VPPublicApiClient ourInstance;

    // ApiClient properties
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Tasks by request id. An entry leaves only when its wrapped callback runs, or on
     * clearRequestMap or init, so a cancelled task stays listed until one of those two runs.
     */
    private HashMap<Long, AsyncTask> requestMap;
    /**
     * Headers sent on every request. ApiRequest keeps this same map rather than a copy and reads
     * it when its run method builds the request, so a refresh made by a later execute can reach a
     * task that has not yet started.
     */
    private HashMap<String, String> defaultHeaders;
    private VPProgressBar progressBar;

    private VPPublicApiClient() {
    }

    /**
     * Only creates the instance; init must still be called before any get or post, because
     * requestMap and defaultHeaders start out null.
     */
    public static VPPublicApiClient getInstance() {
        if (ourInstance == null) {
            ourInstance = new VPPublicApiClient();
        }

        return ourInstance;
    }

    /**
     * Sets x-app-secret from the stored hashedPass and x-app-userid from the client id, and puts
     * null for whichever one is missing. Run later passes each value through StringHelper.strSafe
     * before adding it as a header.
     */
    private void refreshCredentialsWithInstance(Context ctx) {
        HashMap kstoreCreds = KeystoreUserPass.getInstance().load(ctx);

        if (kstoreCreds != null && kstoreCreds.containsKey("hashedPass")) {
            defaultHeaders.put("x-app-secret", HashMapHelper.getString(kstoreCreds, "hashedPass"));
        }
        else { // not valid, clear the header value
            defaultHeaders.put("x-app-secret", null);
        }

        String clientId = DataManager.getInstance().getClientId();
        if (clientId != null && StringHelper.isStringValid(clientId)) {
            defaultHeaders.put("x-app-userid", clientId);
        }
        else {
            defaultHeaders.put("x-app-userid", null);
        }
    }

    /**
     * Sets x-app-platform to the tablet flag, maker, model and SDK level in brackets, so a phone
     * on API 34 gives "[0]_[Maker]_[Model]_[34]". It also sets or removes the notification token
     * header; unlike the credential headers, an invalid token removes the key instead of storing
     * null.
     */
    private void refreshTokenWithInstance(Context ctx) {
        VPLog.d(_TAG, "--- Start refreshTokenWithInstance ---");
        defaultHeaders.put("x-app-platform",
                "[" +
                    ((ctx.getResources().getBoolean(R.bool.is_tablet)) ? "1" : "0") +
                "]_[" +
                    Build.MANUFACTURER +
                "]_[" +
                    Build.MODEL +
                "]_[" +
                    Build.VERSION.SDK_INT +
                "]");

        String token = AccountHelper.getInstance().fetchNotificationToken(ctx);
        if (StringHelper.isStringValid(token)) {
            defaultHeaders.put("x-app-notificationtoken", token);
        }
        else {
            defaultHeaders.remove("x-app-notificationtoken");
        }
    }

    /* init
    *
    * Init this ApiClient and its default headers
    *
    */
    public void init(int sdkVersion, String version, String build, String site) {
        // Must run before the first get or post, since execute and the refresh methods use both
        // maps. Calling it again forgets earlier tasks without cancelling them and wipes every
        // header, so only the four below remain until the next execute adds the rest.
        VPLog.d(_TAG, "--- Start init ---");
        // initialize the requestMap of AsyncTasks
        if (requestMap == null) {
            requestMap = new HashMap<>();
        }
        else {
            requestMap.clear();
        }

        if (defaultHeaders == null) {
            defaultHeaders = new HashMap<>();
        }
        else {
            defaultHeaders.clear();
        }

        // These four stay fixed between init calls; each execute adds the credential, platform and
        // token headers on top of them.
        defaultHeaders.put("x-app-version", version);
        defaultHeaders.put("x-app-build", build);
        defaultHeaders.put("x-api-site", site);
        defaultHeaders.put("x-platform-type", "android");
    }

    /** get
     *
     * @param ctx
     * @param path
     * @param delegate
     *
     * @return nextRequestId
     */
    public long get(Context ctx, String path, VPCallback delegate) {
        // Null form data makes doInBackground send a GET, and no progress view or message is
        // passed.
        return execute(ctx, path, (HashMap<String, Object>)null, null, null, delegate);
    }

    /** get
     *
     * @param ctx
     * @param path
     * @param progressBar
     * @param message
     * @param delegate
     *
     * @return nextRequestId
     */
    public long get(Context ctx, String path, View progressBar, String message, VPCallback delegate) {
        // Same as the three-argument get, but the view shows a spinner with the message while the
        // request runs, and shows it again if another request finishes first.
        return execute(ctx, path, (HashMap<String, Object>) null, progressBar, message, delegate);
    }

    /** post
     *
     * @param ctx
     * @param path
     * @param postData
     * @param delegate
     *
     * @return nextRequestId
     */
    public long post(Context ctx, String path, String postData, VPCallback delegate) {
        // Form POST with no progress view; postData is a query-style string.
        return post(ctx, path, postData, null, null, delegate);
    }

    /** post
     *
     * @param ctx
     * @param path
     * @param postData
     * @param progressBar
     * @param message
     * @param delegate
     *
     * @return nextRequestId
     */
    public long post(Context ctx, String path, String postData, View progressBar, String message, VPCallback delegate) {
        // Joining path and data with "?" lets URLHelper.mapWithContentsOfURL read postData as a
        // URL query, such as "a=1&b=2". The plain path, not the joined string, is still what
        // execute uses to build the URL.
        HashMap<String, Object> requestParams = URLHelper.mapWithContentsOfURL(path + "?" + postData);

        return execute(ctx, path, requestParams, progressBar, message, delegate);
    }

    /** post
     *
     * @param ctx
     * @param path
     * @param postData
     * @param progressBar
     * @param message
     * @param delegate
     *
     * @return nextRequestId
     */
    public long post(Context ctx, String path, HashMap<String, Object> postData, View progressBar, String message, VPCallback delegate) {
        // Any non-null map leads to a POST, even an empty one, because doInBackground only tests
        // postData for null.
        return execute(ctx, path, postData, progressBar, message, delegate);
    }

    /** execute
     *
     * @param ctx
     * @param path
     * @param postData
     * @param progressBar
     * @param message
     * @param delegate
     *
     * @return nextRequestId
     */
    private long execute(Context ctx
            ,String path
            ,HashMap<String, Object> postData
            ,View progressBar
            ,String message
            ,VPCallback delegate) {
        VPLog.d(_TAG, "--- Start execute ---");
        // Serves both as the id returned to the caller and as the requestMap key. Two requests
        // started in the same millisecond get the same id, and the later task replaces the earlier
        // entry.
        final long nextRequestId = System.currentTimeMillis();

        // refresh credentials and token
        refreshCredentialsWithInstance(ctx);
        refreshTokenWithInstance(ctx);

        // determine URL
        String url = path.startsWith("http")
                ? path
                : AppDefaults.getInstance().getVpAgentAPIBaseURLString() + path;

        // build the request
        ApiRequest apiRequest = new ApiRequest(
                client,
                defaultHeaders,
                postData,
                progressBar,
                message,
                new VPCallback() {
                    /**
                     * Override this method to implement your callback code on postExecute
                     *
                     * @param callbackData
                     */
                    @Override
                    public void onPostExecute(Object callbackData) {
                        // Runs on the UI thread after ApiRequest.onPostExecute has hidden this
                        // request's progress view. For a 512 error code with a context it runs
                        // only once the alert's button is pressed, and it never runs for a
                        // cancelled task.
                        HashMap<String, Object> responseMap = (HashMap<String, Object>) callbackData;

                        if (responseMap != null) {
                            // remove the ApiRequest from the requestMap
                            requestMap.remove(nextRequestId);

                            // check for other running requests
                            if (requestMap.size() > 0) {
                                // The finished request has just hidden its progress view, so the
                                // first unfinished task found, in HashMap order, shows its own
                                // view and message again; the other tasks are left alone.
                                for (AsyncTask cTask : requestMap.values()) {
                                    if (cTask.getStatus() != AsyncTask.Status.FINISHED) {
                                        // show the progressBar again if it was reset
                                        ApiRequest apiRequest = (ApiRequest) cTask;
                                        apiRequest.showProgressBar();
                                        break;
                                    }
                                }
                            }

                            // check for exceptions
                            if (responseMap.containsKey("IOException") && responseMap.get("IOException") != null) {
                                // Only the map that doInBackground builds on failure carries this
                                // entry. The user sees the alert, and the delegate below still
                                // receives the same map, which then has no code, JSON or success
                                // entries.
                                IOException ioException = (IOException) responseMap.get("IOException");
                                String alertMsg = "Error communicating: " + ioException.toString() + "\n\nCheck your connection and try again.";

                                try {
                                    // A failure while showing the alert is only logged, so the
                                    // delegate below is still called.
                                    DialogHelper.showAlert(ctx, alertMsg, null);
                                } catch (Exception ex) {
                                    VPLog.e(_TAG, "Unexpected error while showing alert: " + ex.toString());
                                }
                            }

                            // call our delegate and return
                            if (delegate != null) {
                                // The delegate gets the same map the task produced, including "C"
                                // when the server body held an error code.
                                delegate.onPostExecute(callbackData);
                            }
                        } else {
                            VPLog.e(_TAG, "responseMap is null, unexpected error executing request.");
                        }
                    }
                }
        );

        // AsyncTask.execute runs onPreExecute on this thread, queues doInBackground and returns
        // the task itself, which is what gets stored. The url is path itself when path starts with
        // "http"; otherwise path is appended to the agent API base URL, so "/search" becomes the
        // base URL followed by /search.
        requestMap.put(nextRequestId, apiRequest.execute(url));

        return nextRequestId;
    }

    /**
     * cancel(true) interrupts the worker thread and makes AsyncTask deliver the result to
     * onCancelled instead of onPostExecute, so the wrapped callbacks of these tasks never run.
     * Afterwards every id is forgotten, finished or not.
     */
    public void clearRequestMap() {
        Collection<AsyncTask> requests = requestMap.values();
        for (AsyncTask nextRequest : requests){
            if (nextRequest != null && nextRequest.getStatus() != AsyncTask.Status.FINISHED) {
                nextRequest.cancel(true);
            }
        }

        requestMap.clear();
    }

    /**
     * Unlike clearRequestMap, this cancels the OkHttp call itself, which makes a blocked
     * call.execute end with an IOException, and then cancels the task. A match needs method to
     * equal "GET" or "POST" and path to be a substring of the task's URL, so ("GET", "/listings")
     * matches any GET whose URL contains /listings. Matched tasks stay in requestMap.
     */
    public void cancelAllHttpOperations(String method, String path) {
        VPLog.d(_TAG, "--- Start cancelAllHttpOperations ---");

        Collection<AsyncTask> requests = requestMap.values();
        for (AsyncTask nextRequest : requests){
            if (nextRequest instanceof ApiRequest) {
                ApiRequest request = (ApiRequest) nextRequest;

                if (request.getStatus() != AsyncTask.Status.FINISHED) {
                    // doInBackground assigns method and path, so a task that has not started yet
                    // is compared using the strSafe values of null.
                    if (request.getMethod().equals(method) && request.getPath().contains(path)) {
                        VPLog.d(_TAG, "Cancelling request with method " + method + " and path " + path);
                        request.cancelCall(); // actual call must be cancelled
                        nextRequest.cancel(true); // task must be cancelled
                    }
                }
            }
        }
    }

    /**
     * ApiRequest
     *
     */
    public static class ApiRequest extends AsyncTask<String, String, HashMap<String, Object>> {
        /**
         * One request per instance, since an AsyncTask runs only once: onPreExecute shows the
         * spinner, doInBackground sends the call and builds the result map, and onPostExecute
         * hides the spinner and hands the map to delegate.
         */
        private static final String _TAG = ApiRequest.class.getName();

        // ApiRequest properties
        private Call call;
        /**
         * call is assigned inside run on the worker thread and read by cancelCall from the UI
         * thread. It stays null until the request is built, so a cancelCall made before that point
         * does nothing.
         */
        private OkHttpClient client;
        private VPCallback delegate;
        private HashMap<String, String> defaultHeaders;
        private HashMap<String, Object> postData;
        private View progressBar;
        private String message;
        /**
         * path and method are filled in by doInBackground and are used only for matching in
         * cancelAllHttpOperations.
         */
        private String path;
        private String method;

        //--- Constructors
        public ApiRequest(OkHttpClient client
                         ,HashMap<String, String> defaultHeaders
                         ,HashMap<String, Object> postData
                         ,View progressBar
                         ,String message
                         ,VPCallback delegate) {
            this.client = client;
            this.delegate = delegate; // set result handler, if applicable
            this.defaultHeaders = defaultHeaders; // set default headers
            this.postData = postData; // set post parameters, if applicable
            this.progressBar = progressBar;
            this.message = message;
        }

        /** run
         *
         * @param path
         *
         * @return Map
         *
         * @throws IOException
         */
        HashMap<String, Object> run(String path) throws IOException {
            // Every default header goes into the request and into a curl command line for the log,
            // with the x-app-secret value masked. The call is synchronous, so this must run off
            // the UI thread, as it does from doInBackground.
            VPLog.d(_TAG, "Performing GET request");

            Request.Builder rb = new Request.Builder()
                    .url(path);

            StringBuilder curlCommand = new StringBuilder();
            curlCommand.append("curl -s");

            for (String headerName : defaultHeaders.keySet()) {
                String headerVal = defaultHeaders.get(headerName);
                curlCommand
                        .append(" ")
                        .append("-H ")
                        .append(headerName)
                        .append(":")
                        .append("x-app-secret".equals(headerName) ? "***" : headerVal); // keep the secret out of the log

                rb.addHeader(headerName, StringHelper.strSafe(headerVal));
            }

            curlCommand
                    .append(" \"")
                    .append(path)
                    .append("\"")
                    .append(" | python -m json.tool | less");

            // log out curl request
            VPLog.d(_TAG, "API REQUEST: " + curlCommand.toString());

            Request request = rb.build();

            long startTime = System.currentTimeMillis();

            this.call = client.newCall(request);
            // Blocks until the response arrives or throws IOException, which doInBackground turns
            // into a result map. A cancelCall from another thread also shows up here as an
            // IOException.
            Response response = call.execute();

            long endTime = System.currentTimeMillis();
            // Timed around execute only, so the body read in jsonObjectFromResponse is not
            // included.
            long duration = endTime - startTime;
            VPLog.d(_TAG, "Request took: " + duration + "ms");

            HashMap<String, Object> responseMap = new HashMap<>();
            responseMap.put(_RESPONSE_CODE, response.code());
            // Reading the body here consumes it. The code and success flag come from the status
            // line, so they stay available afterwards.
            responseMap.put(_RESPONSE_JSON, jsonObjectFromResponse(response.body()));
            responseMap.put(_IS_SUCCESSFULL, response.isSuccessful());

            return responseMap;
        }

        /** run
         *
         * @param path
         * @param postData
         *
         * @return Map
         *
         * @throws IOException
         */
        HashMap<String, Object> run(String path, HashMap<String, Object> postData) throws IOException {
            // Builds the form body and a URL-encoded copy of it for the log. Each non-null String,
            // Integer, Double, Long or Float becomes one field, and an ArrayList becomes one field
            // per usable element under the same name. Nulls and other types are skipped with a log
            // line. For example {ids=[1, 2], q="a b"} sends ids=1, ids=2 and q=a b and logs
            // ids=1&ids=2&q=a%20b, in HashMap order.
            VPLog.d(_TAG, "Performing POST request");
            FormBody.Builder formBuilder = new FormBody.Builder();
            StringBuilder dataBuilder = new StringBuilder();

            Set<String> requestParams = postData.keySet();
            for (String paramName : requestParams){
                Object postDataParam = postData.get(paramName);
                if (postDataParam != null) {
                    if (postDataParam instanceof ArrayList) {
                        ArrayList arr = (ArrayList) postDataParam;
                        for (Object oListItem : arr) {
                            if ((oListItem instanceof String)
                                    || (oListItem instanceof Integer)
                                    || (oListItem instanceof Double)
                                    || (oListItem instanceof Long)
                                    || (oListItem instanceof Float)) {
                                String listItem = oListItem.toString();
                                formBuilder.add(paramName, listItem);

                                // The & goes before every pair except the first, whether the pair
                                // came from a list or from a single value.
                                if (dataBuilder.length() > 0) {
                                    dataBuilder.append("&");
                                }

                                dataBuilder.append(Uri.encode(paramName))
                                        .append("=")
                                        .append(Uri.encode(listItem));
                            } else {
                                VPLog.w(_TAG, "Warn: cannot process postData listItem of type : " + oListItem.getClass().getName());
                                // listItem not valid for POST data, ignore it.
                            }
                        }
                    } else if ((postDataParam instanceof String)
                            || (postDataParam instanceof Integer)
                            || (postDataParam instanceof Double)
                            || (postDataParam instanceof Long)
                            || (postDataParam instanceof Float)) {
                        String param = postDataParam.toString();
                        formBuilder.add(paramName, param);

                        if (dataBuilder.length() > 0) {
                            dataBuilder.append("&");
                        }

                        dataBuilder.append(Uri.encode(paramName))
                                .append("=")
                                .append(Uri.encode(param));
                    } else {
                        VPLog.w(_TAG, "Warn: cannot process postData element of type : " + postDataParam.getClass().getName());
                        // param not valid for POST data, ignore it.
                    }
                } else {
                    VPLog.w(_TAG, "request parameter " + paramName + " has a value of null, ignoring " + paramName);
                }
            }

            // FormBody sends an application/x-www-form-urlencoded body; an empty postData map
            // still yields a POST with an empty form.
            Request.Builder rb = new Request.Builder()
                    .url(path)
                    .post(formBuilder.build());

            StringBuilder curlCommand = new StringBuilder();
            curlCommand.append("curl -s");

            for (String headerName : defaultHeaders.keySet()) {
                String headerVal = defaultHeaders.get(headerName);
                curlCommand
                        .append(" ")
                        .append("-H ")
                        .append(headerName)
                        .append(":")
                        .append("x-app-secret".equals(headerName) ? "***" : headerVal); // keep the secret out of the log

                rb.addHeader(headerName, StringHelper.strSafe(headerVal));
            }

            curlCommand
                    .append(" \"")
                    .append(path)
                    .append("\"")
                    .append(" --data ")
                    .append("\"")
                    .append(dataBuilder)
                    .append("\"")
                    .append(" | python -m json.tool | less");

            // log out curl request
            VPLog.d(_TAG, "API REQUEST: " + curlCommand.toString());

            Request request = rb.build();

            long startTime = System.currentTimeMillis();

            this.call = client.newCall(request);
            Response response = call.execute();

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            VPLog.d(_TAG, "Request took: " + duration + "ms");

            // The map has the same three keys as the GET path, so delegates need not know which
            // method was used.
            HashMap<String, Object> responseMap = new HashMap<>();
            responseMap.put(_RESPONSE_CODE, response.code());
            responseMap.put(_RESPONSE_JSON, jsonObjectFromResponse(response.body()));
            responseMap.put(_IS_SUCCESSFULL, response.isSuccessful());
            return responseMap;
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            // AsyncTask.execute calls this on the calling thread before the worker starts, so the
            // spinner is already up when the request is sent.
            VPLog.d(_TAG, "--- Start onPreExecute ---");

            showProgressBar();
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            VPLog.d(_TAG, "--- Start doInBackground ---");
            HashMap<String, Object> responseMap = null;
            // params[0] is the URL passed to execute(url). It is stored so getPath can match it
            // during cancellation.
            this.path = params[0];

            try {
                if(postData==null) {
                    method = "GET"; // just for cancelling
                    responseMap = this.run(this.path);
                }
                else {
                    method = "POST";
                    responseMap = this.run(this.path, this.postData);
                }
            }
            catch(IOException ex) {
                VPLog.d(_TAG, "Error executing request: " + ex.toString());
                // Returning the exception inside a map instead of throwing it lets onPostExecute
                // and the wrapper in execute handle it on the UI thread, where the alert is shown.
                responseMap = new HashMap<>();
                responseMap.put("IOException", ex);
            }
            finally {
                VPLog.d(_TAG, "Done executing request");
            }

            return responseMap;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param responseMap The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(HashMap<String, Object> responseMap) {
            VPLog.d(_TAG, "--- Start onPostExecute ---");
            // The spinner is hidden before any delegate runs, and the wrapper in execute may then
            // show another task's spinner again.
            ProgressBarHelper.hide(progressBar);

            if (responseMap != null) {
                final JSONObject responseJson = (JSONObject) responseMap.get(_RESPONSE_JSON);

                // jsonObjectFromResponse never returns null, so a null here means an IOException
                // map. Such a map goes straight to the delegate. When "C" is present, a 512 with a
                // context reaches the delegate through the dialog button, and any other case
                // reaches it directly.
                if (responseJson != null && responseJson.has("C")) { // got some kind of error code back from the server
                    try {
                        // getString also accepts a number, so both {"C":512} and {"C":"512"} give
                        // errorCode "512".
                        final String errorCode = responseJson.getString("C");

                        // invalid credentials code 512
                        if (StringHelper.isStringValid(errorCode) && StringHelper.intValue(errorCode) == 512) {
                            // The context comes from the progress view when there is one, else
                            // from ContextManager. With neither, the 512 case skips the block
                            // below and reaches the delegate directly.
                            Context ctx;
                            if (progressBar != null) {
                                ctx = progressBar.getContext(); // try to get the context of the view
                            }
                            else {
                                ctx = null;
                            }
                            if (ctx == null) { // couldn't get context from view, try activity manager weak ref instance
                                ctx = ContextManager.getContext();
                            }

                            // Marked unsuccessful even when the HTTP status was 2xx, because here
                            // the body's code overrides the status.
                            responseMap.put(_IS_SUCCESSFULL, false);
                            if (ctx != null) {
                                // delete keystore credentials
                                KeystoreUserPass.getInstance().delete(ctx);

                                // clear this account and trigger login
                                AccountHelper.getInstance().validateAccount(ctx);

                                // show an error dialog
                                DialogHelper.showAlert(ctx
                                        , responseJson.has("E") ? responseJson.getString("E") : ""
                                        , responseJson.has("M") ? responseJson.getString("M") : ""
                                        , null
                                        , null
                                        , "OK"
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Runs when the alert's button is pressed. A task
                                                // cancelled in the meantime skips the delegate, and
                                                // "C" is added to the map only at this point.
                                                if (!isCancelled() && delegate != null) {
                                                    responseMap.put("C", errorCode);
                                                    delegate.onPostExecute(responseMap);
                                                }
                                            }
                                        });
                                // The delegate is reached through the dialog button.
                                return;
                            }
                        }
                        // The code is copied into the result map under "C" so delegates can read
                        // it without parsing the JSON again.
                        if (!isCancelled() && delegate != null) {
                            responseMap.put("C", errorCode);
                            delegate.onPostExecute(responseMap);
                        }
                    }
                    catch (JSONException ex) {
                        // A JSONException from reading "C", "E" or "M" is only logged, and no
                        // delegate is called for this response.
                        VPLog.w(_TAG, "Could not parse JSON: " + ex.toString());
                    }
                } else {
                    if(!isCancelled() && delegate!=null) {
                        delegate.onPostExecute(responseMap);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            VPLog.d(_TAG, "--- Start onCancelled ---");

            // Cancels the OkHttp call as well as the task. AsyncTask calls this instead of
            // onPostExecute once a cancelled task's worker returns.
            cancelCall();
            super.onCancelled();
        }

        /**
         * Cancels the current OKHttpClient HTTP call
         */
        public void cancelCall() {
            // The isCanceled check avoids cancelling the same call twice.
            if(call!=null && !call.isCanceled()) {
                call.cancel();
            }
        }

        /**
         * showProgressBar
         */
        public void showProgressBar(){
            VPLog.d(_TAG, "--- Start showProgressBar ---");
            // Also called from the wrapper in execute to show this task's spinner again after
            // another request has hidden it.
            ProgressBarHelper.showSpinnerWithMessage(progressBar, message);
        }

        /**
         * Returns a JSONObject instance of the response body.
         *
         * @param response
         * @return JSONObject
         */
        public static JSONObject jsonObjectFromResponse(ResponseBody response) {
            VPLog.d(_TAG, "--- Start jsonObjectFromResponse ---");
            JSONObject responseObject;

            try {
                // string reads the whole body. A body that is empty, not JSON, or a top-level
                // array such as [1,2] ends in the catch and yields {}.
                responseObject = new JSONObject(response.string());
            }
            catch (JSONException | IOException ex) {
                VPLog.w(_TAG, "--- Warn: could not parse response JSON: " + ex.toString());
                responseObject = new JSONObject();
            }

            return responseObject;
        }

        /**
         * Returns the full URL given to execute, not the caller's relative path, so
         * cancelAllHttpOperations matches against the whole URL.
         */
        public String getPath() {
            return StringHelper.strSafe(path);
        }

        public String getMethod() {
            return StringHelper.strSafe(method);
        }
    }
}
