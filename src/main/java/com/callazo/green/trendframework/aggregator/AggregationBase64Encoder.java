/*
 * Renders an AggregationBean as a human-readable text descriptor: a banner, aligned key=value
 * lines, and the samples buffer as MIME Base64 between BEGIN and END markers. The sample count
 * comes from a codec built by the supplied factory, and the codec id comes from the buffer's
 * 9-byte header. The buffer must therefore already hold a valid header.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.common.CJException;
import com.callazo.green.trendframework.codec.AggregationBufferCodec;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class AggregationBase64Encoder {
    private AggregationBean aggBeanToEncode;
    private AggregationCodecFactory aggBufferCodecFactory;

    public AggregationBase64Encoder(@NotNull AggregationBean aggBeanToEncode, @NotNull AggregationCodecFactory aggBufferCodecFactory) {
        this.aggBeanToEncode = aggBeanToEncode;
        this.aggBufferCodecFactory = aggBufferCodecFactory;
    }

    public StringBuilder encode() throws CJException {

        StringBuilder base64AggregationDescriptor = new StringBuilder("");
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSSZ");
        // Building the codec parses the buffer, so a bad marker, an unknown codec id or an
        // undecodable body throws here before any text is produced.
        AggregationBufferCodec dsBuffer = aggBufferCodecFactory.createAggregationCodec(aggBeanToEncode);
        base64AggregationDescriptor.append('\n');
        base64AggregationDescriptor.append("######## Importable Base64 Encoded Aggregation Dump ########\n");
        base64AggregationDescriptor.append('\n');
        base64AggregationDescriptor.append("Tid=          " + aggBeanToEncode.getTid() + "\n");
        base64AggregationDescriptor.append("StartSequence=" + aggBeanToEncode.getAggregationOrdinal() + "\n");
        base64AggregationDescriptor.append("LastSequence= " + aggBeanToEncode.getLastSequenceNumber() + "\n");
        base64AggregationDescriptor.append("SampleCount=  " + dsBuffer.getSampleCount() + "\n");
        // Each time is written as epoch millis followed by a formatted time in the default time
        // zone; the decoder reads back only the number.
        base64AggregationDescriptor.append("StartTime=    " + aggBeanToEncode.getStartTimeGmt() + " (" + sdf.format(new Date(aggBeanToEncode.getStartTimeGmt())) + ")\n");
        base64AggregationDescriptor.append("EndTime=      " + aggBeanToEncode.getEndTimeGmt() + " (" + sdf.format(new Date(aggBeanToEncode.getEndTimeGmt())) + ")\n");
        base64AggregationDescriptor.append("BufferSize=   " + aggBeanToEncode.getSamplesAggregation().length + "\n");
        AggregationHeader agHdr = new AggregationHeaderImpl(aggBeanToEncode.getSamplesAggregation());
        DecimalFormat ff = new DecimalFormat("000.000");
        // A sample count of zero is replaced by 1 to avoid dividing by zero; for example, 250
        // bytes over 40 samples is 6.25, printed as "006.250".
        base64AggregationDescriptor.append("BPerSample=   " + ff.format((float) aggBeanToEncode.getSamplesAggregation().length / (dsBuffer.getSampleCount() == 0 ? 1 : dsBuffer.getSampleCount())) + "\n");
        base64AggregationDescriptor.append("CodecId=      " + agHdr.getCodecId() + "\n");
        base64AggregationDescriptor.append('\n');
        base64AggregationDescriptor.append("----- BEGIN BYTEBUFFER -----\n");
        byte[] samplesAggregation = aggBeanToEncode.getSamplesAggregation();
        // The MIME encoder breaks the output into 76-character lines separated by CRLF, and every
        // output byte is ASCII, so casting each byte to char is lossless.
        byte[] bytes =
                Base64.getMimeEncoder().encode(samplesAggregation);
        for (byte nextByte : bytes) {
            base64AggregationDescriptor.append((char) nextByte);
        }
        base64AggregationDescriptor.append("\n----- END BYTEBUFFER -----\n");
        return base64AggregationDescriptor;

    }
}
