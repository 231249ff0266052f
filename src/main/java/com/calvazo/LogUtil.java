package com.calvazo;

import android.util.Log;

public final class LogUtil
{
    private static int threshold = Log.INFO;

    /**
     * With threshold Log.INFO, only INFO, WARN, ERROR and ASSERT levels are loggable.
     */
    public static boolean isLoggable(int level)
    {
        return level >= threshold;
    }

    /**
     * A null message logs nothing and returns -1.
     */
    public static int info(String tag, String msg)
    {
        if (msg != null)
        {
            return Log.i(tag, msg);
        }
        return -1;
    }

    public static int warn(String tag, String msg)
    {
        if (msg != null)
        {
            return Log.w(tag, msg);
        }
        return -1;
    }

    public static int warn(String tag, String msg, Throwable tr)
    {
        return Log.w(tag, msg, tr);
    }
}
