/*
 * Saves and restores the groups of a DiscoveredObjectsGroupingEditor as JDOM XML, after the base
 * editor serializer has handled its own data. Writing adds a group-list element with one group
 * element per editor group. Each group holds object elements keyed by the discovered object's
 * unique ID, and each object element has a generated-object-info child that records its symbol,
 * reference name and display name. Reading follows the same order: first the base data, then the
 * groups, whose members are resolved by ID through lordSerializer. It then sends a devices-added
 * notification and resets the editor's modified flag.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.thirdparty.foundation.symbols.MicroblockSymbolInstance;
import com.callazo.thirdparty.foundation.symbols.Symbol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class DiscoveredObjectsGroupingEditorSerializer extends DiscoveredObjectsEditorSerializer<DiscoveredObjectsGroupingEditor>
{
    /**
     * Element and attribute names of the saved format; reading and writing must use the same
     * values, or saved groups will not load.
     */
    private static final String GROUP_LIST = "group-list";
    private static final String GROUP = "group";
    private static final String NAME = "name";
    private static final String GENERATED_OBJECT_INFO = "generated-object-info";
    private static final String REFERENCE_NAME = "reference-name";
    private static final String DISPLAY_NAME = "display-name";
    private static final String SYMBOL_TYPE = "symbol-type";
    private static final String MICROBLOCK_DEFINITION_NAME = "microblock-definition-name";
    private static final String MICROBLOCK_SYMBOL = "microblock";

    @Override
    public void writeOut(DiscoveredObjectsGroupingEditor editor, Element parentElement, ErrorInteraction errorInteraction)
    {
        // The base data is written before the group list. The modified flag is reset only if both
        // steps return without throwing, so a save that fails partway leaves the editor marked as
        // modified.
        super.writeOut(editor, parentElement, errorInteraction);
        writeOutGroups(editor, parentElement, errorInteraction);
        editor.clearModifiedInternal();
    }

    @Override
    public void readIn(DiscoveredObjectsGroupingEditor editor, Element parentElement, ErrorInteraction errorInteraction)
    {
        // The base data is read before the groups, and the groups refer to its objects by their
        // saved unique-id.
        super.readIn(editor, parentElement, errorInteraction);
        readInGroups(editor, parentElement, errorInteraction);
        // Observers are told about every device in the lord, not only those that came from this
        // input. The modified flag is then cleared, so the loaded state starts out unmodified.
        editor.getDiscoveredObjectsLord().notifyDevicesAdded(editor.getDiscoveredObjectsLord().getAllDevices());
        editor.clearModifiedInternal();
    }

    private void writeOutGroups(DiscoveredObjectsGroupingEditor editor, Element parentElement, ErrorInteraction errorInteraction)
    {
        // The group-list element is written even when there are no groups, so on load readInGroups
        // finds an empty list rather than no list.
        Element groupParent = new Element(GROUP_LIST);
        parentElement.addContent(groupParent);
        Iterator<DiscoveredObjectGroup> groupIterator = editor.getGroups().iterator();
        while (groupIterator.hasNext())
        {
            DiscoveredObjectGroup group = groupIterator.next();
            writeOutGroup(group, groupParent, errorInteraction);
        }
    }

    private void writeOutGroup(DiscoveredObjectGroup group, Element parentElement, ErrorInteraction errorInteraction)
    {
        Element groupElement = new Element(GROUP);
        parentElement.addContent(groupElement);
        // Members are written as object elements in the order getMembers returns them, and
        // readInObjectMembers rebuilds them in that same document order.
        groupElement.setAttribute(NAME, group.getName());
        Iterator<DiscoveredObjectGroupMember> objectIterator = group.getMembers().iterator();
        while (objectIterator.hasNext())
        {
            DiscoveredObjectGroupMember member = objectIterator.next();
            Element objectLinkElement = writeOutObjectLink(member.getDiscoveredObject(), groupElement);
            writeOutGeneratorObjectInfo(objectLinkElement, member.getGeneratorObjectInfo(), errorInteraction);

        }

    }

    private Element writeOutObjectLink(DiscoveredObject discoveredObject, Element parentElement)
    {
        Element objectElement = new Element("object");
        parentElement.addContent(objectElement);
        // Only the numeric ID is stored; for example, ID 42 is written as unique-id="42". The
        // object itself is looked up again by that ID on load.
        objectElement.setAttribute("unique-id", Long.toString(discoveredObject.getUniqueID()));
        return objectElement;

    }
    private void writeOutDeviceLink(DiscoveredDevice discoveredDevice, Element parentElement)
    {
        Element objectElement = new Element("device");
        parentElement.addContent(objectElement);
        objectElement.setAttribute("unique-id", Long.toString(discoveredDevice.getUniqueID()));
    }

    private void readInGroups(DiscoveredObjectsGroupingEditor editor, Element parentElement, ErrorInteraction errorInteraction)
    {
        Element groupParent = parentElement.getChild(GROUP_LIST);
        // Input with no group-list leaves the editor's groups unchanged and fires no notification.
        if (groupParent == null)
            return;
        List<DiscoveredObjectGroup> readInGroups = new ArrayList<>();
        for (Iterator iterator = groupParent.getChildren(GROUP).iterator(); iterator.hasNext(); )
        {
            Element groupElement = (Element) iterator.next();
            DiscoveredObjectGroup group = readInGroup(editor, groupElement, errorInteraction);
            readInGroups.add(group);
        }
        // Groups are announced once, as a batch, and only if at least one group element was read.
        if (!readInGroups.isEmpty())
            editor.fireGroupsAddedNotificationInternal(readInGroups);
    }

    private DiscoveredObjectGroup readInGroup(DiscoveredObjectsGroupingEditor editor, Element groupElement, ErrorInteraction errorInteraction)
    {
        String name = groupElement.getAttributeValue(NAME);
        DiscoveredObjectGroup group = new DiscoveredObjectGroup();
        // A saved name that clashes with an existing group is passed to generateUniqueGroupName
        // with a "_" separator, and the group takes the returned name instead.
        if (editor.findGroup(name) != null)
            name = editor.generateUniqueGroupName(name, "_");
        group.setNameInternal(name);
        // The group is registered with the editor before its members are read and set, so each
        // member is built against a group that is already in the editor.
        editor.addGroupInternal(group);
        List<DiscoveredObjectGroupMember> members =
            readInObjectMembers(editor, groupElement, group, errorInteraction);
        group.setMembers(members);
        return group;
    }

    private List<DiscoveredObjectGroupMember> readInObjectMembers(DiscoveredObjectsGroupingEditor editor, Element groupElement, DiscoveredObjectGroup group, ErrorInteraction errorInteraction)
    {
        List<DiscoveredObjectGroupMember> members = new ArrayList<>();
        for (Iterator iterator = groupElement.getChildren("object").iterator(); iterator.hasNext(); )
        {
            Element objectElement = (Element) iterator.next();
            long uniqueID = DiscoveredObjectsLordSerializer.getAttributeAsLong(objectElement, "unique-id", -1);
            DiscoveredObject discoveredObject = lordSerializer.findObjectBySerializedUniqueID(uniqueID);
            // An ID that matches no object is reported and that member is skipped, so one bad link
            // does not stop the rest of the group from loading.
            if (discoveredObject != null)
            {
                GeneratorObjectInfo objectInfo = readGeneratorObjectInfo(editor, objectElement, errorInteraction);
                members.add(new DiscoveredObjectGroupMember(group, discoveredObject, objectInfo));
            }
            else
            {
                errorInteraction.reportError("Internal error. Failed to read discovered object for group " + group.getName());
            }

        }
        return members;

    }

    private GeneratorObjectInfo readGeneratorObjectInfo(DiscoveredObjectsGroupingEditor editor, Element parentElement, ErrorInteraction errorInteraction)
    {
        Element infoElement = parentElement.getChild(GENERATED_OBJECT_INFO);
        // Each object element must carry a "generated-object-info" child, or this line throws a
        // NullPointerException; a missing "symbol-type" attribute is reported as unknown.
        String symbolType = infoElement.getAttributeValue(SYMBOL_TYPE);
        Symbol symbol = null;
        // Only the microblock symbol type is understood. For any other type, or a missing one, the
        // symbol stays null and an error is reported, but a GeneratorObjectInfo is still returned
        // with the saved names.
        if (MICROBLOCK_SYMBOL.equals(symbolType))
        {
            String definitionName = infoElement.getAttributeValue(MICROBLOCK_DEFINITION_NAME);
            symbol = editor.getSymbolLord().getMicroblockSymbol(definitionName);
        }
        else
        {
            System.out.println("Unknown symbol type " + symbolType);
            errorInteraction.reportError("Internal Error: unknown symbol type. This version may not be compatible");
        }

        String referenceName = infoElement.getAttributeValue(REFERENCE_NAME);
        String displayName = infoElement.getAttributeValue(DISPLAY_NAME);
        return new GeneratorObjectInfo(symbol, referenceName, displayName);
    }
    
    private void writeOutGeneratorObjectInfo(Element parentElement, GeneratorObjectInfo generatorObjectInfo, ErrorInteraction errorInteraction)
    {
        Element infoElement = new Element(GENERATED_OBJECT_INFO);
        parentElement.addContent(infoElement);
        infoElement.setAttribute(REFERENCE_NAME, generatorObjectInfo.getReferenceName());
        infoElement.setAttribute(DISPLAY_NAME, generatorObjectInfo.getDisplayName());
        // Only MicroblockSymbolInstance symbols are saved with a type. For a null or any other
        // symbol, no symbol-type attribute is written, so on reload readGeneratorObjectInfo
        // reports an unknown type and restores the member with a null symbol.
        if (generatorObjectInfo.getSymbol() instanceof MicroblockSymbolInstance)
        {
            infoElement.setAttribute(SYMBOL_TYPE, MICROBLOCK_SYMBOL);
            infoElement.setAttribute(MICROBLOCK_DEFINITION_NAME, 
                ((MicroblockSymbolInstance)generatorObjectInfo.getSymbol()).getMicroblockDefinitionName());
        }
        else
        {
            System.out.println("Unknown symbol type " + (generatorObjectInfo.getSymbol() == null ? null : generatorObjectInfo.getSymbol().getClass()));
            errorInteraction.reportError("Internal Error: unknown symbol type. This version may not be compatible");
        }
        
    }

}
