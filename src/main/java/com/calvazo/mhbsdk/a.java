/*
 * An Android activity shows a statement screen that keeps its confirm button disabled during a
 * short countdown, then sends a data request and returns the outcome to the activity that launched
 * it. onCreate parses a PreData object from the intent's JSON extra, fills the content text from
 * MHB.messages, wires the buttons and starts the timer. Confirming checks the network, then posts
 * MHB.localUseData plus two session fields and a one-item "sub" list built from preData. The reply
 * either stores a ticket and finishes with RESULT_OK, or finishes with RESULT_CANCELED, or shows
 * an error dialog. The two static helpers at the end rebuild strings used as keys.
 */
package com.calvazo.mhbsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvazo.NetworkUtils;
import com.calvazo.DialogUtils;
import com.calvazo.PrefsStore;
import com.calvazo.TextHighlighter;
import com.calvazo.JsonUtils;
import com.calvazo.l;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ApiUrls;
import com.calvazo.mhbsdk.domain.PreData;
import com.calvazo.mhbsdk.domain.SubItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a extends AppCompatActivity {
    
    /**
     * Holds this activity so the anonymous timer, click and network callbacks can pass it as a
     * Context and reach its views.
     */
    private Activity activity;
    private Gson gson;
    /**
     * Set once in onCreate; requestData later wraps it in a SubItem, so buttons must not fire
     * before onCreate finishes.
     */
    private PreData preData;
    private String preDataJson;

    private TextView countdownText;
    private RelativeLayout noProduceButton;
    private RelativeLayout iKnowButton;
    private TextView iKnowText;
    private TextView contentText;
    /**
     * Created in setupCountdown, started at the end of onCreate and cancelled in onDestroy so its
     * callbacks stop once the activity is gone.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.activity_data_download_statement);

        gson = new Gson();
        // The launching intent must carry extras; otherwise getExtras returns null and this line
        // throws.
        preDataJson = getIntent().getExtras().getString(decodeString(new int[]{}, 26).intern());
        // The anonymous TypeToken subclass captures PreData as the target type for Gson.
        preData = gson.fromJson(preDataJson, new TypeToken<PreData>(){}.getType());

        // Views must be bound before the message loop and the listeners below use them.
        bindViews();

        // Every message entry must have an oType value or the equals call throws; each entry that
        // passes the check replaces the text, so the last one wins.
        if (MHB.messages != null) {
            for (HashMap<String, String> entry : MHB.messages) {
                if (entry.get("oType").equals("")) {
                    String msg = entry.get("oMsg").replace("", "\n");
                    contentText.setText(msg);
                }
            }
        }

        // setupCountdown must run before the start call below, or countDownTimer is still null
        // there.
        setupClickListeners();
        setupCountdown();

        countDownTimer.start();
    }

    private void setupCountdown() {
        // 5500 ms in total with a tick every 1000 ms; integer division in onTick shows 5500 as 5
        // and 1500 as 1.
        countDownTimer = new CountDownTimer(5500, 1000) {

            @Override
            public  final  void onTick(long millisUntilFinished) {
                String seconds = String.valueOf(millisUntilFinished / 1000);
                String countdownTxt = String.format(getString(R.string.nhisdk_data_download_statement_countdown), seconds);
                try {
                    // A failure while formatting the highlight is printed and ignored, so the
                    // timer keeps running and onFinish still enables the button.
                    TextHighlighter.highlight(activity, countdownText, countdownTxt, seconds, null, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public  final  void onFinish() {
                // onFinish is the only place that enables the confirm button, which bindViews
                // disables.
                countdownText.setVisibility(View.GONE);
                iKnowButton.setEnabled(true);
                iKnowText.setBackgroundResource(R.drawable.bg_bottom_btn_right);
            }

        };
    }

    private void bindViews() {
        countdownText           = findViewById(R.id.nhisdk_data_download_statement_countdown_txt);
        noProduceButton         = findViewById(R.id.nhisdk_download_statement_no_produce_btn);
        iKnowButton             = findViewById(R.id.nhisdk_download_statement_i_know_btn);
        iKnowText               = findViewById(R.id.nhisdk_download_statement_i_know_txt);
        contentText             = findViewById(R.id.nhisdk_download_statement_content_txt);

        iKnowButton.setEnabled(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before setupCountdown ran.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the decline button both end here with RESULT_CANCELED and isContinueChoiceData
        // set to true. That flag is what separates them from the timeout result, which carries
        // timeoutRtnMsg instead.
        Intent intent = new Intent();
        Bundle extrasBundle = new Bundle();
        extrasBundle.putBoolean("isContinueChoiceData", true);
        intent.putExtras(extrasBundle);
        setResult(RESULT_CANCELED, intent);
        finish();
        // Called after finish so the exit runs with no transition animation.
        overridePendingTransition(0, 0);
    }

    private void setupClickListeners() {

        noProduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public  final  void onClick(View view) {
                onBackPressed();
            }
        });

        iKnowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public  final  void onClick(View view) {
                // When offline the request is never sent; an error dialog appears and the screen
                // stays open.
                if (!NetworkUtils.isConnected(activity)) {
                    showError(getString(R.string.msg_no_network));
                } else {
                    requestData();
                }
            }
        });
    }

    private void requestData() {
        // A raw HashMap is used because its values mix strings with the List put under "sub".
        HashMap params = new HashMap<>();

        // Every local entry is copied first, so the puts that follow overwrite any entry with the
        // same key.
        for (String key : MHB.localUseData.keySet()) {
            params.put(key, MHB.localUseData.get(key));
        }

        params.put(decodeString(new int[]{}, 6).intern(), MHB.appKey);
        params.put(decodeString(new int[]{}, 6).intern(), MHB.session);

        List subArray = new ArrayList();

        // The "sub" list always holds exactly one item, built from preData.
        subArray.add(new SubItem(preData));

        params.put("sub", subArray);

        ApiRequest.sendObject(activity, ApiUrls.DATA_REQUEST, params, new ApiRequest.Callback() {
            @Override
            public  final  void onSuccess(String responseData) {
                Map<String, String> responseMap;

                try{
                    // A parse failure here, or a null rCode on the next lines, lands in the catch
                    // below and shows error 095.
                    responseMap = JsonUtils.toMap(responseData);

                    String rCode = responseMap.get(decodeText("", null, null, 127).intern());
                    // When rCode differs from the decoded value the request has failed: a second
                    // field picks the timeout path, otherwise rMsg or error 095 is shown and the
                    // activity stays open.
                    if (!rCode.equals(decodeText("", null, null, 127).intern())) {
                        if (responseMap.get(decodeText("", null, null, 127).intern()).equals("")) {
                            // Timed-out request: hand the server message back to the caller
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            // The server's rMsg reaches the caller through the RESULT_CANCELED
                            // intent.
                            bundle.putString("timeoutRtnMsg", responseMap.get("rMsg"));
                            intent.putExtras(bundle);
                            setResult(RESULT_CANCELED, intent);
                            finish();
                            overridePendingTransition(0, 0);
                            return;
                        }
                        if (!TextUtils.isEmpty(responseMap.get("rMsg"))) {
                            showError(responseMap.get("rMsg"));
                        } else {
                            showError(getString(R.string.nhisdk_error_code_095));
                        }
                        return;
                    }

                    String oTicketNum = responseMap.get("oTicketNum");
                    if (!TextUtils.isEmpty(oTicketNum)) {
                        // Each ticket is stored under "File_Ticket_" followed by the current
                        // millisecond count, so successive requests keep separate entries.
                        String cName = String.valueOf(System.currentTimeMillis());
                        PrefsStore.getInstance().put(TextUtils.concat("File_Ticket_", cName).toString(), oTicketNum);

                        // Success returns RESULT_OK with no data; the ticket is only reachable
                        // through PrefsStore.
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        showError(getString(R.string.nhisdk_error_code_095));
                    }
                } catch (Exception ex) {
                    showError(getString(R.string.nhisdk_error_code_095));
                }
            }

            @Override
            public  final  void onFailure() {
                // Transport failure uses error 099, which keeps it apart from the 095 used for bad
                // or unsuccessful replies.
                showError(getString(R.string.nhisdk_error_code_099));
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, new HashMap<String, String>());
    }

    /**
     * The dialog has no title and an empty confirm callback, so confirming leaves the activity
     * open for another try.
     */
    final void showError(String err) {
        DialogUtils.showDialog(activity, null, err, getString(R.string.nhisdk_login_failed_check), new DialogUtils.Callback() {
            @Override
            public  final  void onConfirm() {
            }
        });
    }

    /**
     * decodeString clones this table on each call, so changes made to the working copy never reach
     * the table itself.
     */
    private static int[] keyTable = {};

    // Decodes an encrypted string with the block cipher state held in com.calvazo.g
private static String decodeString(final int[] encryptedData, final int lengthToDecrypt) {
// The static fields valueOf, startProc and configure of com.calvazo.g serve as shared working
// registers, so callers must be serialised on this lock.
synchronized (com.calvazo.g.values) {
char[] buffer = new char[4];
// Each pair of input ints yields four output chars; the loop reads index i+1, so the input length
// must be even.
char[] encrypted = new char[encryptedData.length << 1];
int[] key = keyTable.clone();
com.calvazo.g.valueOf = 0;
while (com.calvazo.g.valueOf < encryptedData.length) {
// Each int is split into high and low 16-bit chars, then rejoined into two 32-bit halves.
buffer[0] = (char)(encryptedData[com.calvazo.g.valueOf] >> 16);
buffer[1] = (char)encryptedData[com.calvazo.g.valueOf];
buffer[2] = (char)(encryptedData[com.calvazo.g.valueOf + 1] >> 16);
buffer[3] = (char)encryptedData[com.calvazo.g.valueOf + 1];
com.calvazo.g.startProc = (buffer[0] << 16) + buffer[1];
com.calvazo.g.configure = (buffer[2] << 16) + buffer[3];
com.calvazo.g.valueOf(key);
// Sixteen rounds each XOR the left half with key[i], pass it through fetchData, XOR the result
// into the right half and swap the halves.
for(int i = 0; i < 16; i++) {
com.calvazo.g.configure = com.calvazo.g.fetchData(com.calvazo.g.startProc^=key[i]) ^ com.calvazo.g.configure;
int temp = com.calvazo.g.startProc;
com.calvazo.g.startProc = com.calvazo.g.configure;
com.calvazo.g.configure = temp;
}
// The last swap is undone and key[16] and key[17] are mixed in, so the key must have at least 18
// entries.
int temp = com.calvazo.g.startProc;
com.calvazo.g.startProc = com.calvazo.g.configure;
com.calvazo.g.configure = temp;
com.calvazo.g.configure^=key[16];
com.calvazo.g.startProc^=key[17];
int result1 = com.calvazo.g.startProc;
int result2 = com.calvazo.g.configure;
buffer[0] = (char)(com.calvazo.g.startProc >>> 16);
buffer[1] = (char) com.calvazo.g.startProc;
buffer[2] = (char)(com.calvazo.g.configure >>> 16);
buffer[3] = (char) com.calvazo.g.configure;
com.calvazo.g.valueOf(key);
// valueOf steps by 2, so the block starting at int n is written to chars 2n through 2n+3.
encrypted[com.calvazo.g.valueOf << 1] = buffer[0];
encrypted[(com.calvazo.g.valueOf << 1) + 1] = buffer[1];
encrypted[(com.calvazo.g.valueOf << 1) + 2] = buffer[2];
encrypted[(com.calvazo.g.valueOf << 1) + 3] = buffer[3];
com.calvazo.g.valueOf += 2;
}
// Only the first lengthToDecrypt chars are kept, which must not exceed twice the input length.
return new String(encrypted, 0, lengthToDecrypt);
}
}

    private static char[] textTable = {};
    private static int textShift = 98;
    /**
     * decodeFromBytes is tested first, so while it is true only byteSource is read and the other
     * sources are ignored.
     */
    private static boolean decodeFromBytes = true;
    private static boolean decodeFromChars = true;

    // Decodes a string by reverse lookup in textTable, using the state held in com.calvazo.l
    private static String decodeText(String byteSource, String charSource, int[] codes, int offset) {
        try {
            char[] chars = charSource != null ? charSource.toCharArray() : null;
            // ISO-8859-1 turns each char from 0 to 255 into one byte; Java bytes are signed, so
            // the offset must bring every index into the table.
            byte[] bytes = byteSource != null ? byteSource.getBytes("ISO-8859-1") : null;
            String result;
            // l.startProc and l.configure are shared static loop counters, so this lock serialises
            // every caller.
            synchronized (l.valueOf) {
                char[] table = textTable;
                int shift = textShift;
                if (decodeFromBytes) {
                    char[] out = new char[l.startProc = bytes.length];
                    l.configure = 0;
                    while (l.configure < l.startProc) {
                        // Output index i takes input index length-1-i, reversing the order; a byte
                        // 10 with offset 127 reads table[137] and subtracts 98.
                        out[l.configure] = (char) (table[bytes[l.startProc - 1 - l.configure] + offset] - shift);
                        l.configure++;
                    }
                    return new String(out);
                }
                if (decodeFromChars) {
                    char[] out = new char[l.startProc = chars.length];
                    l.configure = 0;
                    while (l.configure < l.startProc) {
                        // The char and int-code paths subtract the offset rather than adding it.
                        out[l.configure] = (char) (table[chars[l.startProc - 1 - l.configure] - offset] - shift);
                        l.configure++;
                    }
                    return new String(out);
                }
                char[] out = new char[l.startProc = codes.length];
                l.configure = 0;
                while (l.configure < l.startProc) {
                    out[l.configure] = (char) (table[codes[l.startProc - 1 - l.configure] - offset] - shift);
                    l.configure++;
                }
                result = new String(out);
            }
            return result;
        } catch (Throwable thrown) {
            // Any Throwable, including the checked encoding exception, is rethrown unchanged
            // rather than wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked exception escape undeclared, and the RuntimeException
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
