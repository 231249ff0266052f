package cordova.plugin.nhi_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.calvazo.mhbsdk.a;
import com.calvazo.mhbsdk.api.d;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MhbServer;

@RunWith(RobolectricTestRunner.class)
public class NhiSdkTest {
    private MhbServer server;
    private Host host;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // the plug-in configures the SDK with the app key ""
        server = new MhbServer(d.SERVER, "");
        host = Host.start();
        plugin = host.plugin("NhiSdk");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return host.getSharedPreferences(host.getPackageName(), 0);
    }

    @Test
    public void configureRemovesOldTicketsAndOpensTheStatementScreen() throws Exception {
        prefs().edit().putString("File_Ticket_1", "old").putString("other", "kept").commit();

        PluginResult result = Host.exec(plugin, "SDKConfigure");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("success", result.getStrMessage());
        assertFalse(prefs().contains("File_Ticket_1"));
        assertTrue(prefs().contains("other"));
        Intent statement = shadowOf(host).getNextStartedActivity();
        assertEquals(a.class.getName(), statement.getComponent().getClassName());
        assertEquals("all", new JSONObject(statement.getStringExtra("preData")).getString("type"));
    }

    @Test
    public void ticketCheckAndFetchReturnTheRequestedData() throws Exception {
        Host.exec(plugin, "SDKConfigure");
        assertEquals("[false]", Host.exec(plugin, "SDKCheckFileTicket").getMessage());
        String preData = shadowOf(host).getNextStartedActivity().getStringExtra("preData");
        String ticket = Host.requestData(host, preData).get("oTicketNum");
        assertEquals("[true]", Host.exec(plugin, "SDKCheckFileTicket").getMessage());

        PluginResult result = Host.exec(plugin, "SDKFetchDate");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject file = new JSONArray(result.getMessage()).getJSONObject(0);
        assertEquals(ticket, file.getString("oTicketNum"));
        JSONObject sub = file.getJSONArray("sub").getJSONObject(0);
        assertEquals(new JSONObject(preData).getString("startDate"), sub.getString("startDate"));
        // the extracted file is gone, the downloaded zip alone stays
        assertEquals(1, host.getFilesDir().listFiles().length);
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertNull(Host.exec(plugin, "SDKUnknown"));
    }

    @Test
    public void serverErrorsGoBackAsTheErrorMessage() throws Exception {
        PluginResult fetch = Host.exec(plugin, "SDKFetchDate");
        assertEquals(PluginResult.Status.ERROR.ordinal(), fetch.getStatus());
        assertEquals("unknown ticket: ", fetch.getStrMessage());

        server.stop();
        server = new MhbServer(d.SERVER, "another app");
        PluginResult start = Host.exec(plugin, "SDKConfigure");
        assertEquals(PluginResult.Status.ERROR.ordinal(), start.getStatus());
        assertEquals("unknown app key: ", start.getStrMessage());
    }
}
