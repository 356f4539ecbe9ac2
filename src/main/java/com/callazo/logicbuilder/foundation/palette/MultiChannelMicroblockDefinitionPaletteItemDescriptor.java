/*
 * Microblock palette item that holds one definition per vendor channel and swaps the wrapped
 * definition when the channel changes. Until the first switch, it wraps the definition given to
 * the constructor.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.Map;

public class MultiChannelMicroblockDefinitionPaletteItemDescriptor extends MicroblockDefinitionPaletteItemDescriptor
{
    private Map<VendorIdentifier, MicroblockDefinition> definitions;

    public MultiChannelMicroblockDefinitionPaletteItemDescriptor(final MicroblockDefinition definition, final Map<VendorIdentifier, MicroblockDefinition> definitions)
    {
        super(definition);
        this.definitions = definitions;
    }

    @Override
    public void switchToChannel(final VendorIdentifier vendorIdentifier)
    {
        MicroblockDefinition microblockDefinition = null;
        if (vendorIdentifier != null)
        {
            microblockDefinition = definitions.get(vendorIdentifier);
        }
        // A null vendor, or a vendor with no entry in the map, falls back to the alc entry; if the
        // map has no alc entry either, the wrapped definition becomes null.
        if (microblockDefinition == null)
        {
            definition = definitions.get(VendorIdentifier.alc);
        } else
        {
            definition = microblockDefinition;
        }
    }
}
