/*
 * Static date helpers that parse and format dates, using a shared default pattern of
 * yyyyMMddHHmmss whenever the given pattern is empty. They also shift a formatted date's year
 * between Gregorian and ROC numbering by 1911, and compare two millisecond timestamps or two
 * yyyy-MM-dd strings.
 */
package com.calvazo;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper
{
    /**
     * Shared by every call that passes a null or empty pattern.
     */
    private static SimpleDateFormat defaultFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public static Date parse(String date, String pattern) throws ParseException
    {
        SimpleDateFormat f = TextUtils.isEmpty(pattern) ? defaultFormat : new SimpleDateFormat(pattern);
        // A null or empty date string returns null instead of raising a parse error.
        if (TextUtils.isEmpty(date))
        {
            return null;
        }
        return f.parse(date);
    }

    public static String format(Date d, String pattern)
    {
        SimpleDateFormat f = TextUtils.isEmpty(pattern) ? defaultFormat : new SimpleDateFormat(pattern);
        // A null date formats the current time instead.
        if (d == null)
        {
            return f.format(new Date());
        }
        return f.format(d);
    }

    public static String formatRocDate(Date d, String pattern, String ROCDateformat)
    {
        // The date is formatted with pattern, and that same pattern then serves as the source
        // format for the year conversion.
        return convertRocDate(format(d, pattern), pattern, ROCDateformat);
    }

    public static String convertRocDate(String RocDateString, String sourceFormat, String targetFormat)
    {
        if (RocDateString == null)
        {
            return "";
        }

        SimpleDateFormat sdf = TextUtils.isEmpty(sourceFormat) ? defaultFormat : new SimpleDateFormat(sourceFormat);
        SimpleDateFormat mdf = TextUtils.isEmpty(targetFormat) ? defaultFormat : new SimpleDateFormat(targetFormat);
        Calendar cal = Calendar.getInstance();
        try
        {
            cal.setTime(sdf.parse(RocDateString));
            // converts between Gregorian and ROC years in either direction
            if (cal.get(Calendar.YEAR) > 1492)
            {
                // Example with default formats: 20240315120000 parses to year 2024, becomes 113
                // and is formatted back as 01130315120000; going the other way, an input with year
                // 113 is shifted up to 2024.
                cal.add(Calendar.YEAR, -1911);
            }
            else
            {
                cal.add(Calendar.YEAR, 1911);
            }

            return mdf.format(cal.getTime());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when parsing fails, so callers get null here but an empty string for null
        // input.
        return null;
    }

    public static boolean isMoreThanADay(long date1, long date2)
    {
        Date d1 = new Date(date2);
        Date d2 = new Date(date1);

        // The difference is date2 minus date1, so the result is true only if date2 is more than 24
        // hours after date1; equal or reversed timestamps give false.
        long diff = d1.getTime() - d2.getTime();
        double hours = diff / (1000.0 * 60 * 60);

        return !(hours <= 24);
    }

    public static boolean isOverOneMinute(long date1, long date2)
    {
        Date d1 = new Date(date2);
        Date d2 = new Date(date1);

        long diff = d1.getTime() - d2.getTime();
        // difference in seconds
        double seconds = diff / (1000.0);

        // True only for a gap strictly above 60 seconds: 60,001 ms gives 60.001 and true, while
        // exactly 60,000 ms gives false.
        return !(seconds <= 60);
    }

    public static double daysBetween(String date1String, String date2String)
    {
        try
        {
            SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = myFormatter.parse(date2String);
            Date mydate = myFormatter.parse(date1String);
            // Gives date1 minus date2 in days, e.g. 2024-03-10 and 2024-03-01 give 9.0; a
            // daylight-saving shift between the two dates can make the result fractional.
            double day = (mydate.getTime() - date.getTime()) / (double) (24 * 60 * 60 * 1000);
            return day;
        }
        catch (Exception ex)
        {
            // Any parse failure, including a null string, is reported as zero days.
            return 0;
        }
    }

}
