/*
 * Rebuilds the Modbus row list so it tracks the BACnet-mapped rows. Each BACnet row must be
 * network-visible and have a positive object instance. For such a row the code first reuses the
 * Modbus row already tied to that BACnet editor. Failing that, it looks on the same microblock for
 * a Modbus meta microblock whose object number and property match, and failing that it creates a
 * new Modbus meta microblock from the library definition and attaches it. A snapshot of the old
 * rows is taken before the list is cleared, so reused rows keep their edits while rows no longer
 * backed by a qualifying BACnet row drop out. New rows get their field editor from the
 * ModbusViewEditor passed in.
 */
package com.callazo.logicbuilder.userinterface.pmt.modbus;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.ModbusMetaPropertiesEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Modbus view property list from the BACnet mapped properties.
 */    
public class ModbusViewPopulator {

    /**
     * Collaborators fixed at construction and used to build meta editors, field editors and new
     * meta microblocks.
     */
    protected Foundation foundation;
    protected ControlProgramUI controlProgramUI;
    protected ControlProgram controlProgram;
    protected PMTUndoLord localUndoLord;
    protected InternationalizationLord internationalizationLord;
    protected LanguageInfo languageInfo;
    protected SwingDisplayedFieldUIComponentFactory factory;


    public ModbusViewPopulator(Foundation foundation, ControlProgramUI controlProgramUI, ControlProgram controlProgram, PMTUndoLord localUndoLord,
                               InternationalizationLord internationalizationLord, LanguageInfo languageInfo, SwingDisplayedFieldUIComponentFactory factory) {
        this.foundation = foundation;
        this.controlProgramUI = controlProgramUI;
        this.controlProgram = controlProgram;
        this.localUndoLord = localUndoLord;
        this.internationalizationLord = internationalizationLord;
        this.languageInfo = languageInfo;
        this.factory = factory;
    }


    /**
     * Add a properties editor list of properties from the BACnet mapped view. Update the modbus table properties list with this new list, without
     * duplication. If an item has not changed, then leave it untouched.
     *
     * @param propertiesEditor - the Modbus view editor used to create field editors.
     * @param displayedFieldUIEditors - the list of Modbus table properties to rebuild.
     * @param baCnetDisplayedFieldUIEditors - the list of BACnet meta data that has been mapped.
     */
    public void populateModbusViewList(final ModbusViewEditor propertiesEditor,
                                       final ReorderableList<ModbusDisplayedFieldUIEditor> displayedFieldUIEditors,
                                       final List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors) {

        //Clone the list before we start removing the mapped items

        List<ModbusDisplayedFieldUIEditor> clonedList = new ArrayList<ModbusDisplayedFieldUIEditor>();
        // The snapshot is needed because the same list is cleared below; without it no existing
        // row could be found for reuse.
        clonedList.addAll(displayedFieldUIEditors);

        // From here the list is refilled in the order of the BACnet rows, so any old row that is
        // not matched again is dropped.
        displayedFieldUIEditors.clear();

        // A null or empty BACnet list leaves the Modbus list empty.
        if (baCnetDisplayedFieldUIEditors != null && !baCnetDisplayedFieldUIEditors.isEmpty()) {

            for (BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor : baCnetDisplayedFieldUIEditors) {

                ModbusDisplayedFieldUIEditor tableProperty;

                String objIdStr = baCnetDisplayedFieldUIEditor.getObjectInstance().getDisplayedField().getValue();
                int objId;
                
                // Text that does not parse becomes 0, e.g. "12" gives 12 while "x" gives 0, and a
                // row with 0 is skipped by the check below.
                try {
                    objId = Integer.parseInt(objIdStr);
                } catch (Exception e) {
                    objId = 0;
                }

                //Only map bacnet properties that are network-visible

                if (baCnetDisplayedFieldUIEditor.isNetworkVisible() && objId > 0) {
                    // Reuse is by BACnet editor equality, so an unchanged mapping keeps its Modbus
                    // row and the values entered in it.
                    tableProperty = getExistingTableProperty(clonedList, baCnetDisplayedFieldUIEditor);

                    if (tableProperty != null) {
                        displayedFieldUIEditors.add(tableProperty);
                    } else {

                        MicroblockWithLogicList mappableMicroblock = baCnetDisplayedFieldUIEditor.getParentMicroblock();
                        Microblock microblock = mappableMicroblock.getMicroblock();
                        // Modbus meta microblocks already on this microblock are searched first,
                        // so an earlier saved mapping is picked up rather than duplicated.
                        List<MetaMicroblockInstance> metaMicroblockList = microblock.getMetaMicroblocks(MetaContextID.MODBUS);

                        ModbusMetaPropertiesEditor modbusMetaPropertiesEditor = createMatchingMetaProperty(mappableMicroblock,
                                                                                                           baCnetDisplayedFieldUIEditor,
                                                                                                           metaMicroblockList);

                        // A matching meta microblock is wrapped as it is; nothing new is attached
                        // to the microblock in this branch.
                        if (modbusMetaPropertiesEditor != null) {
                            createModbusMappedProperty(propertiesEditor, displayedFieldUIEditors, baCnetDisplayedFieldUIEditor,
                                                       modbusMetaPropertiesEditor);
                        } else {

                            // The Modbus meta definition is fetched from the root librarian by the
                            // Modbus context name and cast to the meta definition type.
                            MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian()
                                                                                                                       .getDefinition(
                                                                                                                                      MetaContextID.MODBUS.getName());


                            // The new instance is created for the current value set.
                            MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) definition.createMicroblock(
                                                                                                                         controlProgramUI
                                                                                                                                        .getControlProgramViewInfoLord()
                                                                                                                                        .getCurrentValueSetIdentifier());

                            // Attaching it to the microblock lets a later populate call find it
                            // through getMetaMicroblocks instead of creating another.
                            microblock.addMetaMicroblock(metaMicroblock);

                            createModbusMappedProperty(propertiesEditor, displayedFieldUIEditors, baCnetDisplayedFieldUIEditor,
                                                       metaMicroblock);
                        }
                    }
                }
            }
        }
    }



    /**
     * Check to find a modbus property editor for an existing mapped BACnet property.
     *
     * @param clonedList - the current list of modbus properties that may be matched.
     * @param baCnetDisplayedFieldUIEditor - the BAcnet property associated with the modbus property to be found.
     * @return the matching modbus property, or null if none is found.
     */
    private ModbusDisplayedFieldUIEditor getExistingTableProperty(final List<ModbusDisplayedFieldUIEditor> clonedList,
                                                                  final BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor) {
        // Returns the first row whose stored BACnet editor equals the given one, or null; equals
        // is called on the given editor, so a row holding a null editor simply does not match.
        ModbusDisplayedFieldUIEditor tableProperty;

        for (ModbusDisplayedFieldUIEditor tempTableProperty : clonedList) {

            if (baCnetDisplayedFieldUIEditor.equals(tempTableProperty.getBaCnetDisplayedFieldUIEditor())) {
                tableProperty = tempTableProperty;
                return tableProperty;
            }
        }
        return null;
    }

    /**
     * Loop through the existing meta property instances and match on BACnet object
     * index and property code.
     *
     * @param microblockWithLogicList
     * @param baCnetDisplayedFieldUIEditor
     * @param listToSearch
     * @return the matching meta properties editor, or null if none matches.
     */
    private ModbusMetaPropertiesEditor createMatchingMetaProperty(final MicroblockWithLogicList microblockWithLogicList,
                                                                  final BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                                                  final List<MetaMicroblockInstance> listToSearch) {

        // Returns null for a null or empty list, which makes the caller create a new meta
        // microblock.
        if (listToSearch != null && !listToSearch.isEmpty()) {
            int bacnetObjIndex = baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();
            String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();
            // The selected property name is turned into a number through the microblock's
            // definition name, so it can be compared with the numeric property stored on each meta
            // microblock.
            int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(),
                                                             propertyName);

            for (MetaMicroblockInstance metaMicroblockInstance : listToSearch) {
                // A meta properties editor is built for every candidate only to read its object
                // number and property; only the matching one is returned.
                ModbusMetaPropertiesEditor modbusMetaPropertiesEditor = new ModbusMetaPropertiesEditor(microblockWithLogicList,
                                                                                                       metaMicroblockInstance,
                                                                                                       foundation, controlProgram,
                                                                                                       controlProgramUI.createDisplayedFieldEditorInfo(),
                                                                                                       localUndoLord);

                String objectIndexStr = modbusMetaPropertiesEditor.getObjectNumber().getValue();
                String propertyStr = modbusMetaPropertiesEditor.getProperty().getValue();

                // These parses have no fallback, so a non-numeric stored value ends
                // populateModbusViewList with a NumberFormatException.
                int objectIndex = Integer.valueOf(objectIndexStr);
                int propertyID = Integer.valueOf(propertyStr);
                // Both values must agree, e.g. object index 7 with property number 42 matches only
                // a meta microblock storing "7" and "42"; the first such one wins.
                if (bacnetObjIndex == objectIndex && propertyNumber == propertyID) {

                    return modbusMetaPropertiesEditor;
                }
            }

        }

        return null;

    }


    /**
     * Create a MODBUS table property from BACnet mapped data.
     *
     * @param displayedFieldUIEditorList   - the list to add the modbus property to.
     * @param baCnetDisplayedFieldUIEditor - the base BACnet property.
     */
    private void createModbusMappedProperty(final ModbusViewEditor propertiesEditor,
                                            final List<ModbusDisplayedFieldUIEditor> displayedFieldUIEditorList,
                                            final BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                            final ModbusMetaPropertiesEditor modbusMetaPropertiesEditor) {


        // Used when a meta properties editor already exists, either found by the match search or
        // built by the overload below.
        MicroblockWithLogicList microblockWithLogicList = baCnetDisplayedFieldUIEditor.getParentMicroblock();
        MetaMicroblockInstance metaMicroblock = modbusMetaPropertiesEditor.getMetaMicroblock();

        // The field editor is made by the view editor for the meta microblock, using the parent
        // microblock's logic list and the current value set.
        MicroblockInstanceDisplayedFieldEditor editor =
                                                        propertiesEditor.createDisplayFieldEditor(foundation.getServiceDirector(),
                                                                                                  localUndoLord,
                                                                                                  controlProgramUI.createDisplayedFieldEditorInfo(),
                                                                                                  controlProgramUI.getControlProgramViewInfoLord()
                                                                                                                  .getCurrentValueSetIdentifier(),
                                                                                                  microblockWithLogicList.getLogicList(),
                                                                                                  metaMicroblock);

        // The row keeps the BACnet editor, which getExistingTableProperty compares on the next
        // populate, along with the meta editor.
        ModbusDisplayedFieldUIEditor modbusDisplayedFieldUIEditor = new ModbusDisplayedFieldUIEditor(microblockWithLogicList,
                                                                                                     editor,
                                                                                                     factory,
                                                                                                     languageInfo,
                                                                                                     baCnetDisplayedFieldUIEditor,
                                                                                                     modbusMetaPropertiesEditor,
                                                                                                     localUndoLord);

        // Appended at the end, so rows follow the order of the BACnet input.
        displayedFieldUIEditorList.add(modbusDisplayedFieldUIEditor);
    }


    /**
     * Overload for a newly created meta microblock: it wraps the microblock in a meta properties
     * editor, then delegates to the overload above.
     */
    private void createModbusMappedProperty(final ModbusViewEditor propertiesEditor,
                                            final List<ModbusDisplayedFieldUIEditor> displayedFieldUIEditorList,
                                            final BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                            final MetaMicroblockInstance metaMicroblock) {

        // The parent microblock comes from the BACnet row, so the new editor is tied to the same
        // microblock the meta microblock was attached to.
        MicroblockWithLogicList microblockWithLogicList = baCnetDisplayedFieldUIEditor.getParentMicroblock();

        ModbusMetaPropertiesEditor modbusMetaPropertiesEditor =
                                                                new ModbusMetaPropertiesEditor(microblockWithLogicList,
                                                                                               metaMicroblock, foundation,
                                                                                               controlProgram,
                                                                                               controlProgramUI.createDisplayedFieldEditorInfo(),
                                                                                               localUndoLord);

        createModbusMappedProperty(propertiesEditor, displayedFieldUIEditorList, baCnetDisplayedFieldUIEditor, modbusMetaPropertiesEditor);

    }
}
