/*
 * Pins down the small helpers one by one under Robolectric: JSON to maps, the SHA1-based key
 * generator, ID number checks, dates in Gregorian and ROC years, time spans, PrefsStore, LogUtil
 * and the masking transformation. No test depends on another, except that PrefsStore must be
 * initialised with the application before getInstance is used.
 */
package com.calvazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void bwTurnsJsonIntoMapsAndBadInputIntoNull() {
        // Values that are not strings come back as their JSON text: the number 2 becomes "2" and
        // the nested object becomes its own JSON.
        HashMap<String, String> map = JsonUtils.toMap("{\"a\":\"1\",\"n\":2,\"o\":{\"b\":true}}");
        assertEquals("1", map.get("a"));
        assertEquals("2", map.get("n"));
        assertEquals("{\"b\":true}", map.get("o"));
        ArrayList<HashMap<String, String>> list = JsonUtils.toList("[{\"a\":\"1\"},{\"a\":\"2\"}]");
        assertEquals("2", list.get(1).get("a"));

        assertNull(JsonUtils.toMap("not json"));
        // A JSON object where an array is expected gives null, just as text that is not JSON does.
        assertNull(JsonUtils.toList("{\"a\":1}"));
    }

    @Test
    public void buDerivesThirtyTwoBytesFromItsSeed() {
        // The same seed must always give the same 32 bytes, a seed that differs by one character
        // must give other bytes, and a null seed must throw a NullPointerException.
        byte[] key = Sha1KeyGenerator.generate("seed".getBytes());
        assertEquals(32, key.length);
        assertArrayEquals(key, Sha1KeyGenerator.generate("seed".getBytes()));
        assertFalse(java.util.Arrays.equals(key, Sha1KeyGenerator.generate("seeds".getBytes())));
        assertThrows(NullPointerException.class, () -> Sha1KeyGenerator.generate(null));
    }

    @Test
    public void idNumbersPassTheChecksumOrTheMask() throws Exception {
        IdNumberValidator validator = new IdNumberValidator();
        validator.validate("A123456789");
        // A leading "*" is the masked form and is expected to pass without the check digit.
        validator.validate("*1ABCD5678");
        // a wrong check digit, a lead with no letter code, and lower case
        for (String bad : new String[]{"A123456788", "0123456789", "a123456789"}) {
            assertThrows(Exception.class, () -> validator.validate(bad));
        }
    }

    @Test
    public void datesParseFormatAndConvertRocYears() throws Exception {
        // With a null pattern, a 14-digit timestamp must parse, and formatting it with "" must
        // give the same digits back.
        assertEquals("20240105103000", DateHelper.format(DateHelper.parse("20240105103000", null), ""));
        assertNull(DateHelper.parse("", "yyyy"));
        // An ROC year is the Gregorian year minus 1911, so 2024 − 1911 = 113, and the conversion
        // runs both ways.
        assertEquals("113/01/05", DateHelper.convertRocDate("2024/01/05", "yyyy/MM/dd", "yyy/MM/dd"));
        assertEquals("2024/01/05", DateHelper.convertRocDate("113/01/05", "yyy/MM/dd", "yyyy/MM/dd"));
        assertEquals("113/01/05", DateHelper.formatRocDate(DateHelper.parse("2024/01/05", "yyyy/MM/dd"), "yyyy/MM/dd", "yyy/MM/dd"));
        // no pattern: the default one, as in format
        assertEquals("113/01/05", DateHelper.formatRocDate(DateHelper.parse("2024/01/05", "yyyy/MM/dd"), null, "yyy/MM/dd"));
        // Null input gives "", while text that cannot be parsed gives null.
        assertEquals("", DateHelper.convertRocDate(null, "yyyy", "yyy"));
        assertNull(DateHelper.convertRocDate("x", "yyyy", "yyy"));
    }

    @Test
    public void timeSpansCountOnlyBeyondTheirLimit() {
        // Both limits are exclusive: exactly 86,400,000 ms is not more than a day, and exactly
        // 60,000 ms is not over a minute.
        assertTrue(DateHelper.isMoreThanADay(0, 24 * 3600 * 1000 + 1));
        assertFalse(DateHelper.isMoreThanADay(0, 24 * 3600 * 1000));
        assertTrue(DateHelper.isOverOneMinute(0, 61000));
        assertFalse(DateHelper.isOverOneMinute(0, 60000));
        // The first date minus the second: 10 − 5 = 5 days. An unparsable date gives 0.
        assertEquals(5.0, DateHelper.daysBetween("2024-01-10", "2024-01-05"), 0);
        assertEquals(0.0, DateHelper.daysBetween("x", "2024-01-05"), 0);
    }

    @Test
    public void prefsStoreKeepsValuesAndClearsOnlyThePreData() {
        PrefsStore.init(RuntimeEnvironment.getApplication());
        PrefsStore prefs = PrefsStore.getInstance();
        prefs.put("k", "v");
        assertEquals("v", prefs.get("k"));
        // A missing key reads as "", not null.
        assertEquals("", prefs.get("missing"));
        byte[] iv = {0x0A, (byte) 0xAF, 0};
        prefs.setIv(iv);
        assertArrayEquals(iv, prefs.getIv());
        // Each byte becomes two upper-case hex digits: 0x0A → "0A", 0xAF → "AF", 0 → "00".
        assertEquals("0AAF00", PrefsStore.bytesToHex(iv));
        assertFalse(prefs.isAgreed());
        prefs.setAgreed();
        prefs.setSavedId("a123456789");
        // The saved ID is stored upper-cased.
        assertEquals("A123456789", prefs.getSavedId());
        prefs.setPreData("pre");
        prefs.setFailureData("failed");

        // Only the saved ID, the pre-data and the failure data are cleared; the agreement flag and
        // the IV must survive.
        prefs.clearPreData();

        assertEquals("", prefs.getSavedId());
        assertEquals("", prefs.getPreData());
        assertEquals("", prefs.getFailureData());
        assertTrue(prefs.isAgreed());
        assertArrayEquals(iv, prefs.getIv());
    }

    @Test
    public void logUtilLogsFromInfoUpAndNothingForNull() {
        // The threshold is INFO: INFO is loggable and DEBUG is not. A null message logs nothing
        // and returns -1.
        assertTrue(LogUtil.isLoggable(Log.INFO));
        assertFalse(LogUtil.isLoggable(Log.DEBUG));
        assertEquals(-1, LogUtil.info("tag", null));
        assertEquals(-1, LogUtil.warn("tag", null));
        LogUtil.info("tag", "message");
        assertEquals("message", ShadowLog.getLogsForTag("tag").get(0).msg);
    }

    @Test
    public void maskShowsTheFirstSixCharacters() {
        CharSequence masked = new MaskTransformationMethod().getTransformation("A123456789", null);
        // Ten characters in, six shown, then one "*" for each of the remaining four.
        assertEquals("A12345****", new StringBuilder(masked).toString());
    }
}
