/*
 * Holds one site with its display and reference names, site number and the networks built for it.
 */
package com.callazo.green.config.foundation.addressing.common.nodes;

import java.util.List;

public class SiteAddressingNode
{
    private final String displayName;

    private final String referenceName;

    /**
     * Read from the SITE_NUMBER attribute by AddressingNodeFactory.
     */
    private final int number;

    /**
     * Networks are built before the site and passed in as they are.
     */
    private final List<NetworkAddressingNode> networks;

    public SiteAddressingNode(String displayName,
                              String referenceName,
                              int number,
                              List<NetworkAddressingNode> networks)
    {
        this.displayName = displayName;
        this.referenceName = referenceName;
        this.number = number;
        this.networks = networks;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getReferenceName()
    {
        return referenceName;
    }

    public int getNumber()
    {
        return number;
    }

    public List<NetworkAddressingNode> getNetworks()
    {
        return networks;
    }

    @Override
    public String toString()
    {
        return displayName;
    }
}
