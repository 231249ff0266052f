/*
 * A RelativeLayout whose measured height can be capped through setMaxHeight; a cap of zero or less
 * leaves measuring unchanged.
 */
package com.calvazo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MaxHeightLayout extends RelativeLayout {

    
    /**
     * Starts at -1, meaning no cap; the static default is set when the class loads, before any
     * instance exists, so its later declaration does not matter.
     */
    private int maxHeight = defaultMaxHeight;
    
    public MaxHeightLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public MaxHeightLayout(Context context)
    {
        super(context);
    }

    public MaxHeightLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    private static int defaultMaxHeight = -1;


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            if (maxHeight > 0)
            {
                int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
                switch (heightSpecMode)
                {
                    case MeasureSpec.EXACTLY:
                        // Example: with a cap of 1344, an exact height of 2000 becomes exactly
                        // 1344, while an exact 1000 stays 1000.
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSpecSize, maxHeight), MeasureSpec.EXACTLY);
                        break;
                    case MeasureSpec.AT_MOST:
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSpecSize, maxHeight), MeasureSpec.AT_MOST);
                        break;
                    case MeasureSpec.UNSPECIFIED:
                        // When the parent sets no limit, the cap becomes an upper bound, so the
                        // content can still measure shorter.
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                        break;
                }

            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            // Runs in finally so that the measured size is always recorded, as every onMeasure
            // must do.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(int maxHeight)
    {
        this.maxHeight = maxHeight;
    }

}
