/*
 * Sends HTTP requests through BaseRequest and reports the outcome to a caller-supplied Callback,
 * optionally behind a progress dialog. Each static entry point builds a fresh instance, sets the
 * URL, a one-entry "json" replacement map and the callback, then calls submit for GET or sendBody
 * for POST. Because the constructor registers the instance as BaseRequest's listener, results
 * return through onFailure and onSuccess, which close the dialog before forwarding to the
 * callback. The static Gson field is shared across calls and replaced on each serializing send.
 */
package com.calvazo.mhbsdk.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

public final class ApiRequest extends BaseRequest implements BaseRequest.Listener {

    public interface Callback {
        void onFailure();
        void onSuccess(String text);
    }

    public enum HttpConnectType {
        HTTP_GET,
        HTTP_POST
    }

    private Context context;
    private Callback callback;
    private String url;
    private ProgressDialog progressDialog;
    /**
     * Maps literal URL fragments (used as regex patterns) to the text that replaces them before a
     * GET, normally just "json" mapped to the serialized payload.
     */
    private HashMap<String,String> replacements;
    /**
     * Set whenever showProgress runs, even when no dialog is created because the context is not an
     * Activity.
     */
    private boolean configured;

    private static Gson gsonInstance;

    /**
     * Serializes the map to JSON once for the "json" URL replacement and again as the POST body; a
     * connectType other than HTTP_GET or HTTP_POST, including null, sends nothing.
     */
    public static void sendWithDialog(Context context, String url, HashMap<String,String> data,
                               Callback callback, HttpConnectType connectType, HashMap<String,String> alertText) {
        ApiRequest r = new ApiRequest(context);
        if (alertText != null) {
            String title;
            if (!TextUtils.isEmpty(alertText.get("title"))) {
                title = alertText.get("title");
            } else {
                title = "處理中";
            }
            String msg;
            if (!TextUtils.isEmpty(alertText.get("msg"))) {
                msg = alertText.get("msg");
            } else {
                msg = "請稍後...";
            }
            r.showProgress(title, msg);
        }
        r.setUrl(url);
        HashMap<String,String> d = new HashMap<>();
        gsonInstance = new Gson();
        try {
            d.put("json", gsonInstance.toJson(data));
        } catch (Exception e) {
            // Fall back to the raw map when it cannot be serialized
            d = data;
        }
        r.setReplacements(d);
        r.setCallback(callback);
        if (connectType == HttpConnectType.HTTP_GET) {
            r.submit();
            return;
        }
        if (connectType == HttpConnectType.HTTP_POST) {
            r.sendBody(gsonInstance.toJson(data));
        }
    }

    /**
     * Takes a JSON string that is used unchanged both as the "json" URL replacement and as the
     * POST body.
     */
    public static void sendJson(Context context, String url, String data, Callback callback,
                                HttpConnectType connectType, HashMap<String,String> alertText) {
        ApiRequest r = new ApiRequest(context);
        if (alertText != null) {
            String title;
            if (!TextUtils.isEmpty(alertText.get("title"))) {
                title = alertText.get("title");
            } else {
                title = "處理中";
            }
            String msg;
            if (!TextUtils.isEmpty(alertText.get("msg"))) {
                msg = alertText.get("msg");
            } else {
                msg = "請稍後...";
            }
            r.showProgress(title, msg);
        }
        r.setUrl(url);
        HashMap<String,String> d = new HashMap<>();
        try {
            d.put("json", data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        r.setReplacements(d);
        r.setCallback(callback);
        if (connectType == HttpConnectType.HTTP_GET) {
            r.submit();
            return;
        }
        if (connectType == HttpConnectType.HTTP_POST) {
            r.sendBody(data);
        }
    }

    /**
     * Like sendWithDialog, but accepts arbitrary values and returns without sending when
     * serialization throws.
     */
    public static void sendObject(Context context, String url, HashMap<String,Object> data,
                         Callback callback, HttpConnectType connectType, HashMap<String,String> alertText) {
        ApiRequest r = new ApiRequest(context);
        if (alertText != null) {
            String title = TextUtils.isEmpty(alertText.get("title")) ? "處理中" : alertText.get("title");
            String msg = TextUtils.isEmpty(alertText.get("msg")) ? "請稍後..." : alertText.get("msg");
            r.showProgress(title, msg);
        }
        r.setUrl(url);
        HashMap<String,String> d = new HashMap<>();
        gsonInstance = new Gson();
        try {
            d.put("json", gsonInstance.toJson(data));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        r.setReplacements(d);
        r.setCallback(callback);
        if (connectType != HttpConnectType.HTTP_GET) {
            if (connectType == HttpConnectType.HTTP_POST) {
                r.sendBody(gsonInstance.toJson(data));
            }
        } else {
            r.submit();
        }
    }


    private ApiRequest(Context context) {
        // Register this instance as the result listener of the base request
        setListener(this);
        this.context = context;
    }


    private ApiRequest setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    private ApiRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    private ApiRequest setReplacements(HashMap<String,String> replacements) {
        this.replacements = replacements;
        return this;
    }

    /**
     * The dialog is only built for an Activity context and is shown immediately; blank text falls
     * back to English defaults, although the static callers already fill in their own defaults.
     */
    private ApiRequest showProgress(String title, String msg) {
        configured = true;
        if (context instanceof Activity) {
            if (TextUtils.isEmpty(title)) {
                title = "Processing";
            }
            if (TextUtils.isEmpty(msg)) {
                msg = "Please wait...";
            }
            progressDialog = ProgressDialog.show(context, title, msg, true);
        }
        return this;
    }

    /**
     * Re-shows a dialog that already exists, skipping Activities that are finishing, since showing
     * a window for them can fail.
     */
    private void showDialog() {
        if (progressDialog != null) {
            if (configured) {
                if (context instanceof Activity) {
                    if (!((Activity) context).isFinishing()) {
                        progressDialog.show();
                    }
                }
            }
        }
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            if (configured) {
                // The dialog is only created for an Activity context
                if (!((Activity) context).isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    private void sendBody(String data) {
        // An empty URL sends nothing and reports onFailure straight away, so the callback
        // must be non-null.
        if (TextUtils.isEmpty(url)) {
            dismissDialog();
            callback.onFailure();
        } else {
            showDialog();
            post(context, url, data);
        }
    }

    /**
     * For example, with URL "…?q=json" and replacements {"json" → "{\"a\":\"1\"}"}, every
     * occurrence of "json" in the URL becomes {"a":"1"} before the GET.
     */
    private void submit() {
        if (!TextUtils.isEmpty(url)) {
            showDialog();
            // Substituting into a copy keeps the stored URL unchanged.
            String requestUrl = url;
            // Substitute each replacement key in the request URL with its value
            if (replacements != null) {
                if (replacements.size() > 0) {
                    Iterator<String> keys = replacements.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // replaceAll treats the key as a regex, so characters such as '.' or '?'
                        // in a key match more than their literal text; quoteReplacement keeps '$'
                        // and '\' in the value literal.
                        requestUrl = requestUrl.replaceAll(key, Matcher.quoteReplacement(replacements.get(key)));
                    }
                }
            }
            get(context, requestUrl);
        } else {
            dismissDialog();
            callback.onFailure();
        }
    }

    @Override
    public final void onFailure() {
        dismissDialog();
        callback.onFailure();
    }

    @Override
    public final void onSuccess(String text) {
        dismissDialog();
        callback.onSuccess(text);
    }

}
