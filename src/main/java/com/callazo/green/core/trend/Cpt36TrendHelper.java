package com.callazo.green.core.trend;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientException;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.trendframework.TrendSampleSequenceContainer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Helper that reads CPT36 bulk trend groups from a controller, requesting group after group until
 * the controller reports no more, and expands each group's packed sample bytes into
 * CoreTrendRecords.
 */
public class Cpt36TrendHelper {
    public static final int CURRENT_REQUEST_VERSION = 3;
    private static final CJTrace trace = new CJTrace(Cpt36TrendHelper.class);
    private static final int V1_RESPONSE_SAMPLE_LENGTH = 13;
    private static final int V2_RESPONSE_SAMPLE_LENGTH = 14;


    private final String deviceIdentifier;
    private final String objectIdentifier;
    /**
     * The request version can be overridden by the bulk_trend_version product property and
     * defaults to CURRENT_REQUEST_VERSION (3).
     */
    private int requestVersion = CJProduct.getIntProperty("bulk_trend_version", CURRENT_REQUEST_VERSION);
    private int startSequenceNumber;
    private final int tzoffsetDiff;

    public Cpt36TrendHelper(String deviceid, String objectId, int seqNumber, int tzoffsetDiff) {
        deviceIdentifier = deviceid;
        objectIdentifier = objectId;
        startSequenceNumber = seqNumber;
        // Only request version 2 resumes from the given sequence number; any other version
        // restarts the read at sequence zero.
        if (requestVersion != 2) // if not version 2 of the api, then always start at zero
            startSequenceNumber = 0;
        this.tzoffsetDiff = tzoffsetDiff;
    }

    /**
     * Sets the start sequence number as given, with no reset to zero, unlike the constructor.
     */
    public void setVersion(int requestVersion, int startSequenceNumber) {
        this.startSequenceNumber = startSequenceNumber;
        this.requestVersion = requestVersion;
    }

    public TrendSampleSequenceContainer bulkTrends(BACnetClientHelper helper) throws CommException {
        List<CptResponse> result = bulkRead(helper);
        List<CoreTrendRecord> trendRecords = expandCptResponses(result);
        // The last expanded record is passed as the newest sample; if every group held zero
        // samples the list is empty and no newest sample is passed.
        return new TrendSampleSequenceContainer(trendRecords, Collections.emptyList(), trendRecords.isEmpty() ? null : trendRecords.get(trendRecords.size() - 1));
    }

    /**
     * Expands the groups in order, numbering samples from each group's sequenceNumber; response
     * versions above 3 abort the whole expansion.
     */
    public List<CoreTrendRecord> expandCptResponses(List<CptResponse> cptResponseData) throws BACnetException {
        List<CoreTrendRecord> trendRecords = new ArrayList<>();

        for (CptResponse cptResponse : cptResponseData) {
            // Group times are shifted by tzoffsetDiff so that the records land in the local zone.
            long currentTime = cptResponse.accTime - tzoffsetDiff;
            if (trace.detail)
                trace.info("Trend time: " + new Date(currentTime) + " SeqNo: " + cptResponse.sequenceNumber + " samples: " + cptResponse.samples);
            int startSequence = cptResponse.sequenceNumber;
            // This code handles multiple response versions from the controller.
            if (cptResponse.responseVersion > 3) // Unknown trend version response, reject it.
                throw new BACnetClientException(BACnetClientException.ClientReason.CLIENT_OTHER, "Unhandled trend response version " + cptResponse.responseVersion);
            for (int i = 0; i < cptResponse.samples; i++) {
                CoreTrendRecord record = expandOneCpRecord(cptResponse.responseVersion, cptResponse.getTrendData(), i, startSequence, currentTime);
                // Each sample's time becomes the base for the next delta, so timestamps are
                // cumulative within a group.
                currentTime = record.getTimestamp().getTime();
                trendRecords.add(record);
            }
        }
        return trendRecords;
    }

    private CoreTrendRecord expandOneCpRecord(int responseVersion, byte[] trendData, int index, int startSequenceNumber, long currentTime) {
        RawDataByteMap data = new RawDataByteMap(responseVersion, trendData, index);
        CoreTrendRecord record = new CoreTrendRecord();
        // Sequence numbers are consecutive within a group, so sample 0 of a group starting at 100
        // gets 100 and sample 4 gets 104.
        record.setSequenceNumber(startSequenceNumber + index);

        if (index != 0)
            currentTime += data.getTimeDiff(); // determine timestamp delta from previous sample or if first trend record, leave at the group time value (accTime)
        record.setTimestamp(new Date(currentTime));
        record.setValueType(data.getTypeAsSampleType().getOrdinalId());
        switch (data.getTypeAsSampleType()) {
            case LogStatus:
                int logStatus = data.valueAsLogStatus();
                record.setValueAsLogStatus(logStatus);
                break;
            case Boolean:
                record.setValueAsBoolean(data.valueAsBoolean());
                break;
            case Real:
                record.setValueAsReal(data.valueAsReal());
                break;
            case Double:
                record.setValueAsDouble(data.valueAsDouble());
                break;
            case Failure:
                record.setValueAsFailure(data.valueAsFailure());
                break;
            case TimeChange:
                float timechange = data.valueAsTimeSync();
                record.setValueAsTimeChange(timechange);
                break;
            default:
                if (trace.on)
                    trace.error("Trend sample type unknown - record invalid: " + data.getTypeAsSampleType());
                record.setRawValue("unk");
                break;
        }
        return record;
    }


    /**
     * Keeps reading while the controller sets "more", asking next for the sequence right after the
     * last group (seq 100 with 20 samples gives 120).
     */
    public List<CptResponse> bulkRead(BACnetClientHelper helper) throws CommException {
        int sequenceNumber = startSequenceNumber;
        int nextSequenceNumber = sequenceNumber;
        boolean complete = false;
        int samples = 0;
        List<CptResponse> responseDataList = new ArrayList<>();

        while (!complete) {
            CptResponse responseData = readOneTrendGroup(helper, nextSequenceNumber);
            sequenceNumber = responseData.sequenceNumber;
            samples = responseData.samples;
            complete = !responseData.more;
            responseDataList.add(responseData);
            nextSequenceNumber = sequenceNumber + samples;
        }
        return responseDataList;
    }

    public CptResponse readOneTrendGroup(BACnetClientHelper helper, int nextSequenceNumber) throws CommException {
        ASNBuffer response;
        ASNBuffer buffer = createCPT36Request(requestVersion, objectIdentifier, nextSequenceNumber);
        // bxmlRequest has the term "request" in the name but it is a confirmed service request that returns a response
        // which is stored in the ASNBuffer and returned here for the response.
        try {
            response = (ASNBuffer) helper.bxmlRequest(BACnet.stringToInt(deviceIdentifier), buffer, true);
        } catch (BACnetErrorException e) {
            // A services/valueOutOfRange error to a version 2 or 3 request is taken as a
            // controller without that version, and the same sequence is retried once with version
            // 1; any other error is re-thrown.
            if (requestVersion != 1 && BACnetErrorException.getErrorClassEnum(e.getReason()).getValue() == ErrorClasses.services.getId() && e.getErrorCode() == ErrorCodes.valueOutOfRange.getId()) {
                // Re-package the request down to the original V1 API version.
                ASNBuffer fallbackBuffer = createCPT36Request(1, objectIdentifier, nextSequenceNumber);
                response = (ASNBuffer) helper.bxmlRequest(BACnet.stringToInt(deviceIdentifier), fallbackBuffer, true);
            } else
                throw e; // unexpected error type, so re-throw the same exception

        }
        CptResponse responseData = parseCPT36Response(response);
        if (trace.general) trace.info(responseData.toString());
        if (trace.verbose)
            trace.info(BACnetDebug.tsByteArray(responseData.trendData, -1));
        return responseData;
    }

    @SuppressWarnings({"ClassExplicitlyAnnotation", "unused"})
    public static class CptResponse {
        int responseVersion;
        int objectId;
        String objectName;
        int sequenceNumber;
        int samples;
        long accTime;
        boolean more;
        byte trendData[];

        CptResponse() {
        }

        @Override
        public String toString() {
            return "ObjectId: " + BACnet.intToString(objectId) + " ObjectName: " + objectName + " sequenceNumber: " + sequenceNumber + " samples: " + samples + " AccTime: " + accTime + " More: " + more + " Data Length: " + trendData.length;
        }

        public byte[] getTrendData() {
            return trendData;
        }

        // Field order must match the controller's encoding exactly: version, object id, name,
        // sequence, sample count, group time, more flag, then the packed samples.
        public static CptResponse decode(ASNBuffer response) throws CommException {
            CptResponse responseData = new CptResponse();
            responseData.responseVersion = response.decodeUnsigned(-1);

            if (responseData.responseVersion <= 3) {
                responseData.objectId = response.decodeObjectId(-1);
                responseData.objectName = response.decodeCharacterString(-1);
                responseData.sequenceNumber = response.decodeUnsigned(-1);
                responseData.samples = response.decodeUnsigned(-1);
                responseData.accTime = response.decodeUnsignedAsLong(-1);
                responseData.more = response.decodeBoolean(-1);
                responseData.trendData = response.decodeOctetString(-1);
                if (trace.verbose) trace.info("CPT36 response: " + responseData);
                return responseData;
            }
            // Unknown response version decoding the response
            throw new CommException(1, "Invalid response version, cannot decode.");
        }
    }

    private static class RawDataByteMap {
        private final byte[] data;
        private final int responseVersion;
        private final int dataOffset;

        @SuppressWarnings("NotNullFieldNotInitialized")
        public RawDataByteMap(int responseVersion, byte[] alldata, int index) {
            this.responseVersion = responseVersion;
            // The value offset follows the wider 5-byte time delta used by version 2 and 3 samples.
            dataOffset = responseVersion == 1 ? 5 : 6; // v1 occupies byte 5 and on, v2 and v3 occupy byte 6 and on.
            // Version 1 uses 13-byte samples, while versions 2 and 3 use 14 bytes.
            int length = responseVersion == 1 ? V1_RESPONSE_SAMPLE_LENGTH : V2_RESPONSE_SAMPLE_LENGTH;
            data = new byte[length];
            // Sample i starts at i times the sample length, so sample 2 of a version 3 group
            // starts at byte 28.
            System.arraycopy(alldata, index * length, data, 0, data.length);
        }

        public byte getType() {
            return data[0];
        }

        public CoreTrendRecord.SampleType getTypeAsSampleType() {
            final byte type = getType();
            switch (type) {
                case 1:
                    return CoreTrendRecord.SampleType.Boolean;
                case 2:
                    return CoreTrendRecord.SampleType.Real;
                case 3:
                    return CoreTrendRecord.SampleType.Double;
                case 10:
                    return CoreTrendRecord.SampleType.TimeChange;
                case 11:
                    return CoreTrendRecord.SampleType.Failure;
                // Types 12 to 17 and any unrecognised type all decode as log status, so the
                // default branch in expandOneCpRecord is not reached from here.
                default: // it's a log status or unknown type
                    return CoreTrendRecord.SampleType.LogStatus;
            }
        }

        public long getTimeDiff() {
            if (responseVersion == 1)
                return ByteBuffer.wrap(data, 1, 4).getInt();
            ByteBuffer buf = ByteBuffer.wrap(data, 1, 5); // V2 increased the 32bit int to 40bit int as a long value.
            // The trick here is to do sign extension for negative numbers.
            long msb = buf.get(1); // read first byte
            int lsb = buf.getInt(2); // read last four bytes
            // The sign-extended high byte fills bits 32 to 39 and the masked low int is kept
            // unsigned, so 0xFF followed by 0xFFFFFFFF gives -1.
            return msb << 32 | lsb & 0xFFFFFFFFL;
        }

        public byte[] getRawValue() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 8);
            // array() returns the whole sample buffer rather than only the 8 value bytes.
            return buf.array();
        }

        public boolean valueAsBoolean() {
            return data[dataOffset] != 0;
        }

        public float valueAsReal() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 4);
            return buf.getFloat();
        }

        public double valueAsDouble() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 8);
            return buf.getDouble();
        }

        public float valueAsTimeSync() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 8);
            return buf.getLong(buf.position());
        }

        public int valueAsInt() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 4);
            return buf.getInt();
        }

        public int valueAsFailure() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 8);
            int errorClass = buf.getInt();
            int errorCode = buf.getInt();
            // Packs the error class into the high 16 bits and the error code into the low bits, so
            // class 2 with code 5 gives 131077.
            return ((errorClass << 16) + errorCode);
        }

        public byte valueAsByte() {
            ByteBuffer buf = ByteBuffer.wrap(data, dataOffset, 1);
            return buf.get();
        }

        public int valueAsLogStatus() {
            // Type 12 carries its status as a value byte; the other types map the type itself to a
            // status constant.
            if (getType() == 12)
                return valueAsByte();
            else
                return getSpecialStatusValue();
        }

        private static final int LOG_ENABLED = 0;
        private static final int LOG_DISABLE = 1;
        private static final int LOG_PURGED = 2;
        private static final int LOG_INTERRUPTED = 4;

        public int getSpecialStatusValue() {
            final byte type = getType();
            switch (type) {
                case 13: // Log Enabled
                case 15: // Log Resumed
                    return LOG_ENABLED;
                case 14:
                    return LOG_DISABLE;  // Log Disabled
                case 16:
                    return LOG_INTERRUPTED; // Log Suspended or Interrupted
                case 17:
                    return LOG_PURGED;     // Log Purged Time Change or Power Failure
                default:
                    return LOG_INTERRUPTED;
            }
        }
    }


    private CptResponse parseCPT36Response(ASNBuffer response) throws CommException {
        // If we get this far, then it is expected to be the CPT36 trend response.

        response.decodeUnsigned(0); // invoke id
        // The reply must carry service 36 in context tag 1 or it is rejected.
        int serviceNumber = response.decodeUnsigned(1);
        if (serviceNumber != 36) {
            throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, "Invalid service number returned in the response.");
        }
        response.decodeOpen(2);
        CptResponse responseData = CptResponse.decode(response);
        response.decodeClose(2);

        return responseData;
    }

    private ASNBuffer createCPT36Request(int requestVersion, String trendid, int sequenceNumber) throws CommException {
        // CPT36 COMPLEX ACK returns the next trend group if present.
        // Note: the request->version selects the byte width of the time values returned
        // in the group response. The higher numbered version makes the second response byte the MSB of a 5byte (40 bit) signed integer.
        if (sequenceNumber == -1)
            sequenceNumber = 0;
        ASNBuffer buffer = new ASNBuffer(50);
        // The leading byte and the 0x18 in context tag 0 are written the same for every request.
        buffer.writeByte((byte) 18); //Service Request
        buffer.encodeUnsigned(0, 0x18);

        //CPT 36 - 0x24=36
        buffer.encodeUnsigned(1, 0x24); // 0x24 is service #

        //create the trend request
        buffer.encodeOpen(2);

        buffer.encodeObjectId(-1, BACnet.stringToInt(trendid));
        // The version sent here decides the time delta width in the reply: 4 bytes for version 1,
        // 5 bytes otherwise.
        buffer.encodeUnsigned(-1, requestVersion);
        buffer.encodeUnsigned(-1, sequenceNumber);

        buffer.encodeClose(2);

        return buffer;
    }
}
