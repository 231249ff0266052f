// Stand-in for the MHB SDK's server, which can't be had: a small working HTTP server on this
// machine, at the address of the "mhbsdk.server" setting (com.calvazo.mhbsdk.api.ApiUrls.SERVER).
// POST /start    {"appKey"}       -> the messages list, a session value and the pre-data
// POST /data     {"sub": [...]}   -> a ticket for the posted data request
// POST /file     {"oTicketNum"}   -> that request's data as a JSON file, in a zip encrypted with
//                                    the password the plug-in derives from the returned decrypt key
// Every answer carries rCode ("0" when it worked) and, on failure, rMsg.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Runs the three endpoints on the JDK's built-in HTTP server, each through a Handler that parses
 * the posted body as a JSON object and turns any exception into a 400 reply carrying that
 * exception's message. Only /start checks the app key, and the session value it returns is never
 * read by /data or /file. /data stores the whole posted object under a new random ticket in a
 * concurrent map that nothing clears, so a ticket stays valid until the server stops and can be
 * fetched more than once. Each /file call copies the stored request, adds the ticket, zips it with
 * AES-256 in a temporary folder under a new random decrypt key, and returns the zip
 * Base64-encoded.
 */
public final class MhbServer
{
    private final HttpServer server;
    private final Set<String> appKeys;
    /** ticket: the data request it was issued for */
    private final Map<String, JsonObject> requests = new ConcurrentHashMap<String, JsonObject>();

    /** Serves at serverUrl (host and port), accepting only the given app keys. */
    public MhbServer(String serverUrl, String... appKeys) throws IOException
    {
        this.appKeys = new HashSet<String>(Arrays.asList(appKeys));
        URI uri = URI.create(serverUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/start", new Handler()
        {
            @Override
            JsonObject answer(JsonObject request)
            {
                return start(request);
            }
        });
        server.createContext("/data", new Handler()
        {
            @Override
            JsonObject answer(JsonObject request)
            {
                return data(request);
            }
        });
        server.createContext("/file", new Handler()
        {
            @Override
            JsonObject answer(JsonObject request) throws Exception
            {
                return file(request);
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private JsonObject start(JsonObject request)
    {
        String appKey = string(request, "appKey");
        if (appKey == null || !appKeys.contains(appKey))
        {
            return failure("401", "unknown app key: " + appKey);
        }
        JsonObject answer = ok();
        answer.addProperty("session", UUID.randomUUID().toString());
        JsonObject message = new JsonObject();
        message.addProperty("oType", "statement");
        message.addProperty("oMsg", "The data you ask for is packed into an encrypted file for this app.");
        JsonArray messages = new JsonArray();
        messages.add(message);
        answer.add("messages", messages);
        // the pre-data offers every kind of data over the past year
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        JsonObject preData = new JsonObject();
        preData.addProperty("type", "all");
        preData.addProperty("endDate", day.format(calendar.getTime()));
        calendar.add(Calendar.YEAR, -1);
        preData.addProperty("startDate", day.format(calendar.getTime()));
        answer.add("preData", preData);
        return answer;
    }

    private JsonObject data(JsonObject request)
    {
        JsonElement sub = request.get("sub");
        if (sub == null || !sub.isJsonArray() || sub.getAsJsonArray().size() == 0)
        {
            return failure("400", "the request asks for no data");
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        requests.put(ticket, request);
        JsonObject answer = ok();
        answer.addProperty("oTicketNum", ticket);
        return answer;
    }

    private JsonObject file(JsonObject request) throws Exception
    {
        String ticket = string(request, "oTicketNum");
        JsonObject data = ticket == null ? null : requests.get(ticket);
        if (data == null)
        {
            return failure("404", "unknown ticket: " + ticket);
        }
        JsonObject content = data.deepCopy();
        content.addProperty("oTicketNum", ticket);

        String decryptKey = UUID.randomUUID().toString().replace("-", "");
        File dir = Files.createTempDirectory("mhb").toFile();
        File json = new File(dir, ticket + ".json");
        Files.write(json.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        File zip = new File(dir, ticket + ".zip");
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword(password(decryptKey));
        new ZipFile(zip).addFile(json, parameters);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        zip.delete();
        json.delete();
        dir.delete();

        JsonObject answer = ok();
        answer.addProperty("file", Base64.getEncoder().encodeToString(bytes));
        answer.addProperty("decryptKey", decryptKey);
        return answer;
    }

    /** The zip password of a decrypt key: PBKDF2 (HMAC-SHA1, 1000 rounds, 256 bits) salted with the key. */
    private static String password(String decryptKey) throws Exception
    {
        PBEKeySpec spec = new PBEKeySpec("".toCharArray(), decryptKey.getBytes(StandardCharsets.US_ASCII), 1000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }

    private static String string(JsonObject object, String name)
    {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject ok()
    {
        JsonObject answer = new JsonObject();
        answer.addProperty("rCode", "0");
        return answer;
    }

    private static JsonObject failure(String code, String message)
    {
        JsonObject answer = new JsonObject();
        answer.addProperty("rCode", code);
        answer.addProperty("rMsg", message);
        return answer;
    }

    /** Reads the posted JSON object and writes the answer, 400 for a body that is no JSON object. */
    private abstract static class Handler implements HttpHandler
    {
        abstract JsonObject answer(JsonObject request) throws Exception;

        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            int status = 200;
            byte[] body;
            try
            {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = answer(JsonParser.parseString(text).getAsJsonObject()).toString().getBytes(StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                status = 400;
                body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
