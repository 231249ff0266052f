package com.calvazo;

import android.util.Log;

public final class LogUtil
{
    private static int threshold = 4;

    /**
     * With threshold 4 (Log.INFO), only INFO, WARN, ERROR and ASSERT levels are loggable.
     */
    public static boolean isLoggable(int level)
    {
        return level >= threshold;
    }

    /**
     * The first argument is used as the log tag. A null message logs nothing and returns -1.
     */
    public static int info(String msg, String threadMsg)
    {
        if (threadMsg != null)
        {
            return Log.i(msg, threadMsg);
        }
        return -1;
    }

    public static int warn(String msg, String threadMsg)
    {
        if (threadMsg != null)
        {
            return Log.w(msg, threadMsg);
        }
        return -1;
    }

    public static int warn(String msg, String threadMsg, Throwable tr)
    {
        return Log.w(msg, threadMsg, tr);
    }
}
