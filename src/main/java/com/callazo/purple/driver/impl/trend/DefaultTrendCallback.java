/*
 * Decodes one private transfer response into trend samples for a TrendSampleConsumer.
 * processResponse reads the header through CptResponse, then walks the packed record bytes with
 * SampleDecoder. It rebuilds each record's time by adding per-record time differences to the first
 * sample time, and numbers the records upward from the first sequence number. Records below the
 * starting sequence number, or at or before the last sample time, are skipped. The returned
 * integer is the sequence number to ask for next, or -1 when no more samples follow;
 * DefaultTrendService loops on it.
 */
package com.callazo.purple.driver.impl.trend;

import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.service.ServiceDecoder;
import com.callazo.purple.driver.api.trend.TrendRequest;
import com.callazo.purple.driver.api.trend.TrendSampleConsumer;

import java.nio.ByteBuffer;

class DefaultTrendCallback implements TrendRequest.PrivateTransferCallback<BACnetInteger> {
    /**
     * Both filters are fixed at construction, and DefaultTrendService passes the same instance to
     * every request of one bulk read, so they apply across all pages.
     */
    private final int startSeqNum;
    private final long lastSampleTime;

    DefaultTrendCallback(int startSeqNum, long lastSampleTime) {
        this.startSeqNum = startSeqNum;
        this.lastSampleTime = lastSampleTime;
    }

    @Override
    public BACnetInteger processResponse(ServiceDecoder responseData, TrendSampleConsumer consumer) throws EncodeDecodeException {
        // The header also sets the return value: with firstSequenceNumber 50, numberOfSamples 10
        // and moreSamples set, the result is 60; without moreSamples it is -1. This uses the
        // header count, not the number of records actually decoded.
        CptResponse response = CptResponse.decode(responseData);

        // Any other version fails the whole response before a single record reaches the consumer.
        if (response.responseVersion != 1)
            throw new EncodeDecodeException("Invalid default response version: " + response.responseVersion + ", expected 1");

        int i = 0;
        long currentTime = response.firstSampleTime;
        SampleDecoder decoder = new SampleDecoder(response.trendData);
        // Stops at whichever runs out first, whole 13-byte records or the header's sample count,
        // so trailing records past the count are ignored and a short buffer yields fewer samples.
        while (decoder.hasNext() && i < response.numberOfSamples) {
            // The first record's time is firstSampleTime itself, and each later one adds its own
            // difference: a first time of 1000 with differences 60 and 30 gives 1000, 1060, 1090.
            // Times still build up through skipped records, so later ones stay correct.
            if (i != 0)
                currentTime += decoder.getTimeDiff();
            // Numbers are consecutive from firstSequenceNumber, e.g. 50, 51, 52.
            int currentSeqNum = response.firstSequenceNumber + i++;

            currentTime = consumeSample(consumer, decoder, currentSeqNum, currentTime);
            // Moves on one record even after a skip, keeping the decoder position in step with the
            // sequence counter.
            decoder.next();
        }

        // if there are more samples then the next sequence number is the last seqeunce number read plus one
        return new BACnetInteger(response.moreSamples ? response.firstSequenceNumber + response.numberOfSamples : -1);
    }

    /**
     * Passes a record on only if its sequence number is at least startSeqNum and its time is
     * strictly after lastSampleTime, so a record exactly at lastSampleTime is dropped. The time
     * comes back unchanged either way, so the caller's running total is kept.
     */
    private long consumeSample(TrendSampleConsumer consumer, SampleDecoder decoder, int currentSeqNum, long currentTime) {
        if (currentSeqNum < startSeqNum || currentTime <= lastSampleTime)
            return currentTime;
        // Codes 1 to 3 carry values and 10 to 17 carry events; any other code, such as 4, goes to
        // consumeUnknown with the record's 8 value bytes.
        byte type = decoder.getType();
        switch (type) {
            // Binary and float records keep their status flags in the last value byte, while the
            // value starts at the first.
            case 1: {
                boolean booleanValue = decoder.valueAsBoolean();
                int statusFlagsForBoolean = decoder.statusFlags();
                consumer.consumeBinary(currentSeqNum, booleanValue, currentTime, statusFlagsForBoolean);
                break;
            }
            case 2: {
                float floatValue = decoder.valueAsReal();
                int statusFlagsForFloat = decoder.statusFlags();
                consumer.consumeFloat(currentSeqNum, floatValue, currentTime, statusFlagsForFloat);
                break;
            }
            // A double fills all 8 value bytes, so no status flags are read for it.
            case 3: {
                double doubleValue = decoder.valueAsDouble();
                consumer.consumeDouble(currentSeqNum, doubleValue, currentTime);
                break;
            }
            // The whole 8-byte value is read as one long.
            case 10: {
                long timeChange = decoder.valueAsTimeSync();
                consumer.consumeTimeChange(currentSeqNum, timeChange, currentTime);
                break;
            }
            // Error class and error code are two 4-byte integers that fill the value area.
            case 11: {
                int errorClass = decoder.valueAsErrorClass();
                int errorCode = decoder.valueAsErrorCode();
                consumer.consumeFailure(currentSeqNum, errorClass, errorCode, currentTime);
                break;
            }
            case 12: {
                int logStatus = decoder.valueAsLogStatus();
                consumer.consumeLogStatus(currentSeqNum, logStatus, currentTime);
                break;
            }
            // Codes 13 to 17 carry no value; only the sequence number and time are passed.
            case 13: {
                consumer.consumeTrendEnable(currentSeqNum, currentTime);
                break;
            }
            case 14: {
                consumer.consumeTrendDisable(currentSeqNum, currentTime);
                break;
            }
            case 15: {
                consumer.consumeSystemStartup(currentSeqNum, currentTime);
                break;
            }
            case 16: {
                consumer.consumeSystemShutdown(currentSeqNum, currentTime);
                break;
            }
            case 17: {
                consumer.consumeTrendDelete(currentSeqNum, currentTime);
                break;
            }
            default:
                consumer.consumeUnknown(currentSeqNum, type, decoder.dataArray(), currentTime);
                break;
        }
        return currentTime;
    }

    /**
     * Returns the lower sequence bound set at construction.
     */
    int getStartSeqNum() {
        return startSeqNum;
    }


    /**
     * Reads fixed records from the trend bytes: byte 0 is the type, bytes 1 to 4 a time difference
     * and bytes 5 to 12 the value. Reads use absolute indexes in ByteBuffer's default big-endian
     * order, so samplePosition alone tracks progress.
     */
    private static class SampleDecoder {
        private static final int dataOffset = 5;
        /**
         * 13 bytes per record: 1 for the type, 4 for the time difference and 8 for the value.
         */
        private static final int sampleLength = dataOffset + 8;
        private int samplePosition = 0;
        private final ByteBuffer data;

        public SampleDecoder(byte[] trendData) {
            data = ByteBuffer.wrap(trendData);
        }

        public void next() {
            samplePosition += sampleLength;
        }

        public boolean hasNext() {
            // With a 30-byte buffer, records at 0 and 13 fit, but one at 26 would need 39 bytes,
            // so it is not read.
            return samplePosition + sampleLength <= data.capacity();
        }

        public byte getType() {
            return data.get(samplePosition);
        }

        public long getTimeDiff() {
            // getInt is signed, so a difference can be negative; it is widened to long.
            return data.getInt(samplePosition + 1);
        }

        public boolean valueAsBoolean() {
            return data.get(samplePosition + dataOffset) != 0;
        }

        public float valueAsReal() {
            return data.getFloat(samplePosition + dataOffset);
        }

        public int statusFlags() {
            // Record offset 12, the last value byte, returned as one byte widened to int.
            return data.get(samplePosition + dataOffset + 7);
        }

        public double valueAsDouble() {
            return data.getDouble(samplePosition + dataOffset);
        }

        public long valueAsTimeSync() {
            return data.getLong(samplePosition + dataOffset);
        }

        public int valueAsErrorClass() {
            return data.getInt(samplePosition + dataOffset);
        }

        public int valueAsErrorCode() {
            return data.getInt(samplePosition + dataOffset + 4);
        }

        public int valueAsLogStatus() {
            // Log status is the single first value byte.
            return data.get(samplePosition + dataOffset);
        }

        public byte[] dataArray() {
            // returns a copy of the sample's value bytes
            byte[] data = new byte[8];
            // The relative bulk get needs the buffer position at the value start; it is set back
            // to 0 afterwards, and the absolute reads elsewhere never depend on it.
            this.data.position(samplePosition + dataOffset);
            this.data.get(data, 0, 8);
            this.data.position(0);

            return data;
        }
    }

    /**
     * Header and raw record bytes of one response; decode reads them in the order the fields
     * appear, so reordering the reads would misparse every later field.
     */
    private static class CptResponse {
        private int responseVersion;
        private int objectId;
        private String objectName;
        private int firstSequenceNumber;
        private int numberOfSamples;
        private long firstSampleTime;
        private boolean moreSamples;
        private byte[] trendData;

        public static CptResponse decode(ServiceDecoder response) throws EncodeDecodeException {
            CptResponse responseData = new CptResponse();
            responseData.responseVersion = response.unsignedAsInt();
            responseData.objectId = response.objectIdAsInt();
            responseData.objectName = response.stringAsString();
            responseData.firstSequenceNumber = response.unsignedAsInt();
            responseData.numberOfSamples = response.unsignedAsInt();
            // The first sample time is read as a long, while the counts are ints.
            responseData.firstSampleTime = response.unsignedAsLong();
            responseData.moreSamples = response.boolAsBoolean();
            // All records arrive in one octet string, later split into records by SampleDecoder.
            responseData.trendData = response.octetStringAsBytes();
            return responseData;
        }

        @Override
        public String toString() {
            // Leaves out responseVersion, and reads trendData's length, which decode has already
            // set.
            return "objectId: " + objectId + " objectName: " + objectName + " firstSequenceNumber: " + firstSequenceNumber + " numberOfSamples: " + numberOfSamples + " firstSampleTime: " + firstSampleTime + " moreSamples: " + moreSamples + " bufferLength: " + trendData.length;
        }
    }
}
