package com.callazo.green.core.soap;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.MethodTarget;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base of the Axis (de)serializers of the SOAP services for a bean written as one child element per
 * member. A subclass sets up {@link #value} (the bean being read) when its element starts, writes
 * the element itself, and lists per member the XML type ({@link #typesByMemberName}) and the
 * setter that takes the member's value ({@link #setMethodNameByMemberName}).
 */
public abstract class CoreSerializer extends DeserializerImpl implements Serializer
{
    protected final Map<String, QName> typesByMemberName = new HashMap<String, QName>();
    protected final Map<String, String> setMethodNameByMemberName = new HashMap<String, String>();

    /**
     * A child element is one member: it is read with the deserializer of the member's type, and
     * the value is passed to the member's setter on {@link #value}.
     */
    @Override
    public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
                                    DeserializationContext context) throws SAXException
    {
        QName type = typesByMemberName.get(localName);
        String setter = setMethodNameByMemberName.get(localName);
        if (type == null || setter == null)
            throw new SAXException("Unknown member '" + localName + "' of " + getClass().getSimpleName());
        Deserializer deserializer = context.getDeserializerForType(type);
        if (deserializer == null)
            throw new SAXException("No deserializer for " + type + " (member '" + localName + "')");
        try
        {
            deserializer.registerValueTarget(new MethodTarget(value, setter));
        }
        catch (NoSuchMethodException e)
        {
            throw new SAXException("No method " + setter + " on " + (value == null ? "null" : value.getClass().getName()), e);
        }
        return (SOAPHandler) deserializer;
    }

    /** No schema is published for these types. */
    public Element writeSchema(Class javaType, Types types) throws Exception
    {
        return null;
    }

    @Override
    public String getMechanismType()
    {
        return Constants.AXIS_SAX;
    }
}
