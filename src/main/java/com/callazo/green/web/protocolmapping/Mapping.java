/*
 * Pairs a mapped node with a flag telling whether the mapping was just created; generateParameters
 * initializes only new mappings.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.CoreNode;

class Mapping
{
    private CoreNode mappedNode;
    private boolean isNew;

    public Mapping(CoreNode node, boolean isNew)
    {
        this.mappedNode = node;
        this.isNew = isNew;
    }

    public CoreNode getMappedNode()
    {
        return mappedNode;
    }

    public boolean isNew()
    {
        return isNew;
    }
}
