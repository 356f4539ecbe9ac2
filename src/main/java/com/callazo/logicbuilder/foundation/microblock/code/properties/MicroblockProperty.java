/*
 * Contract for one property of a coded microblock. It gives the property's path and its two GQL
 * text forms, which the definition instance uses for lookup. It also gives display names, the
 * default value in metric or standard units, a help ID and its override and read-only rules, and
 * it compiles itself into a CompiledPropertyAssembler.
 */
package com.callazo.logicbuilder.foundation.microblock.code.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;

public interface MicroblockProperty {
    String getDefaultValueAtString(final boolean metric);

    Path getXPath();

    public String getPureGQL();

    public String getCompiledGQL();

    String getBaseDisplayName();

    String getUniqueDisplayName();

    boolean canBeMarkedAsReadOnly();

    boolean canBeOverriddenInValueSets();

    void compile(final CompiledPropertyAssembler compiledPropertyAssembler);

    String getHelpID();

    WellKnownProperty getWellKnownProperty();
}
