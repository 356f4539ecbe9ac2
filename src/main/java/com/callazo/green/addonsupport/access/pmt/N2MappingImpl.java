/*
 * Wraps a core N2 mapping record for add-on access through a shared context, following the same
 * read and write pattern as the Modbus wrapper. Each getter passes the instance's context node
 * through the context's read conversion first, and each setter passes it through the write
 * conversion first; the converted node is stored back on the instance. The point type is cached
 * when the wrapper is built and is refreshed only by setN2PointType. Setters return this wrapper
 * for chaining and turn CoreExpressionException into SystemRuntimeException.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.pmt.IN2Mapping;
import com.callazo.green.core.pmt.N2MappingInstance;

import org.jetbrains.annotations.NotNull;

public class N2MappingImpl implements N2Mapping {
    private final Context context;
    private final IN2Mapping n2Mapping;
    private final BACnetProperty baCnetProperty;
    /**
     * Cached point type, returned by getPointType without consulting the core mapping.
     */
    private N2PointTypeField n2PointTypeField;

    N2MappingImpl(Context context, IN2Mapping n2Mapping){
        this.context = context;
        this.n2Mapping = n2Mapping;
        baCnetProperty = new BACnetPropertyImpl(context, n2Mapping.getBACnetProperty());
        n2PointTypeField = N2PointTypeField.getN2PointTypeField(n2Mapping.getPointType());
    }

    /**
     * Fails with a ClassCastException unless the wrapped mapping is an N2MappingInstance. The
     * context node is swapped for its read-converted form before the instance is returned.
     */
    private IN2Mapping mapping() {
        N2MappingInstance instance = (N2MappingInstance) n2Mapping;
        instance.setN2ContextNode(context.ensureReadAndConvert(instance.getN2ContextNode()));
        return instance;
    }

    /**
     * Same as mapping() but applies the context's write check, so every setter calls it before
     * changing a value.
     */
    private IN2Mapping mappingForWrite() {
        N2MappingInstance instance = (N2MappingInstance) n2Mapping;
        instance.setN2ContextNode(context.ensureWriteAndConvert(instance.getN2ContextNode()));
        return instance;
    }

    @NotNull
    @Override
    public BACnetProperty getBACnetProperty() {
        return baCnetProperty;
    }

    @Override
    public boolean isEnabled() {
        return mapping().isEnabled();
    }

    @NotNull
    @Override
    public N2MappingImpl setEnabled(boolean enabled) {
        try {
            mappingForWrite().setEnabled(enabled);
            return this;
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set enabled to '" + enabled + "' for the N2 Mapping. The PMT data is possibly corrupt.", e);
        }
    }

    @NotNull
    @Override
    public N2PointTypeField getPointType() {
        return n2PointTypeField;
    }

    @NotNull
    @Override
    public N2MappingImpl setN2PointType(@NotNull N2PointTypeField n2PointTypeField) {
        try {
            mappingForWrite().setN2PointType(n2PointTypeField.getN2PointType());
            // The cache is re-derived from the raw point type only after the core write succeeds.
            // A failed write keeps the old cached value.
            this.n2PointTypeField = N2PointTypeField.getN2PointTypeField(n2PointTypeField.getN2PointType());
            return this;
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the point type to '" + n2PointTypeField.name() + "' for the N2 Mapping. The PMT data is possibly corrupt.", e);
        }
    }

    @Override
    public int getPointAddress() {
        return mapping().getPointAddress();
    }

    @NotNull
    @Override
    public N2MappingImpl setPointAddress(int pointAddress) {
        // Only addresses 1 through 255 reach the core write. For example, 0 and 256 both throw
        // IllegalArgumentException.
        if (pointAddress <1 || pointAddress > 255) {
            throw new IllegalArgumentException("point address of " + pointAddress + " is outside of the allowed range [1, 255]");
        } else {
            try {
                mappingForWrite().setPointAddress(pointAddress);
                return this;
            } catch (CoreExpressionException e) {
                throw new SystemRuntimeException("Could not set the point address to '" + pointAddress + "' for the N2 Mapping. The PMT data is possibly corrupt.", e);
            }
        }
    }
}
