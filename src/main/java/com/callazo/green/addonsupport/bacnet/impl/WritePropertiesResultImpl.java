/*
 * Reports how a multi-object write went. One of initForSuccess or initForFailure must run before
 * check or getRemainingPropertiesSpec, because both read the remaining spec. Success sets the
 * remaining spec to a shared empty spec. Failure records the reason, the failing object and the
 * failing property, and builds a remaining spec holding that property and everything after it in
 * the original spec's iteration order. check throws for any property in the remaining spec, and
 * returns the written value for any other property.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesSpecFactory;
import com.callazo.green.addonsupport.bacnet.PropertiesValues;
import com.callazo.green.addonsupport.bacnet.WritePropertiesResult;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WritePropertiesResultImpl implements WritePropertiesResult {
    /**
     * This spec is shared by all instances, and check compares against it by identity, so only the
     * instance set by initForSuccess counts as full success.
     */
    private static final PropertiesSpec EMPTY_SPEC = new PropertiesSpecImpl(Collections.EMPTY_MAP);
    private final PropertiesSpec spec;
    private final PropertiesValues values;
    private int errorReason;
    private BACnetObjectIdentifier errorObj;
    private PropertyDefinition<? extends BACnetAny> errorProp;
    private PropertiesSpec remainingSpec;

    public WritePropertiesResultImpl(PropertiesSpec spec, PropertiesValues values) {
        this.spec = spec;
        this.values = values;
    }
        @NotNull
        public PropertiesSpec getPropertiesSpec() {
            return spec;
        }
        @NotNull
        public PropertiesValues getPropertiesValues() {
            return values;
        }
        @NotNull
        public PropertiesSpec getRemainingPropertiesSpec() {
            // Null until initForSuccess or initForFailure has run.
            return remainingSpec;
        }
        public BACnetObjectIdentifier getWriteErrorObject() {
            return errorObj;
        }
        public PropertyDefinition<? extends BACnetAny> getWriteErrorProperty() {
            return errorProp;
        }
        public <P extends BACnetAny> P check(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef)  throws BACnetException {
            // After success the remaining spec is the shared empty one, and the membership lookup
            // is skipped.
            if (remainingSpec != EMPTY_SPEC) {
                if (remainingSpec.getObjects().contains(object) && remainingSpec.getProperties(object).contains(propDef)) {
                    // Only the property that actually failed carries the recorded reason. For
                    // example, if the spec lists object A then object B and B's first property
                    // failed, check throws that reason for B's first property and the
                    // earlier-failure error for B's later properties, while A's properties return
                    // their values.
                    if (object.equals(errorObj) && propDef.equals(errorProp)) {
                        throw BACnetExceptionFactory.createException(errorReason, "Failed to write");
                    } else {
                        throw BACnetExceptionFactory.createException("Failed to write due to earlier write failure");
                    }
                }
            }
            return values.getValue(object, propDef);
        }

        public void initForSuccess() {
            // everything succeeded, setup empty remaining spec.
            remainingSpec = EMPTY_SPEC;
        }

    public void initForFailure(int errorReason, int objid, int propid, int index) {
        // setup the return object for sometime in the future.
        this.errorReason = errorReason;
        errorObj = new BACnetObjectIdentifier(objid);
        // When no definition matches the reported id and index, errorProp is null, nothing matches
        // in createRemainingPropertiesSpec, and no property is added to the remaining spec.
        errorProp = findPropertyWithId(spec.getProperties(errorObj), propid, index);
        // next create a remaining spec ensuring we continue right after the failing object/property
        remainingSpec = createRemainingPropertiesSpec(errorObj, errorProp);
    }

    // Returns the definition with the given property id and index, or null if there is none.
        private PropertyDefinition<? extends BACnetAny> findPropertyWithId(Set<PropertyDefinition<? extends BACnetAny>>
                                                                                  propdefs, int propid, int index) {

            for (PropertyDefinition pd : propdefs) {
                if (pd.getIdentifier().getId() == propid && pd.getIndex() == index) {
                    return pd;
                }
            }
            return null;
        }

        // Start at the given prop definition, and return the entire list from there.
        private PropertiesSpec createRemainingPropertiesSpec(BACnetObjectIdentifier objId, PropertyDefinition<? extends BACnetAny> prop) {
            // Once the failing pair is found the flag stays set, so every later property of the
            // same object and of all following objects is added as well. The order follows the
            // spec's object order and each property set's iteration order.
            boolean failedFromHere = false;
            PropertiesSpecFactory specFactory = new PropertiesSpecFactory();

            for (BACnetObjectIdentifier object : spec.getObjects()) {
                for (PropertyDefinition<? extends BACnetAny> property : spec.getProperties(object)) {

                    if (!failedFromHere && object.equals(objId) && property.equals(prop)) {
                        failedFromHere = true;
                    }

                    if (failedFromHere) {
                        specFactory.forObject(object).property(property);
                    }
                }
            }
            return specFactory.create();
        }
}
