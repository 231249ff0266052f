package com.calvazo.mhbsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.calvazo.PrefsStore;
import com.calvazo.JsonUtils;
import com.calvazo.mhbsdk.api.ApiRequest;
import com.calvazo.mhbsdk.api.ApiUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK's entry: configure it with the app key, then start (which opens the data-download
 * statement screen) or fetch the file of a stored ticket.
 */
public final class MHB
{
    public interface MHBAgentTask
    {
        void onStarProcSuccess();

        void onStartProcFailure(String failureDetails);

        void onFetchPreDataSuccess(FileInputStream fileInputStream, String decryptKey);

        void onFetchPreDataFailure(String failureDetails);

        void onMakeFileSuccess(String fileName);

        void onMakeFileFailure(String failureDetails);

        void onFetchDataSuccess(FileInputStream fileInputStream, String decryptKey);

        void onFetchDataFailure(String failureDetails);
    }

    /** The messages list of the last start (maps with oType and oMsg). */
    public static ArrayList<HashMap<String, String>> messages;
    /** The caller's own entries, sent with each start and data request. */
    public static HashMap<String, String> localUseData = new HashMap<String, String>();
    /** The app key. */
    public static String appKey;
    /** The session value of the last start. */
    public static String session;

    private final Context context;

    private MHB(Context context)
    {
        this.context = context;
    }

    public static MHB configure(Context context, String appKey)
    {
        PrefsStore.init(context);
        MHB.appKey = appKey;
        return new MHB(context);
    }

    public final void startProc(final MHBAgentTask task)
    {
        HashMap<String, Object> params = new HashMap<String, Object>(localUseData);
        params.put("appKey", appKey);
        ApiRequest.sendObject(context, ApiUrls.START, params, new ApiRequest.Callback()
        {
            @Override
            public void onSuccess(String text)
            {
                HashMap<String, String> response = JsonUtils.toMap(text);
                if (!isOk(response))
                {
                    task.onStartProcFailure(failure(response));
                    return;
                }
                messages = JsonUtils.toList(response.get("messages"));
                session = response.get("session");
                Intent intent = new Intent(context, a.class);
                intent.putExtra("preData", response.get("preData"));
                context.startActivity(intent);
                task.onStarProcSuccess();
            }

            @Override
            public void onFailure()
            {
                task.onStartProcFailure(context.getString(R.string.nhisdk_error_code_099));
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, null);
    }

    /**
     * Fetches the file of the ticket stored under fileTicketKey, writes the zip into the files
     * folder and hands it on with its decrypt key.
     */
    public final void fetchData(String fileTicketKey, final MHBAgentTask task)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appKey", appKey);
        params.put("oTicketNum", PrefsStore.getInstance().get(fileTicketKey));
        ApiRequest.sendObject(context, ApiUrls.FILE_FETCH, params, new ApiRequest.Callback()
        {
            @Override
            public void onSuccess(String text)
            {
                HashMap<String, String> response = JsonUtils.toMap(text);
                if (!isOk(response))
                {
                    task.onFetchDataFailure(failure(response));
                    return;
                }
                File zip = new File(context.getFilesDir(), "mhb_data.zip");
                try
                {
                    FileOutputStream out = new FileOutputStream(zip);
                    out.write(Base64.decode(response.get("file"), Base64.DEFAULT));
                    out.close();
                    task.onFetchDataSuccess(new FileInputStream(zip), response.get("decryptKey"));
                }
                catch (IOException e)
                {
                    task.onFetchDataFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure()
            {
                task.onFetchDataFailure(context.getString(R.string.nhisdk_error_code_099));
            }
        }, ApiRequest.HttpConnectType.HTTP_POST, null);
    }

    private static boolean isOk(HashMap<String, String> response)
    {
        return response != null && "0".equals(response.get("rCode"));
    }

    /** The server's message; an answer that is no JSON object is a failure of its own. */
    private String failure(HashMap<String, String> response)
    {
        return response == null ? context.getString(R.string.nhisdk_error_code_095) : response.get("rMsg");
    }
}
