package com.calvazo.mhbsdk.api;

/**
 * The SDK server's URLs, all under the one setting "mhbsdk.server" (a system property).
 */
public final class ApiUrls
{
    public static final String SERVER = System.getProperty("mhbsdk.server", "http://localhost:8391");

    /** Start: returns the messages list, the session value and the pre-data. */
    public static final String START = SERVER + "/start";

    /** Data request: returns the ticket of the posted request. */
    public static final String DATA_REQUEST = SERVER + "/data";

    /** File fetch: returns the zip of a ticket's data and its decrypt key. */
    public static final String FILE_FETCH = SERVER + "/file";
}
