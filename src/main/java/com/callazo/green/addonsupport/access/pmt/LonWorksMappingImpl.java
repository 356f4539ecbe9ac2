/*
 * Gives add-ons a LonWorks network-variable mapping whose scalar settings are read and written
 * through the core mapping instance, after the context converts its context node for read or
 * write. SNVT type, direction and element mappings are captured once in the constructor. Direction
 * is refreshed after a successful set, while SNVT type and elements are not read again. Numeric
 * and boolean settings are written as strings, and every setter returns this for chaining.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.pmt.IElementMapping;
import com.callazo.green.core.pmt.ILonworksMapping;
import com.callazo.green.core.pmt.LonworksMappingInstance;
import com.callazo.green.core.pmt.MaxLengthExceededException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LonWorksMappingImpl implements LonWorksMapping {
    private final Context context;
    private final ILonworksMapping lonworksMapping;
    private final SnvtTypeField snvtTypeField;
    private final List<ElementMapping> elementMappings;
    /**
     * Not final because setDirectionField replaces it after a successful write.
     */
    private DirectionField directionField;

    LonWorksMappingImpl(Context context, ILonworksMapping lonworksMapping) {
        this.context = context;
        this.lonworksMapping = lonworksMapping;
        this.snvtTypeField = SnvtTypeField.getSnvtField(lonworksMapping.getSnvtType());
        this.directionField = DirectionField.getDirectionField(lonworksMapping.getDirection());
        elementMappings = new ArrayList<ElementMapping>();

        // Each core element is wrapped once here; getElements hands out these same wrappers.
        for (IElementMapping iElementMapping : lonworksMapping.getElements()) {
            elementMappings.add(new ElementMappingImpl(context, iElementMapping));
        }
    }

    private ILonworksMapping mapping() {
        LonworksMappingInstance mappingInstance = (LonworksMappingInstance) lonworksMapping;
        // The converted context node is stored back into the shared mapping instance before any
        // getter runs.
        mappingInstance.setLonworksContextNode(context.ensureReadAndConvert(mappingInstance.getLonworksContextNode()));
        return mappingInstance;
    }

    private ILonworksMapping mappingForWrite() {
        LonworksMappingInstance mappingInstance = (LonworksMappingInstance) lonworksMapping;
        mappingInstance.setLonworksContextNode(context.ensureWriteAndConvert(mappingInstance.getLonworksContextNode()));
        return mappingInstance;
    }

    public int getNetworkVariableNumber() {
        return mapping().getNetworkVariableNumber();
    }

    @NotNull
    public LonWorksMapping setNetworkVariableNumber(int networkVariableNumber) {
        try {
            // The number is written as its decimal string, so 12 is stored as "12".
            mappingForWrite().setNetworkVariableNumber(Integer.toString(networkVariableNumber));
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the network variable number to '" + networkVariableNumber + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    @NotNull
    public SnvtTypeField getSnvtType() {
        return snvtTypeField;
    }

    @NotNull
    public String getNetworkVariableName() {
        return mapping().getNetworkVariableName();
    }

    public int getMaxNetworkVariableNameLength() {
        // A fixed limit returned without consulting the mapping.
        return 15;
    }

    @NotNull
    public LonWorksMapping setNetworkVariableName(@NotNull String networkVariableName) {
        try {
            mappingForWrite().setNetworkVariableName(networkVariableName);
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the network variable name to '" + networkVariableName + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        } catch (MaxLengthExceededException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return this;
    }

    @NotNull
    public DirectionField getDirectionField() {
        return directionField;
    }

    @NotNull
    public LonWorksMapping setDirectionField(@NotNull DirectionField direction) {
        try {
            mappingForWrite().setDirection(direction.getDirection());
            // The cached field is rebuilt from the direction value only after the write succeeds,
            // so a failed write leaves it unchanged.
            directionField = DirectionField.getDirectionField(direction.getDirection());
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the direction to '" + direction.name() + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    public long getRefreshTime() {
        return mapping().getRefreshTime();
    }

    @NotNull
    public LonWorksMapping setRefreshTime(long refreshTime) {
        // Negative times are rejected before any write conversion; zero is accepted.
        if (refreshTime < 0)
            throw new IllegalArgumentException("refreshTime cannot be negative (tried to set value to " + refreshTime + ")");

        try {
            mappingForWrite().setRefreshTime(Long.toString(refreshTime));
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the refresh time to '" + refreshTime + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    public boolean getPriority() {
        return mapping().getPriority();
    }

    @NotNull
    public LonWorksMapping setPriority(boolean priority) {
        try {
            // Booleans are stored as "true" or "false".
            mappingForWrite().setPriority(Boolean.toString(priority));
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set the priority to '" + priority + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    public boolean getAcknowledge() {
        return mapping().getAcknowledge();
    }

    @NotNull
    public LonWorksMapping setAcknowledge(boolean acknowledge) {
        try {
            mappingForWrite().setAcknowledge(Boolean.toString(acknowledge));
        } catch (CoreExpressionException e) {
            throw new SystemRuntimeException("Could not set acknowledge to '" + acknowledge + "' for the LonWorks Mapping. The PMT data is possibly corrupt.", e);
        }
        return this;
    }

    @NotNull
    public List<ElementMapping> getElements() {
        // Callers get a read-only view of the list built in the constructor.
        return Collections.unmodifiableList(elementMappings);
    }
}
