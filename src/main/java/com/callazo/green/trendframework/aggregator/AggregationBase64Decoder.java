/*
 * Parses the text descriptor written by AggregationBase64Encoder back into an AggregationBean.
 * Each recognized key line sets a field and one of eleven section bits. Lines between the BEGIN
 * and END markers are joined and Base64-decoded into the samples buffer, and a missing section
 * makes decode throw. The sample count is kept on the decoder rather than the bean, so
 * getSampleCount is only meaningful after decode.
 */
package com.callazo.green.trendframework.aggregator;

import com.callazo.green.common.CJException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Base64;
import java.util.BitSet;

public class AggregationBase64Decoder {

    /**
     * Stays -1 until a SampleCount line is read and is not reset between decode calls on the same
     * instance.
     */
    private int sampleCount = -1;

    public AggregationBase64Decoder() {
    }

    public AggregationBean decode(StringBuilder base64TrendByteBuffer) throws IOException, CJException {
        StringReader stringInputReader = new StringReader(base64TrendByteBuffer.toString());
        return decode(stringInputReader);
    }


    public AggregationBean decode(Reader inputReader) throws IOException, CJException {

        AggregationBean aggregationBean = new AggregationBean();
        BitSet descSections = new BitSet(11);

        try (BufferedReader descReader = new BufferedReader(inputReader)) {

            int lineCount = 0;
            String nextLine;
            boolean inByteBuffer = false;
            StringBuilder base64Buffer = new StringBuilder("");

            while ((nextLine = descReader.readLine()) != null) {
                // Only the first line is checked for the banner; without it reading stops, and the
                // unset section bits make the method throw below.
                if (lineCount++ == 0) {
                    if (!nextLine.startsWith("######## Importable Base64 Encoded Aggregation Dump ########")) {
                        System.out.println("Input must be a valid base64 buffer descriptor as created by the -B option.");
                        break;
                    }
                }
                if (nextLine.startsWith("Tid=")) {
                    // For "Tid=          42" the split yields "          42", which is trimmed to
                    // 42; a non-numeric value makes parseInt throw NumberFormatException.
                    String[] attrVal = nextLine.split("=");
                    aggregationBean.setTid(Integer.parseInt(attrVal[1].trim()));
                    descSections.set(0);
                }
                if (nextLine.startsWith("StartSequence=")) {
                    String[] attrVal = nextLine.split("=");
                    aggregationBean.setAggregationOrdinal(Integer.parseInt(attrVal[1].trim()));
                    descSections.set(1);
                }
                if (nextLine.startsWith("LastSequence=")) {
                    String[] attrVal = nextLine.split("=");
                    aggregationBean.setLastSequenceNumber(Integer.parseInt(attrVal[1].trim()));
                    descSections.set(2);

                }
                if (nextLine.startsWith("SampleCount=")) {
                    String[] attrVal = nextLine.split("=");
                    sampleCount = Integer.parseInt(attrVal[1].trim());
                    descSections.set(3);
                }
                if (nextLine.startsWith("StartTime=")) {
                    String[] attrVal = nextLine.split("=");
                    // Only the epoch millis before the first space are parsed, so "1234 (...)"
                    // gives 1234 and the readable time in parentheses is ignored.
                    aggregationBean.setStartTimeGmt(Long.parseLong(attrVal[1].trim().split(" ")[0].trim()));
                    descSections.set(4);
                }
                if (nextLine.startsWith("EndTime=")) {
                    String[] attrVal = nextLine.split("=");
                    aggregationBean.setEndTimeGmt(Long.parseLong(attrVal[1].trim().split(" ")[0].trim()));
                    descSections.set(5);
                }
                // This key and the next two, with either spelling accepted for the codec id, only
                // need to be present; their values are not read back.
                if (nextLine.startsWith("BufferSize=")) {
                    descSections.set(6);
                }
                if (nextLine.startsWith("BPerSample=")) {
                    descSections.set(7);
                }
                if (nextLine.startsWith("CodecId=") || nextLine.startsWith("CodeId=")) {
                    descSections.set(8);
                }
                if (nextLine.startsWith("----- BEGIN BYTEBUFFER -----")) {
                    inByteBuffer = true;
                    descSections.set(9);
                    // Skipping the rest of the loop here, and clearing the flag on END before the
                    // check below, keeps both marker lines out of the Base64 text.
                    continue;
                } else if (nextLine.startsWith("----- END BYTEBUFFER -----")) {
                    descSections.set(10);
                    inByteBuffer = false;
                }
                if (inByteBuffer) {
                    // Trimming and readLine remove the MIME line breaks, leaving plain Base64 for
                    // the basic decoder.
                    base64Buffer.append(nextLine.trim());
                }
            }

            byte[] byteBuffer = Base64.getDecoder().decode(base64Buffer.toString());
            aggregationBean.setSamplesAggregation(byteBuffer);
        }
        // Duplicate keys overwrite earlier values but set the same bit, so only a missing section
        // fails this check.
        if (descSections.cardinality() != 11) {
            throw new CJException("The buffer descriptor contains unrecognized sections.");
        }
        return aggregationBean;
    }

    public int getSampleCount() {
        return sampleCount;
    }
}
