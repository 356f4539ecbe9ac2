/*
 * Converts trend sample values between the CoreTrendRecord form and the protobuf DataSeriesSample
 * form, with SampleType choosing the field in each case. mapValueFromString parses a record's raw
 * string into the typed field of a sample builder. setValueByType goes the other way: it writes a
 * sample's typed field into a record and returns it. isSampleEqual compares two samples on the
 * field their type selects. Each method looks at the source mismatch info before its type switch,
 * because a raw string that could not be parsed is kept there verbatim and is then what gets
 * written back or compared.
 */
package com.callazo.green.trendframework;

import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.DataSeriesSample;
import com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.DataSeriesSampleOrBuilder;
import com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.SampleType;
import com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.SampleValue;
import com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.TypeValueMismatchInfo;

public class ProtocolBufferAggregationCodecTypeMapper
{
    /**
     * Returns false when thatSample is null; thisSample must not be null. When both samples carry
     * mismatch info, only the kept raw strings are compared and the typed fields are ignored. When
     * only one side has it, the typed comparison runs as usual. The typed field must be present in
     * both samples, so two samples that both lack it are not equal.
     */
    public boolean isSampleEqual(SampleType sampleType, DataSeriesSampleOrBuilder thisSample, DataSeriesSampleOrBuilder thatSample)
    {
        if (thatSample == null)
        {
            return false;
        }
        SampleValue thisSampleValue = thisSample.getSampleValue();
        SampleValue thatSampleValue = thatSample.getSampleValue();
        if (thisSample.hasSourceMismatchInfo() && thatSample.hasSourceMismatchInfo())
        {
            return thisSample.getSourceMismatchInfo().getMismatchedValue().equals(thatSample.getSourceMismatchInfo().getMismatchedValue());
        }
        switch (sampleType)
        {
            case REAL:
                // Float and double fields are compared with ==, so two NaN values never match
                // while 0.0 and -0.0 do.
                return thisSampleValue.hasRealValue() && thatSampleValue.hasRealValue() && thisSampleValue.getRealValue() == thatSampleValue.getRealValue();
            case TIMECHANGE:
                return thisSampleValue.hasTimechangeValue() && thatSampleValue.hasTimechangeValue() && thisSampleValue.getTimechangeValue() == thatSampleValue.getTimechangeValue();
            case FAILURE:
                return thisSampleValue.hasFailure() && thatSampleValue.hasFailure() && thisSampleValue.getFailure() == thatSampleValue.getFailure();
            case ALC_STATUS:
                return thisSampleValue.hasAlcStatus() && thatSampleValue.hasAlcStatus() && thisSampleValue.getAlcStatus() == thatSampleValue.getAlcStatus();
            case ENUMERATED:
                return thisSampleValue.hasEnumValue() && thatSampleValue.hasEnumValue() && thisSampleValue.getEnumValue() == thatSampleValue.getEnumValue();
            case BOOLEAN:
                return thisSampleValue.hasBoolValue() && thatSampleValue.hasBoolValue() && thisSampleValue.getBoolValue() == thatSampleValue.getBoolValue();
            case LOGSTATUS:
                return thisSampleValue.hasLogStatus() && thatSampleValue.hasLogStatus() && thisSampleValue.getLogStatus() == thatSampleValue.getLogStatus();
            case UNSIGNED:
                return thisSampleValue.hasUnsignedValue() && thatSampleValue.hasUnsignedValue() && thisSampleValue.getUnsignedValue() == thatSampleValue.getUnsignedValue();
            case INTEGER:
                return thisSampleValue.hasIntegerValue() && thatSampleValue.hasIntegerValue() && thisSampleValue.getIntegerValue() == thatSampleValue.getIntegerValue();
            case BITSTRING:
                // String-valued fields are compared by content through equals.
                return thisSampleValue.hasBitstringValue() && thatSampleValue.hasBitstringValue() && thisSampleValue.getBitstringValue().equals(thatSampleValue.getBitstringValue());
            case OCTETSTRING:
                return thisSampleValue.hasOctetstringValue() && thatSampleValue.hasOctetstringValue() && thisSampleValue.getOctetstringValue().equals(thatSampleValue.getOctetstringValue());
            case STRING:
                return thisSampleValue.hasStringValue() && thatSampleValue.hasStringValue() && thisSampleValue.getStringValue().equals(thatSampleValue.getStringValue());
            case DOUBLE:
                return thisSampleValue.hasDoubleValue() && thatSampleValue.hasDoubleValue() && thisSampleValue.getDoubleValue() == thatSampleValue.getDoubleValue();
            case DATE:
                return thisSampleValue.hasDateValue() && thatSampleValue.hasDateValue() && thisSampleValue.getDateValue() == thatSampleValue.getDateValue();
            case TIME:
                return thisSampleValue.hasTimeValue() && thatSampleValue.hasTimeValue() && thisSampleValue.getTimeValue() == thatSampleValue.getTimeValue();
            case OBJID:
                return thisSampleValue.hasObjidValue() && thatSampleValue.hasObjidValue() && thisSampleValue.getObjidValue().equals(thatSampleValue.getObjidValue());
            // LIST, EVENT, ANY and COMPLEX are compared through the string value field, or the
            // complex value field when both samples carry it.
            case LIST:
            case EVENT:
            case ANY:
            case COMPLEX:
                return (thisSampleValue.hasStringValue() && thatSampleValue.hasStringValue() && thisSampleValue.getStringValue().equals(thatSampleValue.getStringValue()))
                    || (thisSampleValue.hasComplexValue() && thatSampleValue.hasComplexValue() && thisSampleValue.getComplexValue().equals(thatSampleValue.getComplexValue()));
            case NULL:
                return thisSampleValue.hasNullValue() && thatSampleValue.hasNullValue() && thisSampleValue.getNullValue().equals(thatSampleValue.getNullValue());
            // Any type with no case here, such as UNKNOWN, never compares equal.
            default:
                return false;
        }
    }

    /**
     * Stores the sample's value in trendRecord through the setter for protoSampleType and returns
     * the same value. When the mismatch info holds a kept raw string, that string is recorded as
     * an upgrade sync error and returned instead, and the typed field is not read. Typed getters
     * are called without has checks, so an absent field yields the protobuf default.
     */
    public Object setValueByType(CoreTrendRecord trendRecord, SampleType protoSampleType, DataSeriesSample sample)
    {
        SampleValue value = sample.getSampleValue();
        if (sample.hasSourceMismatchInfo() && sample.getSourceMismatchInfo().hasMismatchedValue())
        {
            TypeValueMismatchInfo misMatchInfo = sample.getSourceMismatchInfo();
            // Uses the type number stored by mapValueFromString's default branch when there is
            // one. Otherwise it falls back to protoSampleType's own number, for example a REAL
            // sample whose text failed to parse records REAL's number.
            int sampleType = misMatchInfo.hasMismatchedType() ? misMatchInfo.getMismatchedType() : protoSampleType.getNumber();
            trendRecord.setUpgradeSyncErrorValue(sampleType, sample.getSourceMismatchInfo().getMismatchedValue());
            return sample.getSourceMismatchInfo().getMismatchedValue();
        }
        switch (protoSampleType)
        {
            case REAL:
                trendRecord.setValueAsReal(value.getRealValue());
                return value.getRealValue();
            case TIMECHANGE:
                trendRecord.setValueAsTimeChange(value.getTimechangeValue());
                return value.getTimechangeValue();
            case FAILURE:
                trendRecord.setValueAsFailure(value.getFailure());
                return value.getFailure();
            case ALC_STATUS:
                trendRecord.setValueAsAlcStatus(value.getAlcStatus());
                return value.getAlcStatus();
            case ENUMERATED:
                trendRecord.setValueAsEnum(value.getEnumValue());
                return value.getEnumValue();
            case BOOLEAN:
                trendRecord.setValueAsBoolean(value.getBoolValue());
                return value.getBoolValue();
            case LOGSTATUS:
                trendRecord.setValueAsLogStatus(value.getLogStatus());
                return value.getLogStatus();
            case UNSIGNED:
                // The unsigned field is a long and only its low 32 bits survive the int cast, so
                // 4294967295 becomes -1 in both the record and the return value.
                trendRecord.setValueAsUns((int) value.getUnsignedValue());
                return (int) value.getUnsignedValue();
            case INTEGER:
                trendRecord.setValueAsInt((int) value.getIntegerValue());
                return (int) value.getIntegerValue();
            case BITSTRING:
                trendRecord.setRawValue(value.getBitstringValue());
                return value.getBitstringValue();
            case OCTETSTRING:
                trendRecord.setRawValue(value.getOctetstringValue());
                return value.getOctetstringValue();
            case STRING:
                trendRecord.setRawValue(value.getStringValue());
                return value.getStringValue();
            case DOUBLE:
                trendRecord.setValueAsDouble(value.getDoubleValue());
                // The record receives the full double, but the caller gets it narrowed to a float.
                return (float) value.getDoubleValue();
            case DATE:
                // DATE and TIME longs go through the int setter and lose their high bits in the
                // same way as UNSIGNED.
                trendRecord.setValueAsInt((int) value.getDateValue());
                return (int) value.getDateValue();
            case TIME:
                trendRecord.setValueAsInt((int) value.getTimeValue());
                return (int) value.getTimeValue();
            case OBJID:
                trendRecord.setRawValue(value.getObjidValue());
                return value.getObjidValue();
            case LIST:
            case EVENT:
            case ANY:
            case COMPLEX:
                trendRecord.setRawValue(value.getStringValue());
                return value.getStringValue();
            // NULL is the only type that clears the record's value and returns null.
            case NULL:
                trendRecord.setValueAsNull();
                return null;
        }
        // Reached for types with no case, such as UNKNOWN: the record is left untouched and an
        // empty string is returned.
        return "";
    }

    /**
     * Parses sourceSample's raw string into the typed field chosen by recordType. Any exception
     * thrown while parsing is caught. In that case the raw string is kept as the mismatched value
     * and the typed field stays unset, which is the state setValueByType and isSampleEqual check
     * first.
     */
    public void mapValueFromString(DataSeriesSample.Builder sample, CoreTrendRecord sourceSample, Integer recordType)
    {
        String dataValue = sourceSample.getRawValue();
        SampleType sampleType = mapSampleType(recordType);
        SampleValue.Builder sampleValue = sample.getSampleValueBuilder();
        try
        {
            switch (sampleType)
            {
                case REAL:
                    // "NaN" is thrown into the mismatch path rather than stored as a float NaN.
                    // Other text Float.parseFloat accepts, such as "Infinity", is still stored.
                    if("NaN".equals(dataValue)){
                        throw new NumberFormatException();
                    }
                    sampleValue.setRealValue(Float.parseFloat(dataValue));
                    break;
                case TIMECHANGE:
                    sampleValue.setTimechangeValue(Float.parseFloat(dataValue));
                    break;
                case FAILURE:
                    sampleValue.setFailure(Integer.parseInt(dataValue));
                    break;
                case ALC_STATUS:
                    sampleValue.setAlcStatus(Integer.parseInt(dataValue));
                    break;
                case ENUMERATED:
                    sampleValue.setEnumValue(Integer.parseInt(dataValue));
                    break;
                case BOOLEAN:
                    // Boolean.parseBoolean would turn any text other than "true" into false, so
                    // only true or false in any letter case is let through. For example, "yes" is
                    // kept raw instead of becoming false.
                    if(!"true".equalsIgnoreCase(dataValue) && !"false".equalsIgnoreCase(dataValue)){
                        throw new NumberFormatException();
                    }
                    sampleValue.setBoolValue(Boolean.parseBoolean(dataValue));
                    break;
                case LOGSTATUS:
                    sampleValue.setLogStatus(Integer.valueOf(dataValue));
                    break;
                case UNSIGNED:
                    // Parsed as a long, so the text "-1" is accepted here and stored as -1.
                    sampleValue.setUnsignedValue(Long.parseLong(dataValue));
                    break;
                case INTEGER:
                    sampleValue.setIntegerValue(Integer.parseInt(dataValue));
                    break;
                case BITSTRING:
                    sampleValue.setBitstringValue(dataValue);
                    break;
                case OCTETSTRING:
                    sampleValue.setOctetstringValue(dataValue);
                    break;
                case STRING:
                    sampleValue.setStringValue(dataValue);
                    break;
                case DOUBLE:
                    if("NaN".equals(dataValue)){
                        throw new NumberFormatException();
                    }
                    sampleValue.setDoubleValue(Double.parseDouble(dataValue));
                    break;
                case DATE:
                    sampleValue.setDateValue(Long.parseLong(dataValue));
                    break;
                case TIME:
                    sampleValue.setTimeValue(Long.parseLong(dataValue));
                    break;
                case OBJID:
                    sampleValue.setObjidValue(dataValue);
                    break;
                case LIST:
                case EVENT:
                case ANY:
                case COMPLEX:
                    sampleValue.setStringValue(dataValue);
                    break;
                case NULL:
                    sampleValue.setNullValue(dataValue);
                    break;
                // Types the switch does not know, including UNKNOWN from mapSampleType, keep both
                // the raw string and the record's unknown-type number for setValueByType to
                // report.
                default:
                    sample.getSourceMismatchInfoBuilder().setMismatchedValue(sourceSample.getRawValue());
                    sample.getSourceMismatchInfoBuilder().setMismatchedType(sourceSample.getUnknownValueType());
            }
        }
        catch (Exception e)
        {
            // Only the value is set here; the mismatched type stays unset, so setValueByType falls
            // back to the sample type's number.
            sample.getSourceMismatchInfoBuilder().setMismatchedValue(sourceSample.getRawValue());
        }
    }

    /**
     * recordType is unboxed for SampleType.valueOf(int), so a null Integer throws
     * NullPointerException. A number with no matching constant makes valueOf return null, and that
     * is mapped to UNKNOWN.
     */
    public SampleType mapSampleType(Integer recordType)
    {
        SampleType sampleType = SampleType.valueOf(recordType);
        return sampleType == null ?  SampleType.UNKNOWN : sampleType;
    }
}
