/*
 * Decodes and encodes one BACnet property-value entry. The entry is a context-tagged sequence: a
 * property identifier in tag 0, an optional array index in tag 1, the value wrapped in opening and
 * closing tag 2, and an optional priority in tag 3. The injected PropertyDefinitionList maps the
 * identifier to the type that decodes the wrapped value. encodeComplex writes the same tags in the
 * same order, so the two methods must change together.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.property.ComplexPropertyType;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.impl.property.EncodingContext;
import com.callazo.green.addonsupport.bacnet.impl.property.PropertyIdentifierPropertyType;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.addonsupport.bacnet.property.PropertyType;
import com.callazo.green.commbase.api.CommException;

public class PropertyValuePropertyType extends ComplexPropertyType<BACnetPropertyValue> {
    /**
     * Maps a numeric property identifier to its definition. An identifier with no definition is
     * decoded as a primitive any-value instead of failing.
     */
    private final PropertyDefinitionList propertyList;

    public PropertyValuePropertyType(PropertyDefinitionList propertyList) {
        this.propertyList = propertyList;
    }
    @Override
    public BACnetPropertyValue decodeComplex(DecodingContext decoder) throws CommException, EncodeDecodeException {
        int propertyIdentifier = decoder.forContext(0).enumeratedAsInt();
        // -1 marks an absent array index. encodeComplex uses the same sentinel to skip tag 1, so a
        // value decoded without an index is re-encoded without one.
        int index = -1;
        if (decoder.isContext(1)) {
            index = decoder.forContext(1).unsignedAsInt();
        }

        // Tags are read in ascending order. The value lies between this opening tag 2 and the
        // close below, and the optional tag 3 can only be tested after that close.
        decoder.forContext(2).open();
        PropertyDefinition<?> definition = propertyList.getDefinition(propertyIdentifier);
        BACnetPropertyValue pv = new BACnetPropertyValue<>(definition,index);
        if (definition != null) {
            pv.setRawValue(decoder.decode(definition.getType()));
        } else {
            PropertyType<BACnetAny> anyPropertyType = BACnetPropertyTypes.anyPrimitive;
            pv.setRawValue(decoder.decode(anyPropertyType));
        }
        decoder.close();
        if (decoder.isContext(3)) {
           pv.setPriority(decoder.forContext(3).unsignedAsInt());
        }
        return pv;
    }

    @Override
    public void encodeComplex(EncodingContext encoder, BACnetPropertyValue value) throws CommException, EncodeDecodeException {
        encoder.forContext(0).encode(PropertyIdentifierPropertyType.instance, new BACnetPropertyIdentifier(value.getPropertyDefinition().getIdentifier()));
        if (value.getIndex() > -1) {
            encoder.forContext(1).unsignedAsInt(value.getIndex());
        }
        encoder.forContext(2).open();
        // The value is encoded with the definition's own type, which is the counterpart of the
        // typed decode inside tag 2.
        encoder.encode(value.getPropertyDefinition().getType(), value.getRawValue());
        encoder.close();
        if (value.getPriority() > -1) {
            encoder.forContext(3).unsignedAsInt(value.getPriority());
        }
    }
}
