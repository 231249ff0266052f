package com.calvazo;

// The string tables of the hidden-string decoder in com.calvazo.mhbsdk.a are absent: this class
// holds only the state and members that decoder names, and no decoder logic.
public final class g
{
    public static final Object values = new Object();
    public static int valueOf;
    public static int startProc;
    public static int configure;

    public static void valueOf(int[] key)
    {
        throw new UnsupportedOperationException("string tables absent");
    }

    public static int fetchData(int half)
    {
        throw new UnsupportedOperationException("string tables absent");
    }
}
