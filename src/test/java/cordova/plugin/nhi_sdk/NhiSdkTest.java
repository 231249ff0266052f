/*
 * Exercises the NhiSdk Cordova plug-in end to end. It uses a Host activity and the fake MhbServer
 * listening at ApiUrls.SERVER, and checks each action's PluginResult together with its side
 * effects on shared preferences, started activities and the files folder. Fetching is tested both
 * with real ticket data and with a throwaway server that hands over files that are broken. Each
 * test replaces or stops the server so that its port is free for the next one.
 */
package cordova.plugin.nhi_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.calvazo.mhbsdk.MHB;
import com.calvazo.mhbsdk.a;
import com.calvazo.mhbsdk.api.ApiUrls;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.MhbServer;

@RunWith(RobolectricTestRunner.class)
public class NhiSdkTest {
    private MhbServer server;
    private Host host;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // the plug-in configures the SDK with the app key ""
        server = new MhbServer(ApiUrls.SERVER, "");
        host = Host.start();
        // The plug-in is looked up by the service name that the host's config registers.
        plugin = host.plugin("NhiSdk");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        // The preferences file named after the package, in private mode (0).
        return host.getSharedPreferences(host.getPackageName(), 0);
    }

    @Test
    public void configureRemovesOldTicketsAndOpensTheStatementScreen() throws Exception {
        // commit writes at once, so both keys exist before SDKConfigure runs.
        prefs().edit().putString("File_Ticket_1", "old").putString("other", "kept").commit();

        PluginResult result = Host.exec(plugin, "SDKConfigure");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("success", result.getStrMessage());
        // Keys with the File_Ticket_ prefix are removed, while other keys must remain.
        assertFalse(prefs().contains("File_Ticket_1"));
        assertTrue(prefs().contains("other"));
        Intent statement = shadowOf(host).getNextStartedActivity();
        assertEquals(a.class.getName(), statement.getComponent().getClassName());
        // The pre-data extra is JSON, and for this server its type is "all".
        assertEquals("all", new JSONObject(statement.getStringExtra("preData")).getString("type"));
    }

    @Test
    public void ticketCheckAndFetchReturnTheRequestedData() throws Exception {
        Host.exec(plugin, "SDKConfigure");
        // No data has been requested yet, so there is no ticket.
        assertEquals("[false]", Host.exec(plugin, "SDKCheckFileTicket").getMessage());
        String preData = shadowOf(host).getNextStartedActivity().getStringExtra("preData");
        // a text longer than the read buffer, in characters of several bytes
        String note = "健保資料".repeat(300);
        MHB.localUseData.put("note", note);
        // requestData stores the returned ticket under a File_Ticket_ key, which is what turns the
        // next check to true.
        String ticket = Host.requestData(host, preData).get("oTicketNum");
        // localUseData is static, so the note is removed to keep it out of later requests.
        MHB.localUseData.remove("note");
        assertEquals("[true]", Host.exec(plugin, "SDKCheckFileTicket").getMessage());
        // the app's other data in the files folder
        for (int i = 0; i < 20; i++) {
            Files.write(new File(host.getFilesDir(), "other" + i).toPath(), "{}".getBytes());
        }

        PluginResult result = Host.exec(plugin, "SDKFetchDate");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The result is a JSON array; its first object must carry the ticket, the note and the sub
        // dates sent with the request.
        JSONObject file = new JSONArray(result.getMessage()).getJSONObject(0);
        assertEquals(ticket, file.getString("oTicketNum"));
        assertEquals(note, file.getString("note"));
        JSONObject sub = file.getJSONArray("sub").getJSONObject(0);
        assertEquals(new JSONObject(preData).getString("startDate"), sub.getString("startDate"));
        // the extracted file is gone, the downloaded zip and the other data stay
        assertEquals(21, host.getFilesDir().listFiles().length);
    }

    @Test
    public void aFileThatIsNoZipOrHoldsNoJsonIsTheErrorAlone() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A real zip whose data.json is not JSON, to go with the plain bytes below that are
            // not a zip at all.
            out.putNextEntry(new ZipEntry("data.json"));
            out.write("no json".getBytes());
        }
        for (byte[] file : new byte[][]{"no zip".getBytes(), zip.toByteArray()}) {
            // Each broken file must give ERROR and no data.
            assertEquals(PluginResult.Status.ERROR.ordinal(), fetchFile(file).getStatus());
        }
    }

    /** SDKFetchDate's result when the server hands over the given file. */
    private PluginResult fetchFile(byte[] file) throws Exception {
        // The real server holds the port, so it is stopped before the throwaway one takes it over.
        server.stop();
        HttpServer fake = HttpServer.create(new InetSocketAddress(URI.create(ApiUrls.SERVER).getPort()), 0);
        fake.createContext("/file", exchange -> {
            // rCode "0" with a key and a Base64 file imitates a successful answer, so only the
            // file content can cause the error.
            byte[] body = ("{\"rCode\":\"0\",\"decryptKey\":\"key\",\"file\":\""
                    + Base64.getEncoder().encodeToString(file) + "\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        try {
            return Host.exec(plugin, "SDKFetchDate");
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        // For an unknown action, execute returns false, so exec gives null instead of waiting for
        // a result.
        assertNull(Host.exec(plugin, "SDKUnknown"));
    }

    @Test
    public void serverErrorsGoBackAsTheErrorMessage() throws Exception {
        PluginResult fetch = Host.exec(plugin, "SDKFetchDate");
        assertEquals(PluginResult.Status.ERROR.ordinal(), fetch.getStatus());
        // No ticket is stored, so the server's message names an empty ticket and comes back as the
        // error text.
        assertEquals("unknown ticket: ", fetch.getStrMessage());

        server.stop();
        // The server now expects another app key, so SDKConfigure, which sends "", must fail with
        // the server's message.
        server = new MhbServer(ApiUrls.SERVER, "another app");
        PluginResult start = Host.exec(plugin, "SDKConfigure");
        assertEquals(PluginResult.Status.ERROR.ordinal(), start.getStatus());
        assertEquals("unknown app key: ", start.getStrMessage());
    }
}
