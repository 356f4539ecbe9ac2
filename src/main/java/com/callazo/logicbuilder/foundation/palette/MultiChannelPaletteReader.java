/*
 * Palette reader variant that wraps each microblock definition in a multi-channel descriptor. It
 * finds that definition's per-vendor map by definition name in the map supplied at construction.
 * Tag dispatch matches the base reader: item, spacer and expandable-gap elements are handled, and
 * other tags add nothing. Definitions that are not microblocks still get a plain definition
 * descriptor.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class MultiChannelPaletteReader extends PaletteReader
{
    private Map<String, Map<VendorIdentifier, MicroblockDefinition>> paletteDefinitionsMap;

    public MultiChannelPaletteReader(Foundation.ApplicationContext applicationContext, Map<String, Map<VendorIdentifier, MicroblockDefinition>> paletteDefinitionsMap)
    {
        super(applicationContext);
        this.paletteDefinitionsMap = paletteDefinitionsMap;
    }

    protected void processPaletteItem(Librarian librarian, Element itemElement, List<PaletteItemDescriptor> items)
    {
        String itemName = itemElement.getName();
        if (itemName.equals(ITEM_TAG))
        {
            addDefinition(librarian, itemElement, items);
        } else if (itemName.equals(SPACER_TAG))
        {
            addSpacer(itemElement, items);
        } else if (itemName.equals(EXPANDABLE_GAP))
        {
            addExpandableGap(itemElement, items);
        }
    }

    protected void addDefinition(Librarian librarian, Element itemElement, List<PaletteItemDescriptor> items)
    {
        // The same definition attribute value serves both as the librarian lookup name and as the
        // key into paletteDefinitionsMap.
        String definitionName = itemElement.getAttributeValue(DEFINITION);
        Definition definition = librarian.getDefinition(definitionName);
        if (definition != null)
        {
            PaletteItemDescriptor item;
            if (definition instanceof MicroblockDefinition)
            {
                // When the definition name has no entry in the per-vendor map, the descriptor
                // receives null as its channel map.
                item = new MultiChannelMicroblockDefinitionPaletteItemDescriptor((MicroblockDefinition) definition, paletteDefinitionsMap.get(definitionName));
            } else
            {
                item = new DefinitionPaletteItemDescriptor(definition);
            }
            items.add(item);
        } else
        {
            // A definition missing from the librarian is reported on standard output and the item
            // is dropped, so the section has one fewer entry.
            System.out.println("Can't find microblock " + definitionName + " for palette (PaletteReader)");
        }
    }
}
