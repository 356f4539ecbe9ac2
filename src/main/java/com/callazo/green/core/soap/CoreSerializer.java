package com.callazo.green.core.soap;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.Target;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.utils.JavaUtils;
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
    /**
     * Both maps are keyed by the child element's local name; a member must be listed in both to be
     * read.
     */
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
        // Namespace and prefix are ignored; only the local name selects the member.
        QName type = typesByMemberName.get(localName);
        String setter = setMethodNameByMemberName.get(localName);
        // An element that is not a listed member fails the whole parse instead of being skipped.
        if (type == null || setter == null)
            throw new SAXException("Unknown member '" + localName + "' of " + getClass().getSimpleName());
        Deserializer deserializer = context.getDeserializerForType(type);
        if (deserializer == null)
            throw new SAXException("No deserializer for " + type + " (member '" + localName + "')");
        // The bean is taken when the child starts, so value must be set before the first child;
        // the setter is called on that instance.
        final Object bean = value;
        // the setter of that name whose parameter takes the value read (e.g. an xsd:dateTime, read
        // as a Calendar, goes to setTimestamp(Date) or setTimestamp(Calendar))
        deserializer.registerValueTarget(new Target()
        {
            public void set(Object member) throws SAXException
            {
                // The first public one-parameter method of that name that the value converts to is
                // used; getMethods has no fixed order among overloads.
                for (Method method : bean.getClass().getMethods())
                {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (method.getName().equals(setter) && parameters.length == 1 && JavaUtils.isConvertable(member, parameters[0]))
                    {
                        try
                        {
                            method.invoke(bean, JavaUtils.convert(member, parameters[0]));
                            return;
                        }
                        catch (ReflectiveOperationException e)
                        {
                            throw new SAXException("Cannot set '" + localName + "' of " + bean.getClass().getName(), e);
                        }
                    }
                }
                // No overload of the setter accepts the value, so the parse fails.
                throw new SAXException("No method " + setter + " on " + bean.getClass().getName() + " takes " + member);
            }
        });
        // An Axis deserializer is itself a SOAP handler, so it takes over the content of the child
        // element.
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
        // The only mechanism the factory announces.
        return Constants.AXIS_SAX;
    }
}
