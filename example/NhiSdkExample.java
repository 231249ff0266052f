/*
 * Starts the stub server at the SDK's server URL and boots the Cordova host under Robolectric. It
 * then drives the NhiSdk plug-in through configure, a data request built from the captured
 * pre-data, a file-ticket check and a data fetch, printing each result. The server is stopped in
 * the finally block even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import com.calvazo.mhbsdk.api.ApiUrls;

import cordova.plugin.nhi_sdk.Host;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MhbServer;

/**
 * Runs the plug-in in its Cordova host (under Robolectric) against the stub server:
 * mvn -q test -Dtest=NhiSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NhiSdkExample {

    @Test
    public void run() throws Exception {
        MhbServer server = new MhbServer(ApiUrls.SERVER, "");
        try {
            Host host = Host.start();
            CordovaPlugin plugin = host.plugin("NhiSdk");
            System.out.println("SDKConfigure: " + Host.exec(plugin, "SDKConfigure").getMessage());
            // Robolectric records started activities instead of launching them, so the pre-data is
            // read from the first recorded Intent's preData extra.
            String preData = shadowOf(host).getNextStartedActivity().getStringExtra("preData");
            System.out.println("statement screen opened with the pre-data " + preData);
            System.out.println("data request: " + Host.requestData(host, preData));
            System.out.println("SDKCheckFileTicket: " + Host.exec(plugin, "SDKCheckFileTicket").getMessage());
            System.out.println("SDKFetchDate: " + Host.exec(plugin, "SDKFetchDate").getMessage());
        } finally {
            server.stop();
        }
    }
}
