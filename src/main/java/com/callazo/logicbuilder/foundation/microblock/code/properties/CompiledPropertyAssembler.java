/*
 * Receives compiled property values as reference name, value and data type abbreviation, and
 * reports the compile format version and simulation mode.
 */
package com.callazo.logicbuilder.foundation.microblock.code.properties;

public interface CompiledPropertyAssembler {
    void addStandardValue(final String referenceName, final String value, final String dataTypeAbbreviation);

    float getCompileFormatVersion();

    boolean isSimulating();
}
