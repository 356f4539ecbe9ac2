/*
 * Turns the mappable microblocks of a control program into BACnet table rows, either as UI editors
 * for a view or as bare properties editors. Each microblock's existing BACnet meta microblocks are
 * matched by property path against the BACnet objects its definition exposes. A microblock with at
 * least one match is recorded as used, and only unused microblocks get fresh rows for the default
 * properties of their BACnet objects. The used-microblock and collision lists are fields kept
 * across calls, so one call's results shape later calls on the same instance.
 */
package com.callazo.logicbuilder.userinterface.pmt.bacnet;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetMappableObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.editors.BACnetMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.actions.AbstractBACnetPmtAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.AddBACnetPropertyAction;
import com.callazo.logicbuilder.userinterface.pmt.actions.RemoveBACnetPropertyAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BACnetEditorPopulator
{
    protected Foundation foundation;
    private ValueSetIdentifier valueSetIdentifier;
    private DisplayedFieldEditorInfo editorInfo;
    protected ControlProgram controlProgram;
    protected UndoLord localUndoLord;
    protected LanguageInfo languageInfo;
    protected SwingDisplayedFieldUIComponentFactory factory;
    /**
     * Microblocks for which loadBACnetMetaPropertiesAndSaveToList matched at least one meta
     * microblock to a BACnet property. Entries are added and checked but never removed, so once a
     * microblock is listed it is skipped for default rows in every later call.
     */
    private List<MicroblockWithLogicList> usedMappableMicroblocks;
    /**
     * Properties editors whose row index repeated one already taken in populateBACnetView. Only
     * that method adds to this list, and it is never cleared, so populatePropertiesEditors sees
     * whatever earlier populateBACnetView calls left here.
     */
    private List<BACnetMetaPropertiesEditor> bacnetObjectPropertyCollisions;

    public BACnetEditorPopulator(Foundation foundation, ValueSetIdentifier valueSetIdentifier, DisplayedFieldEditorInfo editorInfo,
                                 ControlProgram controlProgram, UndoLord localUndoLord, LanguageInfo languageInfo,
                                 SwingDisplayedFieldUIComponentFactory factory)
    {
        this.foundation = foundation;
        this.valueSetIdentifier = valueSetIdentifier;
        this.editorInfo = editorInfo;
        this.controlProgram = controlProgram;
        this.localUndoLord = localUndoLord;
        this.languageInfo = languageInfo;
        this.factory = factory;

        this.usedMappableMicroblocks = new ArrayList<MicroblockWithLogicList>();
        this.bacnetObjectPropertyCollisions = new ArrayList<BACnetMetaPropertiesEditor>();
    }

    /**
     * Builds the view's rows in three groups. First come rows from existing meta microblocks in
     * ascending row index, then rows whose index clashed with an earlier one, then
     * default-property rows for unused microblocks sorted by object type and display name.
     * Example: editors with indices 3, 1, 3 give rows 1 and 3, then the second 3 at the collision
     * tail.
     */
    public ReorderableList<AbstractDisplayedFieldUIEditor> populateBACnetView(ViewEditor editor, List<MicroblockWithLogicList> mappableMicroblocks)
    {
        // populate the bacnetMappableTableProperty list based on the meta microblock properties
        ReorderableList<AbstractDisplayedFieldUIEditor> baCnetMappableTablePropertyList = new ReorderableList<AbstractDisplayedFieldUIEditor>();
        // Keyed by row index. The first editor seen for an index takes the slot, so input order
        // decides which duplicate is placed in order and which goes to the collision list.
        HashMap<Integer, BACnetDisplayedFieldUIEditor> savedBACnetObjectProperties = new HashMap<Integer, BACnetDisplayedFieldUIEditor>();
        for (MicroblockWithLogicList mappableMicroblock: mappableMicroblocks)
        {
            // Loading also marks the microblock as used when any meta microblock matched; the
            // default-row loop further down depends on that mark.
            ReorderableList<BACnetMetaPropertiesEditor> propertiesEditors = loadBACnetMetaPropertiesAndSaveToList(mappableMicroblock);
            for (BACnetMetaPropertiesEditor propertiesEditor : propertiesEditors)
            {
                // The editor's row-index field is converted to an int key that fixes the row's
                // position.
                int index = Integer.valueOf(propertiesEditor.getRowIndex().getValue());
                BACnetDisplayedFieldUIEditor uiEditor = createBACnetMappableTableProperty(propertiesEditor, editor, mappableMicroblock);
                // The UI editor is linked before the collision check, so a colliding editor is
                // first linked here and re-linked to a new UI editor further down.
                propertiesEditor.setUIInteraction(uiEditor);
                if (!savedBACnetObjectProperties.containsKey(index))
                {
                    savedBACnetObjectProperties.put(index, uiEditor);
                }
                else
                {
                    bacnetObjectPropertyCollisions.add(propertiesEditor);
                }
            }
        }
        // HashMap keys have no order; sorting the boxed Integers ascending gives the row order.
        Object[] rowIds = savedBACnetObjectProperties.keySet().toArray();
        Arrays.sort(rowIds);
        for (Object rowId : rowIds)
        {
            baCnetMappableTablePropertyList.add(savedBACnetObjectProperties.get( (Integer) rowId));
        }

        if (!bacnetObjectPropertyCollisions.isEmpty())
        {
            // Iterates the whole field, so collisions recorded by earlier calls on this instance
            // are added again alongside this call's.
            for (BACnetMetaPropertiesEditor propertiesEditor : bacnetObjectPropertyCollisions)
            {
                // Builds a fresh UI editor against the microblock stored as the editor's parent
                // and re-links the editor to it.
                BACnetDisplayedFieldUIEditor uiEditor = createBACnetMappableTableProperty(propertiesEditor, editor, propertiesEditor.getParent());
                propertiesEditor.setUIInteraction(uiEditor);
                baCnetMappableTablePropertyList.add(uiEditor);
            }
        }

        // For other mappable microblocks, create fields for first available BACnet Object property
        ReorderableList<AbstractDisplayedFieldUIEditor> toBeSorted = new ReorderableList<AbstractDisplayedFieldUIEditor>();
        for (MicroblockWithLogicList mappableMicroblock: mappableMicroblocks)
        {
            // Microblocks with a matched meta microblock already have rows above; only the rest
            // get default-property rows.
            if (!usedMappableMicroblocks.contains(mappableMicroblock))
            {
                createBACnetTablePropertiesForBACnetObjects(mappableMicroblock, toBeSorted, editor);
            }
        }

        // Not all mappable microblocks have been used. Sort the list alphabetically
        Collections.sort(toBeSorted, new ObjectDisplayNameComparator());

        // Add the sorted list to the bacNetMappableTablePropertyList
        baCnetMappableTablePropertyList.addAll(toBeSorted);

        return baCnetMappableTablePropertyList;
    }
    
    /**
     * Creates a field editor for the mappable microblock itself, not its meta microblock, in the
     * shared value set, and builds its UI with a plain interaction adapter. Each call makes a new
     * one.
     */
    private MicroblockInstanceDisplayedFieldEditor createMappableMicroblockFieldEditor(final ViewEditor editor, final MicroblockWithLogicList mappableMicroblock)
    {
        MicroblockInstanceDisplayedFieldEditor fieldEditor = editor.createDisplayFieldEditor(
                foundation.getServiceDirector(),
                localUndoLord, editorInfo, valueSetIdentifier,
                mappableMicroblock.getLogicList(),
                mappableMicroblock.getMicroblock());
        fieldEditor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());
        return fieldEditor;
    }

    /**
     * Groups editors like populateBACnetView but returns properties editors without any UI.
     * Matched editors stay in load order, with no row-index sorting or collision detection,
     * followed by whatever collisions the field holds, then unsorted default-property editors for
     * unused microblocks.
     */
    public ReorderableList<BACnetMetaPropertiesEditor> populatePropertiesEditors( List<MicroblockWithLogicList> mappableMicroblocks)
    {
        // populate the bacnetMappableTableProperty list based on the meta microblock properties
        ReorderableList<BACnetMetaPropertiesEditor> baCnetMetaPropertiesEditors = new ReorderableList<BACnetMetaPropertiesEditor>();
        for (MicroblockWithLogicList mappableMicroblock: mappableMicroblocks)
        {
            ReorderableList<BACnetMetaPropertiesEditor> propertiesEditors = loadBACnetMetaPropertiesAndSaveToList(mappableMicroblock);
            baCnetMetaPropertiesEditors.addAll(propertiesEditors);
        }

        if (!bacnetObjectPropertyCollisions.isEmpty())
        {
            baCnetMetaPropertiesEditors.addAll(bacnetObjectPropertyCollisions);
        }

        // For other mappable microblocks, create fields for first available BACnet Object property
        for (MicroblockWithLogicList mappableMicroblock: mappableMicroblocks)
        {
            if (!usedMappableMicroblocks.contains(mappableMicroblock))
            {
                createBACnetTablePropertiesForBACnetObjects(mappableMicroblock, baCnetMetaPropertiesEditors);
            }
        }

        return baCnetMetaPropertiesEditors;
    }

    /**
     * Returns one properties editor per BACnet meta microblock whose property path matches a
     * property of one of the definition's BACnet objects. Unmatched meta microblocks are skipped,
     * and a null or empty meta list gives an empty result.
     */
    private ReorderableList<BACnetMetaPropertiesEditor> loadBACnetMetaPropertiesAndSaveToList(MicroblockWithLogicList microblockWithLogicList) {
        ReorderableList<BACnetMetaPropertiesEditor> propertiesEditors = new ReorderableList<BACnetMetaPropertiesEditor>();
        Microblock mappableMicroblock = microblockWithLogicList.getMicroblock();
        List<MetaMicroblockInstance> metaMicroblockList = mappableMicroblock.getMetaMicroblocks(MetaContextID.BACNET);
        if (metaMicroblockList != null && !metaMicroblockList.isEmpty())
        {
            MicroblockDefinition definition = (MicroblockDefinition) mappableMicroblock.getDefinition();
            List<BACnetObjectProperty> properties = new ArrayList<BACnetObjectProperty>();
            // Holds one BACnetMappableObject per BACnet object within this microblock, so meta
            // microblocks mapped to properties of the same object share it.
            Map <BACnetObject, BACnetMappableObject> usedBACnetObjects = new HashMap<BACnetObject, BACnetMappableObject>();
            for (MetaMicroblockInstance metaMicroblockInstance: metaMicroblockList)
            {
                MicroblockInstanceDisplayedFieldEditor editor = (MicroblockInstanceDisplayedFieldEditor)
                        metaMicroblockInstance.getDefinition().createDisplayedFieldEditor(
                                editorInfo, microblockWithLogicList.getLogicList(), metaMicroblockInstance, localUndoLord, foundation.getServiceDirector(),
                                controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
                // This editor is used only to read the property-path field below; it is not kept.
                editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter());
                ComparableProperties comparableProperties = ((MicroblockDefinition) metaMicroblockInstance.getDefinition()).getComparableProperties();
                List<PathWithDisplayName> paths = comparableProperties.get(BACnetMetaPropertiesEditor.Names.PROPERTY_PATH.key());
                // Only the first path registered under the property-path key is used, so that list
                // must hold at least one entry.
                PropertyDisplayedField propertyDisplayedField = editor.getPropertyDisplayedField(paths.get(0));
                // Matching is exact string equality between that field's value and each BACnet
                // property's path; the first object and property in list order win.
                PropertyWithParent propertyWithParent = findMatchingBACnetProperty(definition.getProtocolMappableBACnetObjects(), propertyDisplayedField);
                if (propertyWithParent != null)
                {
                    BACnetObject baCnetObject = propertyWithParent.getBaCnetObject();
                    BACnetMappableObject baCnetMappableObject = getBACnetMappableObject(baCnetObject, usedBACnetObjects);

                    boolean firstAvailable = !usedBACnetObjects.containsKey(baCnetObject);
                    BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor = new BACnetMetaPropertiesEditor(microblockWithLogicList, metaMicroblockInstance,
                            foundation, controlProgram, editorInfo, localUndoLord, baCnetMappableObject, propertyWithParent.baCnetObjectProperty, languageInfo);

                    propertiesEditors.add(baCnetMetaPropertiesEditor);
                    properties.add(propertyWithParent.baCnetObjectProperty);
                }
            }
            // A microblock counts as used only if at least one meta microblock matched. One whose
            // meta microblocks all failed to match still gets default rows later.
            if (!properties.isEmpty())
            {
                usedMappableMicroblocks.add(microblockWithLogicList);
            }
        }
        return propertiesEditors;
    }

    /**
     * Linear search over the objects and then their properties. Returns null when no path matches,
     * which the caller treats as an unmapped meta microblock.
     */
    private PropertyWithParent findMatchingBACnetProperty(List<BACnetObject> baCnetObjects, PropertyDisplayedField pathField)
    {
        for (BACnetObject baCnetObject : baCnetObjects)
        {
            for (BACnetObjectProperty baCnetObjectProperty : baCnetObject.getBaCnetObjectProperties())
            {
                String metaPropertyPath = pathField.getValue();
                String baCnetPropertyPath = baCnetObjectProperty.getPropertyPath().getPath();
                if (metaPropertyPath.equals(baCnetPropertyPath))
                {
                    return new PropertyWithParent(baCnetObject, baCnetObjectProperty);
                }
            }
        }
        return null;
    }

    /**
     * Pairs a matched property with the BACnet object that owns it, since the caller needs both to
     * build the editor.
     */
    private class PropertyWithParent
    {
        BACnetObject baCnetObject;
        BACnetObjectProperty baCnetObjectProperty;

        private PropertyWithParent(BACnetObject baCnetObject, BACnetObjectProperty baCnetObjectProperty)
        {
            this.baCnetObject = baCnetObject;
            this.baCnetObjectProperty = baCnetObjectProperty;
        }

        public BACnetObject getBaCnetObject()
        {
            return baCnetObject;
        }

        public BACnetObjectProperty getBaCnetObjectProperty()
        {
            return baCnetObjectProperty;
        }
    }

    /**
     * Returns the cached mappable object for this BACnet object or a new one, and always stores
     * the result, so the object is in the map after the call.
     */
    private BACnetMappableObject getBACnetMappableObject(BACnetObject baCnetObject, Map<BACnetObject, BACnetMappableObject> usedBACnetObjects) {
        BACnetMappableObject baCnetMappableObject = usedBACnetObjects.get(baCnetObject);
        if (baCnetMappableObject == null)
        {
            baCnetMappableObject = new BACnetMappableObject(baCnetObject);
        }
        usedBACnetObjects.put(baCnetObject, baCnetMappableObject);
        return baCnetMappableObject;
    }

    /**
     * Creates a properties editor for each default property of each BACnet object in the
     * definition, each backed by a newly created BACnet meta microblock. Properties of one object
     * share a single new BACnetMappableObject, and no UI is built here.
     */
    private void createBACnetTablePropertiesForBACnetObjects(MicroblockWithLogicList microblockWithLogicList, ReorderableList<BACnetMetaPropertiesEditor> baCnetMappableTablePropertyList )
    {
        Microblock mappableMicroblock = microblockWithLogicList.getMicroblock();
        MicroblockDefinition definition = (MicroblockDefinition) mappableMicroblock.getDefinition();
        List<BACnetObject> baCnetObjects = definition.getProtocolMappableBACnetObjects();
        for (BACnetObject baCnetObject : baCnetObjects)
        {
            BACnetMappableObject baCnetMappableObject = new BACnetMappableObject(baCnetObject);
            List<BACnetObjectProperty> bacnetObjectPropertyList = baCnetObject.getBaCnetObjectProperties();
            for ( BACnetObjectProperty baCnetObjectProperty : bacnetObjectPropertyList)
            {
                // Only properties flagged default get a row; an object with no default property
                // contributes nothing.
                if (baCnetObjectProperty.isDefault())
                {
                    // create a new BACnet meta microblock
                    MetaMicroblockDefinitionInstance metaDef = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(MetaContextID.BACNET.getName());
                    MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) metaDef.createMicroblock(valueSetIdentifier);

                    BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor = new BACnetMetaPropertiesEditor(microblockWithLogicList,
                            metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord, baCnetMappableObject, baCnetObjectProperty, languageInfo);

                    baCnetMappableTablePropertyList.add(baCnetMetaPropertiesEditor);
                }
            }
        }
    }

    /**
     * UI form of the overload above: the same editors, each wrapped in a
     * BACnetDisplayedFieldUIEditor and linked to it, with the UI editor appended instead.
     */
    private void createBACnetTablePropertiesForBACnetObjects(MicroblockWithLogicList microblockWithLogicList, ReorderableList<AbstractDisplayedFieldUIEditor> baCnetMappableTablePropertyList, ViewEditor viewEditor)
    {
        Microblock mappableMicroblock = microblockWithLogicList.getMicroblock();
        MicroblockDefinition definition = (MicroblockDefinition) mappableMicroblock.getDefinition();
        List<BACnetObject> baCnetObjects = definition.getProtocolMappableBACnetObjects();
        for (BACnetObject baCnetObject : baCnetObjects)
        {
            BACnetMappableObject baCnetMappableObject = new BACnetMappableObject(baCnetObject);
            List<BACnetObjectProperty> bacnetObjectPropertyList = baCnetObject.getBaCnetObjectProperties();
            for ( BACnetObjectProperty baCnetObjectProperty : bacnetObjectPropertyList)
            {
                if (baCnetObjectProperty.isDefault())
                {
                    // create a new BACnet meta microblock
                    MetaMicroblockDefinitionInstance metaDef = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().
                            getDefinition(MetaContextID.BACNET.getName());
                    MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) metaDef.createMicroblock(valueSetIdentifier);

                    BACnetMetaPropertiesEditor propertiesEditor = new BACnetMetaPropertiesEditor(microblockWithLogicList,
                            metaMicroblock, foundation, controlProgram, editorInfo, localUndoLord, baCnetMappableObject,
                            baCnetObjectProperty, languageInfo);

                    BACnetDisplayedFieldUIEditor uiEditor = createBACnetMappableTableProperty(propertiesEditor, viewEditor, microblockWithLogicList);
                    propertiesEditor.setUIInteraction(uiEditor);
                    baCnetMappableTablePropertyList.add(uiEditor);
                }
            }
        }
    }

    /**
     * Orders rows by object type, then by display name, both ignoring case. For example, 'Analog
     * Value' sorts before 'binary input', and two 'Analog Input' rows fall back to their names.
     * Every element must be a BACnetDisplayedFieldUIEditor or the cast throws ClassCastException.
     */
    public static class ObjectDisplayNameComparator implements Comparator<AbstractDisplayedFieldUIEditor> 
    {
        @Override
        public int compare(AbstractDisplayedFieldUIEditor editor1, AbstractDisplayedFieldUIEditor editor2)
        {
            String objectType1 = ((BACnetDisplayedFieldUIEditor)editor1).getObjectType().getDisplayedField().getValue();
            String objectType2 = ((BACnetDisplayedFieldUIEditor)editor2).getObjectType().getDisplayedField().getValue();
            int objectType = objectType1.compareToIgnoreCase(objectType2);
            if (objectType == 0)
            {
                String displayName1 = ((BACnetDisplayedFieldUIEditor)editor1).getDisplayName().getDisplayedField().getValue();
                String displayName2 = ((BACnetDisplayedFieldUIEditor)editor2).getDisplayName().getDisplayedField().getValue();
                return displayName1.compareToIgnoreCase(displayName2);
            }
            else
            {
                return objectType;
            }
        }
    }

    /**
     * Each call builds a new microblock field editor. The row's button follows the property's
     * default flag: a default property gets the add action and any other gets the remove action.
     */
    public BACnetDisplayedFieldUIEditor createBACnetMappableTableProperty(BACnetMetaPropertiesEditor propertiesEditor,
                                                                           ViewEditor viewEditor, MicroblockWithLogicList microblockWithLogicList)
    {
        MicroblockInstanceDisplayedFieldEditor fieldEditor = createMappableMicroblockFieldEditor(viewEditor, microblockWithLogicList);
        BACnetDisplayedFieldUIEditor bacnetDisplayedFieldUIEditor = new BACnetDisplayedFieldUIEditor(propertiesEditor,
                factory, languageInfo, viewEditor, createAction(propertiesEditor.isPropertyDefault(), viewEditor), fieldEditor);
        return bacnetDisplayedFieldUIEditor;
    }

    /**
     * The flag passed in is the property's default flag; the view editor is handed to whichever
     * action is made.
     */
    private AbstractBACnetPmtAction createAction(boolean firstAvailable, final ViewEditor propertiesEditor)
    {
        if (firstAvailable)
            return new AddBACnetPropertyAction(languageInfo, "pmt-add-text", "add.png", null,
                    "pmt-add-tooltip", null, propertiesEditor);
        else
            return new RemoveBACnetPropertyAction(languageInfo, "pmt-remove-text", "remove.png", null,
                    "pmt-remove-tooltip", null, propertiesEditor);
    }
}
