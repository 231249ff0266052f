package com.calvazo.mhbsdk.domain;

/**
 * One "sub" item of a data request, made from the pre-data.
 */
public final class SubItem
{
    public String type;
    public String startDate;
    public String endDate;

    public SubItem(PreData preData)
    {
        type = preData.type;
        startDate = preData.startDate;
        endDate = preData.endDate;
    }
}
