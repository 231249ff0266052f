package com.calvazo.mhbsdk.domain;

/**
 * One "sub" item of a data request, made from the pre-data.
 */
public final class d
{
    public String type;
    public String startDate;
    public String endDate;

    public d(e preData)
    {
        type = preData.type;
        startDate = preData.startDate;
        endDate = preData.endDate;
    }
}
