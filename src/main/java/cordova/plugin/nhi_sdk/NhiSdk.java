/*
 * Exposes three JavaScript actions that drive a mobile SDK through Cordova and answer on the
 * callback context. SDKConfigure starts the SDK and, once it has started, removes every stored
 * preference key beginning with "File_Ticket_". SDKCheckFileTicket reports whether any such key
 * exists. SDKFetchDate passes one such key to the SDK, derives a zip password from the key the SDK
 * returns, unpacks a zip from the app's files directory and returns one extracted file parsed as
 * JSON. The actions share state only through the app's private SharedPreferences file named after
 * the package and through that files directory.
 */
package cordova.plugin.nhi_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.calvazo.mhbsdk.MHB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin bridging the NHI MHB SDK to JavaScript.
 */
public class NhiSdk extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Each recognised action is queued on Cordova's thread pool and returns true at once, so
        // the real result reaches JavaScript later through callbackContext, not through this
        // return value.
        if (action.equals("SDKConfigure")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    SDKConfigure(callbackContext);
                }
            });
            return true;
        }

        if (action.equals("SDKFetchDate")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    SDKFetchDate(callbackContext);
                }
            });
            return true;
        }

        if (action.equals("SDKCheckFileTicket")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    SDKCheckFileTicket(callbackContext);
                }
            });
            return true;
        }


        // Any other action name gives false, which Cordova treats as an unknown action.
        return false;
    }


    /*
    本地read json 档案。
     */
    private String read(String fileName) throws IOException {

        // Resolves fileName against the app's private files directory, the same directory
        // SDKFetchDate extracts into, so callers pass bare names.
        String escFilePath = cordova.getActivity().getFilesDir().getAbsolutePath();

        File jsonFile = new File(escFilePath + "/" + fileName);
        FileInputStream fis = new FileInputStream(jsonFile);
        int size = 1024;
        byte[] buffer = new byte[size];
        int length = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies in 1024-byte chunks until read returns -1 at end of stream; the bytes are decoded
        // as UTF-8 only once at the end, so a multibyte character split across two chunks is not
        // broken.
        while ((length = fis.read(buffer)) > 0) {
            bytes.write(buffer, 0, length);
        }
        fis.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Extracts every entry of zipFile into destDirPath, setting pwd only when the archive is
     * encrypted, and returns the entry names as stored in the archive. All names are checked
     * before anything is extracted, so one bad entry stops the whole archive.
     */
    private static List<String> unZip(String zipFile, String destDirPath, String pwd)
            throws ZipException {
        ZipFile zFile = new ZipFile(zipFile);
        zFile.setFileNameCharset("UTF-8");

        if (!zFile.isValidZipFile()) {
            throw new ZipException("文件可能已經損壞");
        }

        File destFile = new File(destDirPath);
        if (destFile.isDirectory() && !destFile.exists()) {
            destFile.mkdirs();
        }
        if (zFile.isEncrypted()) {
            zFile.setPassword(pwd.toCharArray());
        }
        List<String> names = new ArrayList<String>();
        List fileHeaders = zFile.getFileHeaders();
        if (fileHeaders != null) {
            for (Object header : fileHeaders) {
                // Every header is validated first; extractAll runs only if no entry escapes the
                // destination.
                checkEntryPath(destFile, ((FileHeader) header).getFileName());
                names.add(((FileHeader) header).getFileName());
            }
        }
        zFile.extractAll(destDirPath);
        return names;
    }

    /**
     * Rejects entry names that would land outside destDir after canonicalisation. Example: with
     * destDir /data/files, "a.json" becomes /data/files/a.json and passes, while "../x.json"
     * becomes /data/x.json and throws. The trailing separator on base stops a sibling such as
     * /data/files2/x from passing the prefix test.
     */
    private static void checkEntryPath(File destDir, String entryName) throws ZipException {
        try {
            String base = destDir.getCanonicalPath() + File.separator;
            String target = new File(destDir, entryName).getCanonicalPath();
            if (!target.startsWith(base)) {
                throw new ZipException("壓縮檔項目路徑無效: " + entryName);
            }
        } catch (IOException e) {
            // A canonicalisation failure is rethrown as ZipException so unZip's callers handle one
            // exception type.
            throw new ZipException(e);
        }
    }


    /*
    SDK初始化。
     */
    private void SDKConfigure(final CallbackContext callbackContext) {
        // The SDK is configured and started on the UI thread; its results come back through the
        // MHBAgentTask callbacks, and only the start pair answers the JavaScript caller.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String appKey = "";
                try {
                    MHB mobile = MHB.configure(webView.getContext(), appKey);
                    mobile.startProc(new MHB.MHBAgentTask() {
                        public void onStarProcSuccess() {

                            //傳送success 給JS
                            Context con = cordova.getActivity();
                            SharedPreferences prefs = con.getSharedPreferences(con.getPackageName(), Context.MODE_PRIVATE);

                            // Any stored key starting with File_Ticket_ is removed after a
                            // successful start, so SDKCheckFileTicket reports false until a new
                            // ticket key is stored.
                            Map<String, ?> map_get = prefs.getAll();

                            Set<? extends Entry<String, ?>> entrySet = map_get.entrySet();
                            for (Entry<String, ?> entry : entrySet) {
                                String key = entry.getKey();
                                if (key.startsWith("File_Ticket_")) {
                                    // Each removal is applied on its own; apply updates the
                                    // in-memory preferences at once and writes to disk
                                    // asynchronously.
                                    prefs.edit().remove(key).apply();
                                }
                            }

                            // success is sent only after the clean-up loop; a start failure leaves
                            // existing ticket keys in place.
                            callbackContext.success("success");

                        }

                        public void onStartProcFailure(String failureDetails) {
                            //傳送error 錯誤訊息
                            callbackContext.error(failureDetails);
                        }

                        // The remaining callbacks do nothing for this request.
                        public void onFetchPreDataSuccess(FileInputStream fileInputStream, String decryptKey) {
                        }

                        public void onFetchPreDataFailure(String failureDetails) {
                        }

                        public void onMakeFileSuccess(String fileName) {
                        }

                        public void onMakeFileFailure(String failureDetails) {
                        }

                        public void onFetchDataSuccess(FileInputStream fileInputStream, String decryptKey) {
                        }

                        public void onFetchDataFailure(String failureDetails) {

                        }
                    });
                } catch (Exception e) {
                    //傳送error 字串 給JS
                    callbackContext.error("sdkconfig error");
                }
            }
        });


    }

    /*
    SDK post 後，取得資料。
     */
    private void SDKFetchDate(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                String appKey = "";
                try {
                    // Reads the same preferences file that SDKConfigure clears and
                    // SDKCheckFileTicket inspects.
                    SharedPreferences prefs = cordova.getActivity().getSharedPreferences(cordova.getActivity().getPackageName(), Context.MODE_PRIVATE);
                    String file_ticket = "";

                    Map<String, ?> map_get = prefs.getAll();

                    Set<? extends Entry<String, ?>> entrySet = map_get.entrySet();
                    // The ticket sent to the SDK is the whole preference key, prefix included, not
                    // its stored value; if several keys match, the one the map's iteration reaches
                    // last wins, and if none match file_ticket stays empty.
                    for (Entry<String, ?> entry : entrySet) {
                        String key = entry.getKey();
                        if (key.startsWith("File_Ticket_")) {
                            file_ticket = key;
                        }
                    }

                    //SDK fetchdata
                    MHB mobile = MHB.configure(webView.getContext(), appKey);
                    // fetchData reports asynchronously; only onFetchDataSuccess and
                    // onFetchDataFailure answer the caller, and the outer catch covers only
                    // exceptions thrown while setting up the call.
                    mobile.fetchData(file_ticket, new MHB.MHBAgentTask() {
                        public void onFetchDataSuccess(FileInputStream fileInputStream, String decryptKey) {


                            JSONArray json = null;
                            // The decrypt key's ASCII bytes serve as the PBKDF2 salt, not as the
                            // password.
                            byte[] decryptKeySBytes = decryptKey.getBytes(StandardCharsets.US_ASCII);
                            SecretKeyFactory secretKeyFactory = null;
                            try {
                                secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                            } catch (NoSuchAlgorithmException e1) {
                                e1.printStackTrace();
                            }
                            // PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit length yields
                            // 32 key bytes.
                            PBEKeySpec spec = new PBEKeySpec("".toCharArray(), decryptKeySBytes, 1000, 256);
                            SecretKey secretKey = null;
                            try {
                                secretKey = secretKeyFactory.generateSecret(spec);
                            } catch (InvalidKeySpecException e1) {
                                e1.printStackTrace();
                            }
                            byte[] encoded = secretKey.getEncoded();
                            // Base64 of 32 bytes is 44 characters ending in one '='; DEFAULT mode
                            // appends a newline, which trim removes so the zip password is exactly
                            // those 44 characters.
                            String pw = Base64.encodeToString(encoded, Base64.DEFAULT).trim();

                            /**
                             * get folderPath , and get File at files folder .zip
                             */
                            File folderPath = cordova.getActivity().getFilesDir();
                            // Only the first file whose name ends in "zip" (dot or not) is
                            // unpacked, because of the break, and it is extracted into the files
                            // directory itself, beside whatever is already there.
                            File fileAll[] = folderPath.listFiles();
                            String zipFilePath = folderPath + "";
                            List<String> extracted = new ArrayList<String>();
                            for (File f : fileAll) {
                                String nameString = f.getName();
                                if (nameString.endsWith("zip")) {
                                    String zipFile = folderPath + "/" + nameString;
                                    try {
                                        // extract into the files folder itself
                                        extracted = unZip(zipFile, zipFilePath, pw);
                                        break;
                                    } catch (ZipException e) {
                                        // A zip error ends the request with its message and skips
                                        // the JSON step entirely.
                                        callbackContext.error(e.getMessage());
                                        return;
                                    }
                                }
                            }

                            try {
                                json = new JSONArray("[]");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The directory is listed again after extraction; only regular files
                            // whose names appear in extracted are considered, so unrelated files
                            // already present are ignored, and if no zip was found the result
                            // stays an empty array.
                            File dir = new File(zipFilePath);
                            fileAll = dir.listFiles();
                            for (File f : fileAll) {
                                String nameString = f.getName();
                                if (!f.isFile() || !extracted.contains(nameString)) {
                                    continue;
                                }

                                try {
                                    // read resolves the bare name against the same files directory
                                    // that zipFilePath points to.
                                    String fileTicketStr = read(nameString);
                                    JSONObject jsonobject = null;
                                    try {
                                        jsonobject = new JSONObject(fileTicketStr);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        callbackContext.error(e.getMessage());
                                        return;
                                    }
                                    // Only the first matching file is parsed, added and then
                                    // deleted from disk; the break leaves any other extracted
                                    // files where they are.
                                    json.put(jsonobject);
                                    File file = new File(zipFilePath + "/" + nameString);
                                    file.delete();

                                    break;
                                } catch (IOException e) {
                                    callbackContext.error(e.getMessage());
                                    return;
                                }
                            }


                            // On success the caller gets an array holding zero or one JSON object.
                            callbackContext.success(json);

                        }

                        // SDK fetch failures pass their details straight to JavaScript.
                        public void onFetchDataFailure(String failureDetails) {
                            callbackContext.error(failureDetails);
                        }

                        public void onStarProcSuccess() {
                        }

                        public void onStartProcFailure(String failureDetails) {
                        }

                        public void onFetchPreDataSuccess(FileInputStream fileInputStream, String decryptKey) {
                        }

                        public void onFetchPreDataFailure(String failureDetails) {
                        }

                        public void onMakeFileSuccess(String fileName) {
                        }

                        public void onMakeFileFailure(String failureDetails) {
                        }
                    });
                } catch (Exception e) {
                    callbackContext.error("SDKFetchDate error");
                }
            }
        });

    }

    /*
    SDK 檢驗是否有filename 存在。
     */
    private void SDKCheckFileTicket(final CallbackContext callbackContext) {
        // Runs directly on the thread-pool thread rather than hopping to the UI thread, and only
        // reads preferences.
        Context con = cordova.getActivity();
        SharedPreferences prefs = con.getSharedPreferences(con.getPackageName(), Context.MODE_PRIVATE);
        JSONArray json = null;
        Map<String, ?> map_get = prefs.getAll();
        Boolean hasFileTicket = false;
        Set<? extends Entry<String, ?>> entrySet = map_get.entrySet();
        for (Entry<String, ?> entry : entrySet) {
            String key = entry.getKey();
            // Stops at the first key with the ticket prefix; the answer is a one-element array
            // such as [true] or [false], not a bare boolean.
            if (key.startsWith("File_Ticket_")) {
                hasFileTicket = true;
                break;
            }
        }

        try {
            json = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        json.put(hasFileTicket);
        callbackContext.success(json);
    }
}
