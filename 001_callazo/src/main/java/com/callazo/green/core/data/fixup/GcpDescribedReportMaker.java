package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.CoreEquipmentNode;

/**
 * Equipment definition fixup the report module adds to make the reports that GCP equipment
 * definitions describe. Stand-in: what such a description looks like is not known from this
 * code, so the fixup applies to no definition and refuses to run when called directly.
 */
public class GcpDescribedReportMaker implements EquipmentDefinitionFixup
{
    public boolean isValid(int serverRevision)
    {
        return false;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
    {
        throw new UnsupportedOperationException("Making reports described by GCP equipment is not supported (" + eqDef + ")");
    }
}
