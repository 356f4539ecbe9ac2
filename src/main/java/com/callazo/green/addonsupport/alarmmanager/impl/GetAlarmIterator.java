package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Pages through matching records in batches; nextChunkStartID of 0 means no further batch,
 * otherwise it is the receipt time or record id where the next batch begins.
 */
public class GetAlarmIterator implements Iterator<Alarm>
{
    public static final int MAX_BATCH_SIZE = 1000;
    private final AlarmContext context;

    private final int batchSize;

    //batch sized records in database format
    private Iterator<CoreEventRecord> internalIter;

    private final AlarmFilterFactoryImpl myFactory;
    private long nextChunkStartID = 0;
    private boolean reverseOrder;

    /* Statistics: records and chunks read */
    private long numRecordsRead = 0;
    private long numChunksRead = 0;


    public GetAlarmIterator(AlarmContext context, AlarmFilter filter, int batchSize, boolean reverseOrder)
    {
        this.context = context;

        //set batch size; No point going over the max
        this.batchSize = Math.min(MAX_BATCH_SIZE, batchSize);

        this.reverseOrder = reverseOrder;

        //set up the factory to get next batches
        myFactory = new AlarmFilterFactoryImpl();
        myFactory.copy(filter);

        //load the first batch
        loadMore();
    }

    public boolean hasNext()
    {
        // A nonzero start id promises at least one more record, because it was taken from a record
        // read past the end of the current batch.
        return internalIter.hasNext() || (nextChunkStartID != 0);
    }

    public Alarm next()
    {
        //any things to hand out?
        if (internalIter.hasNext())
        {
            return new AlarmImpl(new CoreEventRecordUnmodifiable(internalIter.next()), context);
        }
        else
        {
            if (nextChunkStartID != 0)
            {
                loadMore();
                return new AlarmImpl(new CoreEventRecordUnmodifiable(internalIter.next()), context);
            }
            else
            {
                throw new NoSuchElementException();
            }
        }
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }


    private void loadMore()
    {
        try
        {
            // We create using 'factory' because we don't want to modify the actual filter given to us
            myFactory.continueFrom(nextChunkStartID);
            myFactory.reverseOrder(reverseOrder);
            // Cleared before reading so it stays 0 unless this batch finds an extra record.
            nextChunkStartID = 0;

            RecordProcessor processor = new RecordProcessor();

            // One record beyond the batch is requested so the processor can learn where the next
            // batch starts; e.g. batch 1000 asks for 1001 and keeps 1000.
            CoreDatabaseServer.getEventDB().processEventRecords((AlarmFilterImpl) myFactory.create(), batchSize + 1, processor);
            numChunksRead++;
            internalIter = processor.getAlarmList().iterator();
        }
        catch (Exception e)
        {
            throw new SystemRuntimeException("Error reading alarms from database", e);
        }
    }
    
    private class RecordProcessor implements EventDB.EventRecordProcessor
    {
        private List<CoreEventRecord> alarmList = new ArrayList<>();

        @Override
        public boolean process(CoreEventRecord record) throws Exception
        {
            numRecordsRead++;

            // Since we ask for batchSize+1 records, if alarm list is full, then we
            // need to grab one more alarm to set nextChunkStartID, so we have to do this after
            // the alarm list is full, but before we add the current alarm to the list.
            // Also, we only care for setting nextChunkStartID the first time we hit this (the +1)
            if (alarmList.size() == batchSize)
            {
                if (nextChunkStartID == 0)
                {
                    if (myFactory.isUsingReceiptDate())
                        nextChunkStartID = record.getReceiptTime().getTime();
                    else
                        nextChunkStartID = record.getRecordID();
                }
                // Returning false stops further processing once the extra record has been seen.
                return false;
            }

            alarmList.add(record);
            return true;
        }

        public List<CoreEventRecord> getAlarmList()
        {
            return alarmList;
        }
    }
}
