/*
 * Base for plain data trend samples that carry only a timestamp. Every sample reports type DATA, a
 * special value of 0 and an empty status flag set, while subclasses add the value itself.
 */
package com.callazo.green.addonsupport.access.aspect.trend.samples;

import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.addonsupport.access.trend.TrendStatusFlag;
import com.callazo.green.addonsupport.access.trend.TrendType;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSimpleSample implements TrendSample
{
    private Date date;

    public AbstractSimpleSample(Date date)
    {
        this.date = date;
    }

    @NotNull
    public Date getTime()
    {
        return date;
    }

    /**
     * A null date is not rejected by the constructor; it fails here instead, with
     * NullPointerException.
     */
    public long getTimeInMillis()
    {
        return date.getTime();
    }

    @NotNull
    public TrendType getType()
    {
        return TrendType.DATA;
    }

    public float getSpecialValue()
    {
        return 0f;
    }

    @NotNull
    public Set<TrendStatusFlag> getStatusFlags()
    {
        return Collections.emptySet();
    }

}
