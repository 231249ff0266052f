package com.calvazo;

// The string tables of the hidden-text decoder in com.calvazo.mhbsdk.a are absent: this class
// holds only the state that decoder names, and no decoder logic.
public final class l
{
    public static final Object valueOf = new Object();
    public static int startProc;
    public static int configure;
}
