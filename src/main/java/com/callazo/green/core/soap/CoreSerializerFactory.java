/*
 * Gives Axis a new instance of the configured CoreSerializer subclass for each serializer or
 * deserializer request, so per-element state such as the bean being read is never shared between
 * uses.
 */
package com.callazo.green.core.soap;

import java.util.Collections;
import java.util.Iterator;

import org.apache.axis.Constants;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;

/**
 * Axis factory of a {@link CoreSerializer}: each call makes a new instance of the serializer
 * class, which serializes and deserializes its bean.
 */
public class CoreSerializerFactory implements SerializerFactory, DeserializerFactory
{
    private final Class<? extends CoreSerializer> serializerClass;

    public CoreSerializerFactory(Class<? extends CoreSerializer> serializerClass)
    {
        this.serializerClass = serializerClass;
    }

    private CoreSerializer create()
    {
        try
        {
            // The subclass needs a no-argument constructor; otherwise every request fails here.
            return serializerClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            // Rethrown unchecked, because the Axis factory methods declare no checked exceptions.
            throw new IllegalStateException("Cannot create " + serializerClass.getName(), e);
        }
    }

    public javax.xml.rpc.encoding.Serializer getSerializerAs(String mechanismType)
    {
        // The mechanism type is not checked; only the SAX mechanism is ever advertised.
        return create();
    }

    public javax.xml.rpc.encoding.Deserializer getDeserializerAs(String mechanismType)
    {
        return create();
    }

    public Iterator getSupportedMechanismTypes()
    {
        return Collections.singletonList(Constants.AXIS_SAX).iterator();
    }
}
