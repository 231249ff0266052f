/*
 * Keeps one process-wide wrapper around a private SharedPreferences file named after the app's
 * package. It holds flags, a saved ID, cached data strings and a byte array stored as hex. init
 * must run before getInstance, which returns null until then. Every write uses apply, so the
 * in-memory value changes at once while the disk write happens later.
 */
package com.calvazo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PrefsStore
{
    private static PrefsStore instance;
    private static String KEY_IV = "NHI_SDK_IV_BY_IISI";
    private static String KEY_FIRST_ENTER = "FIRST_ENTER_SDK_LOGIN_PAGE";

    public static void init(Context context)
    {
        instance = new PrefsStore();
        // Calling init again replaces the instance; earlier references still work on the same
        // file, because the same name yields the same preferences object.
        instance.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static PrefsStore getInstance()
    {
        return instance;
    }

    private SharedPreferences prefs;



    public final Map<String, ?> getAll()
    {
        return prefs.getAll();
    }

    public final void remove(String key)
    {
        prefs.edit().remove(key).apply();
    }

    public final String getFirstEnter()
    {
        // Missing keys read as an empty string rather than null.
        return prefs.getString(KEY_FIRST_ENTER, "");
    }

    public final void setFirstEnter(String value)
    {
        prefs.edit().putString(KEY_FIRST_ENTER, value).apply();
    }

    public final void put(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    public final String get(String key)
    {
        return prefs.getString(key, "");
    }

    public final byte[] getIv()
    {
        // When nothing is stored, the empty string converts to an empty array.
        return hexToBytes(prefs.getString(KEY_IV, ""));
    }

    public final void setIv(byte[] iv)
    {
        prefs.edit().putString(KEY_IV, bytesToHex(iv)).apply();
    }

    public final boolean isAgreed()
    {
        return prefs.getBoolean("BALGIAWRGWEA", false);
    }

    public final void setAgreed()
    {
        prefs.edit().putBoolean("BALGIAWRGWEA", true).apply();
    }

    public final String getSavedId()
    {
        return prefs.getString("GLHRAGHRAG", "");
    }

    public final void setSavedId(String value)
    {
        // The value is upper-cased before it is stored, so a null value throws.
        prefs.edit().putString("GLHRAGHRAG", value.toUpperCase()).apply();
    }

    public final String getPreData()
    {
        return prefs.getString("ALIGRHLIAERIAER", "");
    }

    public final void setPreData(String value)
    {
        prefs.edit().putString("ALIGRHLIAERIAER", value).apply();
    }

    public final String getFailureData()
    {
        return prefs.getString("HGLAIRHWA", "");
    }

    public final void setFailureData(String value)
    {
        prefs.edit().putString("HGLAIRHWA", value).apply();
    }

    /**
     * Removes the saved ID and the two data strings, while the agreement flag, the IV and the
     * first-enter value stay.
     */
    public final void clearPreData()
    {
        prefs.edit().remove("GLHRAGHRAG").apply();
        prefs.edit().remove("ALIGRHLIAERIAER").apply();
        prefs.edit().remove("HGLAIRHWA").apply();
    }

    public static byte[] hexToBytes(String s)
	{
		// Expects an even number of hex digits; with an odd length the last step reads past the
		// end and throws. Example: 0AFF gives the bytes 10 and -1.
		byte[] data = new byte[s.length() / 2];
		for(int i = 0; i < s.length(); i += 2)
		{
			data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

    private static char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    public static String bytesToHex(byte[] bytes)
    {
        char[] returnValue = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF keeps negative bytes in 0 to 255, so -1 becomes FF instead of an
            // out-of-range index.
            int v = bytes[i] & 0xFF;
            int j = i << 1;
            returnValue[j] = HEX_CHARS[v >>> 4];
            returnValue[j + 1] = HEX_CHARS[v & 0xF];
        }
        return new String(returnValue);
    }

    public final String getDeviceUuid()
    {
        return prefs.getString("HEALTH_DEVICE_UUID", "");
    }
}
