/*
 * Holds a network variable's number, name, SNVT type, direction, refresh time, priority and
 * acknowledge flags, plus per-element mappings. The setters return a LonWorksMapping rather than
 * void.
 */
package com.callazo.green.addonsupport.access.pmt;

import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * A LonWorks protocol mapping.
 */
public interface LonWorksMapping {
    int getNetworkVariableNumber();

    LonWorksMapping setNetworkVariableNumber(int networkVariableNumber);

    /**
     * The SNVT type can be read, but this interface offers no setter for it.
     */
    SnvtTypeField getSnvtType();

    String getNetworkVariableName();

    int getMaxNetworkVariableNameLength();

    LonWorksMapping setNetworkVariableName(@NotNull String networkVariableName);

    /**
     * DirectionField keeps one instance per Direction value, so two fields for the same value are
     * the same object.
     */
    DirectionField getDirectionField();

    LonWorksMapping setDirectionField(@NotNull DirectionField direction);

    long getRefreshTime();

    LonWorksMapping setRefreshTime(long refreshTime);

    boolean getPriority();

    LonWorksMapping setPriority(boolean priority);

    boolean getAcknowledge();

    LonWorksMapping setAcknowledge(boolean acknowledge);

    List<ElementMapping> getElements();
}
