/*
 * Converts trend records to and from SOAP XML. serialize writes a record as one element with five
 * child elements, one per record field. The constructor fills the inherited maps that tie each of
 * those element names to its XSD type and setter name. When reading, onStartElement puts a new
 * empty record into the inherited value field before the base class handles the element.
 */
package com.callazo.green.core.soap;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.XMLType;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.SerializationContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CoreTrendSerializer extends CoreSerializer {

    public static final String SEQUENCENUMBER = "sequenceNumber";
    public static final String TIMESTAMP = "timestamp";
    public static final String VALUETYPE = "valueType";
    public static final String DATAVALUE = "rawValue";
    public static final String STATUSFLAGS = "statusFlags";

    /**
     * The keys are the same element names that serialize writes, so each member written out has a
     * type and setter entry under that name.
     */
    public CoreTrendSerializer() {
        typesByMemberName.put(SEQUENCENUMBER, Constants.XSD_INT);
        typesByMemberName.put(TIMESTAMP, Constants.XSD_DATETIME);
        typesByMemberName.put(VALUETYPE, Constants.XSD_INT);
        typesByMemberName.put(DATAVALUE, Constants.XSD_STRING);
        typesByMemberName.put(STATUSFLAGS, Constants.XSD_INT);

        setMethodNameByMemberName.put(SEQUENCENUMBER, "setSequenceNumber");
        setMethodNameByMemberName.put(TIMESTAMP, "setTimestamp");
        setMethodNameByMemberName.put(VALUETYPE, "setValueType");
        setMethodNameByMemberName.put(DATAVALUE, "setRawValue");
        setMethodNameByMemberName.put(STATUSFLAGS, "setStatusFlags");
    }

    public void serialize(QName name, Attributes attributes, Object value , SerializationContext context) throws IOException {
        // Anything other than a CoreTrendRecord is refused with an IOException naming its actual
        // class.
        if (!(value instanceof CoreTrendRecord))
            throw new IOException("Can't serialize a " + value.getClass().getName() + " with a CoreTrendRecordSerializer.");

        CoreTrendRecord trendRecord = (CoreTrendRecord) value;

        context.startElement(name, attributes);

        // Only the timestamp is written with an explicit xsd:dateTime type; the other four
        // children follow in the order sequenceNumber, valueType, rawValue, statusFlags.
        context.serialize(new QName("", TIMESTAMP), null, trendRecord.getTimestamp(), XMLType.XSD_DATETIME, false, Boolean.TRUE);
        context.serialize(new QName("", SEQUENCENUMBER), null, new Long(trendRecord.getSequenceNumber()));
        context.serialize(new QName("", VALUETYPE), null, new Integer(trendRecord.getValueType()));
        context.serialize(new QName("", DATAVALUE), null, trendRecord.getRawValue());
        context.serialize(new QName("", STATUSFLAGS), null, new Integer(trendRecord.getStatusFlags()));

        context.endElement();
    }

    @Override
    public void onStartElement(String   namespace,
                               String   localName,
                               String   qName,
                               Attributes attributes,
                               DeserializationContext context)
            throws SAXException
    {
        // A fresh record for each start element keeps field values from a previous element out of
        // the next one.
        value = new CoreTrendRecord();
        super.onStartElement(namespace, localName, qName, attributes,  context);
    }
}
