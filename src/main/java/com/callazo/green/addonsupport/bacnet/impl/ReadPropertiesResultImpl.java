/*
 * Collects the outcome of a read-property-multiple reply for a given spec. decodeRPMResults walks
 * the encoded reply and matches each returned property to a definition in the spec by property id
 * and array index. It decodes each value to that definition's type and stores either the value or
 * a per-property exception in one map keyed by object and property. The getters read that map and
 * rethrow a stored exception, so one failed property does not hide the others. decodeRPMResults
 * must run before the getters, which otherwise find no entries.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.MissingPropertyException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.ReadPropertiesResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.bacnet.ReadPropertyMultipleResultIterator;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ReadPropertiesResultImpl implements ReadPropertiesResult {
    private final PropertiesSpec spec;
    /**
     * Each value is either a decoded BACnetAny or a BACnetException; getResult tells them apart
     * with instanceof.
     */
    private final Map<ObjectPropertyPair, Object> results = new HashMap<>();

    public ReadPropertiesResultImpl(PropertiesSpec spec) {
        this.spec = spec;
    }

    @NotNull
    public PropertiesSpec getPropertiesSpec() {
        return spec;
    }

    public <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef)
            throws BACnetException {
        return getResult(object, propDef);
    }

    public <P extends BACnetAny> P getOptionalValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef)
            throws BACnetException {
        try {
            return getResult(object, propDef);
        } catch (MissingPropertyException e) {
            // Only MissingPropertyException is turned into null; any other stored exception still
            // propagates.
            return null;
        }
    }

    /**
     * Linear search over this object's definitions in which both the id and the index must match,
     * so one property requested at two indexes resolves to two separate definitions.
     */
    private PropertyDefinition<? extends BACnetAny> findMyProperty(int propid, BACnetObjectIdentifier object, int index) throws CommException {
        final Set<PropertyDefinition<? extends BACnetAny>> propDefs = spec.getProperties(object);
        // Lookup the property id in the list of properties.
        for (PropertyDefinition<? extends BACnetAny> propDef : propDefs) {
            if (propDef.getIdentifier().getId() == propid && index == propDef.getIndex()) {
                return propDef;
            }
        }
        // We could not find the property?  Can this even happen?
        throw new CommException("Could not find Incoming Property id in list of given properties to decode.", 255);
    }

    public void decodeRPMResults(ASNBuffer Allbuffer) throws CommException {
        final ReadPropertyMultipleResultIterator myiterator = new ReadPropertyMultipleResultIterator(Allbuffer);

        // If findMyProperty throws, results already stored for earlier entries stay, and later
        // entries are never decoded.
        while (myiterator.next()) {
            int propid = myiterator.getPropertyIdentifier();
            int objid = myiterator.getObjectIdentifier();
            int index = myiterator.getIndex();
            BACnetObjectIdentifier objIdentifier = new BACnetObjectIdentifier(objid);
            PropertyDefinition<? extends BACnetAny> property = findMyProperty(propid, objIdentifier, index);
            try {
                // Each value gets its own DecodingContext over just that property's value buffer
                // and is decoded to the type declared by the matched definition.
                final BACnetAny value = new DecodingContext(myiterator.getValueBuffer()).decode(property.getType());
                addResult(objIdentifier, property, value);
            } catch (EncodeDecodeException ce) {
                // EncodeDecodeException goes through the BACnetException overload of addResult, so
                // a decoding failure is reported when that property is read instead of stopping
                // the loop.
                addResult(objIdentifier, property, ce);
            } catch (com.callazo.green.comm.bacnet.protocol.BACnetException ex) {
                // The protocol-layer exception is converted to the addon exception type, keeping
                // its reason code and naming the property in the message.
                int error_reason = ex.getReason();
                final com.callazo.green.addonsupport.bacnet.BACnetException ce = BACnetExceptionFactory.createException(
                        error_reason, "Property=" + property.getIdentifier(), ex);
                addResult(objIdentifier, property, ce);
            }
        }
    }


    private void addResult(BACnetObjectIdentifier object, PropertyDefinition<? extends BACnetAny> property, BACnetAny value) {
        // A second result for the same object and property replaces the first.
        results.put(new ObjectPropertyPair(object, property), value);
    }

    private void addResult(BACnetObjectIdentifier object, PropertyDefinition<? extends BACnetAny> property, BACnetException ex) {
        results.put(new ObjectPropertyPair(object, property), ex);
    }

    private <P extends BACnetAny> P getResult(BACnetObjectIdentifier object, PropertyDefinition<P> property)
            throws BACnetException {
        // When there is no entry for this pair the lookup gives null, and null is returned as the
        // value.
        final Object valueOrEx = results.get(new ObjectPropertyPair(object, property));

        if (valueOrEx instanceof BACnetException) {
            throw (BACnetException) valueOrEx;
        }

        return (P) valueOrEx;
    }
}
