/*
 * Spring configuration exposing prototype beans, so each lookup builds a new instance. It provides
 * a TrendAspectAssistant and a TrendData assembled from a range, sample data and a trend source.
 * The sample interval passed into that TrendData comes from getSampleInterval, which falls back to
 * 1 when the source is not interval based or throws while being asked.
 */
package com.callazo.green.addonsupport.access.aspect.util;

import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.aspect.trend.SimpleTrendData;
import com.callazo.green.addonsupport.access.aspect.trend.TrendAspectAssistantImpl;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.addonsupport.access.trend.impl.TrendRangeImpl;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class TrendAspectAssistantConfig
{
    @Bean
    @Scope("prototype")
    public TrendAspectAssistant trendAspectAssistant()
    {
        return new TrendAspectAssistantImpl();
    }

    /**
     * The three parameters must be supplied at lookup time, for example as explicit getBean
     * arguments. The raw SimpleTrendData construction leaves the sample type unchecked.
     */
    @Bean
    @Scope("prototype")
    public TrendData<? extends TrendSample> trendData(@NotNull TrendRangeImpl range, @NotNull TrendSampleData trendSampleData, @NotNull TrendSource trendSource)
    {
        long sampleInterval = getSampleInterval(trendSource);

        return new SimpleTrendData(range, trendSampleData.getSampleIterator(), trendSampleData.getStartBookend(),
                trendSampleData.getEndBookend(), trendSource.getType(), trendSource.isCOV(), sampleInterval);
    }

    /**
     * A source whose isInterval is false gives 1, and an interval source reporting 300 gives 300.
     * A TrendException from either call also gives 1.
     */
    private long getSampleInterval(@NotNull TrendSource trendSource)
    {
        try
        {
            if(!trendSource.isInterval())
                return 1;
            return trendSource.getSampleInterval();
        } catch (TrendException e)
        {
            return 1;
        }
    }
}
