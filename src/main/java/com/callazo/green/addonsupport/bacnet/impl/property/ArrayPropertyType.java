/*
 * Encodes and decodes an array as a run of elements that all use one base property type. One
 * ArrayPropertyType is cached for each base type.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class ArrayPropertyType<P extends BACnetAny> extends ComplexPropertyType<BACnetArray<P>>{
    /**
     * The map is keyed by object identity, so two distinct base type objects get separate array
     * types even if they compare equal.
     */
    private static final IdentityHashMap<PropertyType,ArrayPropertyType> INSTANCE_MAP = new IdentityHashMap<PropertyType, ArrayPropertyType>();
    private PropertyType<P> baseType;

    /**
     * Returns the cached array type for this base type, creating and storing it on the first
     * request. Synchronizing on the map makes concurrent first calls share a single instance.
     */
    public static <P extends BACnetAny> ArrayPropertyType<P> instanceOf(PropertyType<P> type){
        synchronized (INSTANCE_MAP) {
            ArrayPropertyType result = INSTANCE_MAP.get(type);
            if (result == null) {
                result = new ArrayPropertyType(type);
                INSTANCE_MAP.put(type, result);
            }
            return result;
        }
    }
    private ArrayPropertyType(PropertyType<P> baseType) {
        this.baseType = baseType;
    }

    @Override
    public BACnetArray<P> decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        List<P> array = new ArrayList<P>();
        // Elements are read until the decoder reports a close. An array that closes at once yields
        // an empty list.
        while (!decoder.isClose()){
            array.add(decoder.decode(baseType));
        }
        return new BACnetArray<P>(array);
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetArray<P> value) throws CommException, EncodeDecodeException {
        // Each element is written with the base type in iteration order. No length is written
        // here, because decodeComplex finds the end through isClose.
        for (P val : value) {
            encoder.encode(baseType, val);
        }
    }


    public PropertyType<P> getBaseType(){
        return baseType;
    }
}
