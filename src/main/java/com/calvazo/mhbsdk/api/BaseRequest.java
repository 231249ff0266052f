package com.calvazo.mhbsdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Base HTTP request: sends off the main thread and hands the result back on the main thread to
 * the registered listener.
 */
public class BaseRequest
{
    public interface Listener
    {
        /** Any failure: no connection, or a status other than 200. */
        void onFailure();

        void onSuccess(String text);
    }

    private Listener listener;

    protected final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /** GET of the URL. */
    protected final void get(Context context, String url)
    {
        send(url, null);
    }

    /** POST of the JSON body to the URL. */
    protected final void post(Context context, String url, String body)
    {
        send(url, body);
    }

    private void send(final String url, final String body)
    {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String text = null;
                try
                {
                    text = request(url, body);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                final String result = text;
                main.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (result == null)
                        {
                            listener.onFailure();
                        }
                        else
                        {
                            listener.onSuccess(result);
                        }
                    }
                });
            }
        }).start();
    }

    /** The response text, or null for a status other than 200. */
    private static String request(String url, String body) throws Exception
    {
        // quotes the characters a URL may not hold as they are, such as the JSON of a GET's query
        URL u = new URL(url);
        URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
        try
        {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (body != null)
            {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        }
        finally
        {
            c.disconnect();
        }
    }
}
