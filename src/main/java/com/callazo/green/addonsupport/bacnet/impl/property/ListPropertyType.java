package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Helper class to process lists of data
 *
 * @param <P> The type of object in the list.
 */
public final class ListPropertyType<P extends BACnetAny> extends ComplexPropertyType<BACnetList<P>>
{
    /**
     * One list type per base type, matched by identity, so two distinct but equal base types get
     * separate entries.
     */
    private static final IdentityHashMap<PropertyType, ListPropertyType> INSTANCE_MAP = new IdentityHashMap<>();

    /**
     * The base PropertyType which this will be used for.
     */
    private PropertyType<P> baseType;

    /**
     * Returns the shared ListPropertyType for the given base type, creating it on first use.
     *
     * @param baseType The base PropertyType which this will be used for.
     * @param <P> The type of object in the list.
     * @return The ListPropertyType for the given base type.
     */
    public static <P extends BACnetAny>ListPropertyType<P> instanceOf(PropertyType<P> baseType)
    {
        // The lookup and insert happen under one lock, so each base type gets only one instance.
        synchronized(INSTANCE_MAP) // the shared cache may be accessed from several threads
        {
            ListPropertyType<P> instance = INSTANCE_MAP.get(baseType);
            if (instance == null)
                INSTANCE_MAP.put(baseType, instance = new ListPropertyType<>(baseType));
            return instance;
        }
    }

    /** Creates a new ListPropertyType object. */
    private ListPropertyType(PropertyType<P> baseType)
    {
        this.baseType = baseType;
    }

    @Override
    public BACnetList<P> decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException
    {
        List<P> list = new ArrayList<>();

        // Elements are read until the closing tag, so an empty list decodes to an empty
        // BACnetList.
        while (!decoder.isClose())
        {
            list.add(decoder.decode(baseType));
        }

        return new BACnetList<>(list);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetList<P> value) throws CommException, EncodeDecodeException
    {
        // Elements are written in iteration order with no count; the enclosing close tag marks the
        // end.
        for (P val : value)
        {
            encoder.encode(baseType, val);
        }
    }


    /**
     * Getter of base property type value.
     *
     * @return This List's base property type.
     */
    public PropertyType<P> getBaseType()
    {
        return baseType;
    }
}
