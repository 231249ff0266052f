package com.calvazo.mhbsdk.domain;

/**
 * The pre-data the start request returns: which data may be requested, and for which dates.
 */
public final class PreData
{
    public String type;
    public String startDate;
    public String endDate;
}
