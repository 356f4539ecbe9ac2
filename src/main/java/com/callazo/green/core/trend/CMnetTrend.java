package com.callazo.green.core.trend;

import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;

import java.util.Date;
import java.util.List;

/**
 * Base for CMnet trends that fetch a module's whole trend buffer and then cut it down to what an
 * interval or count request asks for.
 */
public abstract class CMnetTrend extends TrendAdapter {
    private static final CJTrace trace = new CJTrace(CMnetTrend.class);

    protected CMnetTrend(CoreNode node) {
            super(node);
        }

    protected List processByInterval(BaseContainer baseContainer) throws CJException {
            processCMnet(baseContainer);
            return baseContainer.getResultList();
        }

    public boolean canGetFieldTrends() {
        return true;
    }

    /**
     * Returns 5 for analog and 1 for digital; 0 means the source could not be resolved.
     */
    public short getTrendType() {
        try {
            if (!isDigital()) {
                return 5;
            } else { //normal trend
                return 1;
            }
        }
        catch(CJException e) {
            // don't really care
        }
        return 0;
    }

        protected List processByCount(BaseContainer baseContainer) throws CJException {
            processCMnet(baseContainer);
            return baseContainer.getResultList();
        }

        protected abstract ITrendData processForTrends (CmnetAddressInfo addr) throws CJException;

        protected abstract boolean isDigital() throws CJException;


        private void processCMnet(BaseContainer baseContainer) throws CJException {

            CoreNode trendNode = getNode();

            try {
                CmnetAddressInfo addr = new CmnetAddressInfo();
                trendNode.getSGMP(addr);
                ITrendData data = processForTrends(addr);

                if (baseContainer instanceof IntervalContainer) {
                    buildIntervalTrendRecords(baseContainer, data);
                }
                else {
                    buildCountTrendRecords(baseContainer, data);
                }

            } catch (CJException e) {
                String tmpString = "Process CMnet trend data failed for node " + trendNode + " ";
                if (trace.general) trace.error(tmpString, e);
                throw new CJException(tmpString, e);
            }
        }

        /**
         * Uses the last numSamples entries, oldest first, and gives each a timestamp one interval
         * after the previous one starting at startTime. An endTime of 0 means no upper bound. The
         * loop stops once the next timestamp is past endTime, so one sample past the end can
         * already have been added.
         */
        private void buildTrendRecords(BaseContainer container, int numSamples, long startTime, long endTime, ITrendData data) {
            // create Core trend records for each sample
            Object[] samples = data.getSamples();
            // The multiplication happens in the type getIntervalInSeconds returns before any
            // widening to long.
            long intervalInMillis = data.getIntervalInSeconds() * 1000;
            for( int i = samples.length - numSamples; i < samples.length; ++i){
				CoreTrendRecord record = new CoreTrendRecord();
                    if( data.isDigital() ) {
                        record.setValueAsBoolean((Boolean) samples[i]);
                    }
                    else {
                        record.setValueAsReal((Float) samples[i]);
                    }
                    record.setTimestamp(new Date(startTime));
                    startTime += intervalInMillis;

                    record.setStatusFlags(0);

                    container.getResultList().add(record);

                    // do this check after adding in case we got one sample too many
                    if (endTime > 0 && startTime > endTime) {
                        break;
                    }
            }
        }

        private void buildCountTrendRecords(BaseContainer baseContainer, ITrendData data) {
            // recent samples are at the end of the array. Skip the old one and
            // just use the most recent ones.

            CountContainer countContainer = (CountContainer) baseContainer;
            if( !data.hasData() )
                return;

            // Returns at most the requested count of the newest samples.
            int numSamples = data.getSamples().length;
            if( countContainer.getSampleCount() < numSamples )
                numSamples = countContainer.getSampleCount();

            // compute the start time of the first sample we care about. Remember that
            // data.getDate() is the end time.
            long intervalInMillis = data.getIntervalInSeconds() * 1000;
            long sampleEndTime = data.getDate().getTime();
            // data.getDate() is the time of the last sample; with 10 samples 60 s apart, the first
            // one is 540 s earlier.
            long sampleStartTime = sampleEndTime - ( intervalInMillis * (numSamples-1) );

            if( trace.detail ) trace.info( "Interval trend records: numSamples=" + numSamples + " startTime=" + new Date( sampleStartTime ) );
            buildTrendRecords( countContainer, numSamples, sampleStartTime, 0, data );
        }

        public int getIOType() {
            return 3;
        }

        public boolean isCOV() {
            return false;
        }
        private void buildIntervalTrendRecords(BaseContainer baseContainer, ITrendData data) {

            // first skip the old data
            IntervalContainer intervalContainer = (IntervalContainer) baseContainer;
            if( !data.hasData() )
                return;

            int numSamples = data.getSamples().length;
            long intervalInMillis = data.getIntervalInSeconds() * 1000;
            long sampleEndTime = data.getDate().getTime();
            long sampleStartTime = sampleEndTime - ( intervalInMillis * (numSamples-1) );
            long startTime = sampleStartTime;

            if (intervalContainer.getStartDate() != null) {
                // Make sure the requested start time is in the range we have.
                long requestedStartTime = intervalContainer.getStartDate().getTime();
                if (requestedStartTime > sampleStartTime) {
                    // requested start is greater. let's use it if it is valid
                    if (requestedStartTime > sampleEndTime) {
                        // greater than end time, so there's no data
                        return;
                    }

                    // we have the possibility of having more than one sample.
                    long numMilliSeconds = sampleEndTime - requestedStartTime;
                    // Counts whole intervals between the requested start and the last sample, then
                    // lines the start up with a real sample time. With the end at 1000 s, a 300 s
                    // interval and a requested start of 100 s, that gives 3 intervals, a start of
                    // 100 s and 4 samples.
                    int numSamplesBeforeEnd = (int) (numMilliSeconds / intervalInMillis);
                    startTime = sampleEndTime - (numSamplesBeforeEnd * intervalInMillis);
                    numSamples = numSamplesBeforeEnd + 1;
                }
                // else start time is before our data, which is OK. use sample start and data as is
            }

            if( trace.detail ) trace.info( "Interval trend records: numSamples=" + numSamples + " startTime=" + new Date( startTime ) );

            // Zero tells buildTrendRecords there is no upper bound.
            long requestedEndTime = 0L;
            if (intervalContainer.getEndDate() != null) {
                // filter out anything after the requested end time
                requestedEndTime =  intervalContainer.getEndDate().getTime();
            }

            buildTrendRecords( intervalContainer, numSamples, startTime, requestedEndTime, data );
        }

        public abstract CoreNode getDisplayNameSource() throws CJException;

}
