package cordova.plugin.nhi_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.calvazo.PrefsStore;
import com.calvazo.JsonUtils;
import com.calvazo.mhbsdk.MHB;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ApiUrls;
import com.calvazo.mhbsdk.domain.PreData;
import com.calvazo.mhbsdk.domain.SubItem;
import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/** The Cordova host: its activity loads res/xml/config.xml and starts the web view and plug-ins. */
public class Host extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public static Host start() {
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    public CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** Runs the main looper until the reference is set (15 s at most); its value. */
    public static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        for (int i = 0; i < 1500 && reference.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reference.get();
    }

    /** Calls execute as the bridge does; the result, or null when execute returned false. */
    public static PluginResult exec(CordovaPlugin plugin, String action) throws Exception {
        final AtomicReference<PluginResult> result = new AtomicReference<>();
        CallbackContext context = new CallbackContext("1", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // the bridge takes one result a call
                if (!result.compareAndSet(null, pluginResult)) {
                    throw new AssertionError("a second result: " + pluginResult.getMessage());
                }
            }
        };
        return plugin.execute(action, new JSONArray(), context) ? await(result) : null;
    }

    /**
     * Posts the data request for the given pre-data and stores its ticket, as the statement screen
     * does on "I know"; the server's answer.
     */
    public static HashMap<String, String> requestData(android.app.Activity activity, String preData) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>(MHB.localUseData);
        params.put("appKey", MHB.appKey);
        params.put("session", MHB.session);
        params.put("sub", Collections.singletonList(new SubItem(new Gson().fromJson(preData, PreData.class))));
        final AtomicReference<String> answer = new AtomicReference<>();
        ApiRequest.sendObject(activity, ApiUrls.DATA_REQUEST, params, new ApiRequest.Callback() {
            public void onFailure() {
                answer.set("");
            }

            public void onSuccess(String text) {
                answer.set(text);
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, null);
        HashMap<String, String> response = JsonUtils.toMap(await(answer));
        PrefsStore.getInstance().put("File_Ticket_" + System.currentTimeMillis(), response.get("oTicketNum"));
        return response;
    }
}
