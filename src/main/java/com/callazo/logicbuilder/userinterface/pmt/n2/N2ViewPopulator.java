package com.callazo.logicbuilder.userinterface.pmt.n2;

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
import com.callazo.logicbuilder.foundation.pmt.editors.N2MetaPropertiesEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles populating the N2 view from the BACnet properties.
 */
public class N2ViewPopulator {
    //need the foundation class for many things
    protected Foundation foundation;

    //control program UI
    protected ControlProgramUI controlProgramUI;

    //the control program that we're currently working inside
    protected ControlProgram controlProgram;

    //the edit lord that is in charge of local UNDO actions
    protected PMTUndoLord localUndoLord;

    //handle to PMT internationalization
    protected InternationalizationLord internationalizationLord;

    //LanguageInfo is the class run-time access to the PMT translations
    protected LanguageInfo languageInfo;

    //the swing factory creates displayed field UI components for us
    protected SwingDisplayedFieldUIComponentFactory factory;


    /**
     * Constructor for the ViewPopulator
     *
     * @param foundation             handle to the foundation for various operations
     * @param controlProgramUI             interface for common interactions with control program UI
     * @param controlProgram       the control program that we're currently working inside of
     * @param localUndoLord      the edit lord that is in charge of LOCAL UNDO actions
     * @param internationalizationLord     handle to PMT internationalization
     * @param languageInfo         LanguageInfo is the class run-time access to the PMT translations
     * @param factory              creates and returns an editable properties for input/management
     */
    public N2ViewPopulator(Foundation foundation,
                           ControlProgramUI controlProgramUI,
                           ControlProgram controlProgram,
                           PMTUndoLord localUndoLord,
                           InternationalizationLord internationalizationLord,
                           LanguageInfo languageInfo,
                           SwingDisplayedFieldUIComponentFactory factory) {
        // All collaborators are kept for building meta editors and table rows later.
        this.foundation = foundation;
        this.controlProgramUI = controlProgramUI;
        this.controlProgram = controlProgram;
        this.localUndoLord = localUndoLord;
        this.internationalizationLord = internationalizationLord;
        this.languageInfo = languageInfo;
        this.factory = factory;
    }

    /**
     * Method to fill the n2DisplayedFieldUIEditorList based on the baCnetDisplayedFieldUIEditorList details
     * @param propertiesEditor view editor used to create the displayed field editors
     * @param baCnetDisplayedFieldUIEditors the list of BACnetDisplayedFieldUIEditors to be used for lookup
     * @param n2DisplayedFieldUIEditors list to be populated
     */
    public void populateN2PropertyList(N2ViewEditor propertiesEditor, List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors, ReorderableList<N2DisplayedFieldUIEditor> n2DisplayedFieldUIEditors) {
        //clone the original list
        List<N2DisplayedFieldUIEditor> clonedList = new ArrayList<N2DisplayedFieldUIEditor>();
        // Existing rows are copied before clearing so they can be reused for BACnet editors that
        // are still present; rows whose editor is gone are dropped.
        clonedList.addAll(n2DisplayedFieldUIEditors);

        //clear the original list since we already have a hard copy
        n2DisplayedFieldUIEditors.clear();

        //validate our BACnetDisplayedFieldUIEditors list is not null and at least has an entry
        if (baCnetDisplayedFieldUIEditors == null || baCnetDisplayedFieldUIEditors.isEmpty()) {
            // The target list is already cleared, so a null or empty input leaves an empty table.
            return;
        }

        //process each property individually looking for ones where the object instance is network visible and the object index is greater than 0
        for (BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor : baCnetDisplayedFieldUIEditors) {
            //get the property object index as a string
            String objIdStr = baCnetDisplayedFieldUIEditor.getObjectInstance().getDisplayedField().getValue();
            // Any unparsable or missing instance counts as 0, which the check below then skips.
            int objId;
            // Catches any exception, including a NumberFormatException from a null or non-numeric
            // value.
            try {
                // Text such as "12" gives 12; "abc" or "" falls back to 0.
                objId = Integer.parseInt(objIdStr);
            } catch (Exception e) {
                // Zero marks the property as unassigned.
                objId = 0;
            }

            //make sure the BACnet object index is valid and we have an object instance
            if (!baCnetDisplayedFieldUIEditor.isNetworkVisible() || (objId <= 0)) {
                //the property is not assigned to a real object instance, skip it
                continue;
            }

            //let's first check our cloned list of N2DisplayedFieldUIEditor to see if there are any items we can match.
            N2DisplayedFieldUIEditor tableProperty = getExistingTableProperty(clonedList, baCnetDisplayedFieldUIEditor);

            //if we found a match (based on the BACnetDisplayedFieldUIEditor attached to this n2 mapped element), add the matching property we generated earlier instead of creating a new one
            if (tableProperty != null) {
                // Reuse keeps the existing row and its editor state instead of building a new one.
                n2DisplayedFieldUIEditors.add(tableProperty);
            }
            //otherwise we handle the creation ourselves
            else {
                //get the parent microblock with logic list
                MicroblockWithLogicList mappableMicroblock = baCnetDisplayedFieldUIEditor.getParentMicroblock();

                //get the microblock
                Microblock microblock = mappableMicroblock.getMicroblock();

                //get a list of meta microblocks for the N2 context ID to see if we can match the metas based on inter-relations
                List<MetaMicroblockInstance> metaMicroblockList = microblock.getMetaMicroblocks(MetaContextID.N2);

                //attempt to find a matching meta property for us to display. match object index # thru property # (relative to microblock)
                N2MetaPropertiesEditor n2MetaPropertiesEditor = createMatchingMetaProperty(mappableMicroblock, baCnetDisplayedFieldUIEditor, metaMicroblockList);

                //if a meta was found with a matching BACnet relation, use it
                if (n2MetaPropertiesEditor != null) {
                    //create n2 mapped property
                    createN2MappedProperty(propertiesEditor, n2DisplayedFieldUIEditors, baCnetDisplayedFieldUIEditor, n2MetaPropertiesEditor);
                }
                //otherwise let's create a new meta microblock and add it to the microblock
                else {
                    //need to find the definition, get the root librarian and look up the definition by package name
                    MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(MetaContextID.N2.getName());

                    //create a new microblock from definition
                    final MetaMicroblockInstance metaMicroblock = (MetaMicroblockInstance) definition.createMicroblock(controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier());

                    //add a new meta microblock to the microblock to n2 mapping
                    microblock.addMetaMicroblock(metaMicroblock);

                    //create n2 mapped property
                    createN2MappedProperty(propertiesEditor, n2DisplayedFieldUIEditors, baCnetDisplayedFieldUIEditor, metaMicroblock);
                }
            }
        }
    }

    /**
     * Finds the N2 table property in the list that is attached to the given BACnetDisplayedFieldUIEditor
     * @return the matching table property, or null if none matches
     */
    private N2DisplayedFieldUIEditor getExistingTableProperty(List<N2DisplayedFieldUIEditor> clonedList, BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor) {
        // Linear search, so populating is quadratic in the row count.
        for (N2DisplayedFieldUIEditor tableProperty : clonedList) {
            // Matched by equals() against the BACnet editor this N2 row was built from.
            if (((Object) baCnetDisplayedFieldUIEditor).equals(tableProperty.getBaCnetDisplayedFieldUIEditor())) {
                // The first match wins.
                return tableProperty;
            }
        }
        // No earlier row exists for this BACnet editor.
        return null;
    }

    /**
     * Method handles searching through the list and looking for a matching meta object that matches inter-relationships to the BACnet properties that need mapped
     *
     * Note: we need to use a light-weight N2MetaPropertiesEditor to hold data items unique to the N2 properties for point mapping
     * and re-instantiate the light weight class every time to read data from the nodes (otherwise data may not be up-to-date).
     *
     * @return the matching meta properties editor, or null if none matches
     */
    private N2MetaPropertiesEditor createMatchingMetaProperty(MicroblockWithLogicList microblockWithLogicList, BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor, List<MetaMicroblockInstance> listToSearch) {
        //validate we have a list to search thru
        if (listToSearch == null || listToSearch.isEmpty()) {
            // No metas yet, so the caller creates one.
            return null;
        }

        //get the object instance number for the bacnet properties editor, we will use this as a lookup value for the relationships
        int bacnetObjIndex = baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();

        //get the currently selected property name
        String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();

        //get the property number relative to this microblock definition
        int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName);

        //iterate thru the list and look for matching items
        for (MetaMicroblockInstance metaMicroblockInstance : listToSearch) {
            //create a n2 meta properties editor, this is an editor class for allowing UI element to do basic searching without instantiating a lot of unnecessary UI nodes (which would slow down this process considerably)
            N2MetaPropertiesEditor n2MetaPropertiesEditor = new N2MetaPropertiesEditor(microblockWithLogicList, metaMicroblockInstance, foundation, controlProgram, controlProgramUI.createDisplayedFieldEditorInfo(), localUndoLord);

            //get the object instance from the n2MetaPropertiesEditor
            String objectIndexStr = n2MetaPropertiesEditor.getObjectNumber().getValue();
            // Both values must hold integer text; Integer.valueOf throws NumberFormatException
            // otherwise, and that is not caught here.
            String propertyStr = n2MetaPropertiesEditor.getProperty().getValue();

            //casting object instance to integer for compare
            int objectIndex = Integer.valueOf(objectIndexStr);

            //same game with property number
            int propertyID = Integer.valueOf(propertyStr);

            //we have a match!
            if (bacnetObjIndex == objectIndex && propertyNumber == propertyID) {
                // A meta matches only when both the object index and the property number are
                // equal.
                return n2MetaPropertiesEditor;
            }
        }

        // No meta has both numbers equal; the caller adds a new meta microblock.
        return null;
    }

    /**
     * Creates an n2 mapped property and adds it to the list
     */
    private void createN2MappedProperty(N2ViewEditor propertiesEditor, List<N2DisplayedFieldUIEditor> displayedFieldUIEditorList, BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor, N2MetaPropertiesEditor n2MetaPropertiesEditor) {
        //retrieve the microblock with logic list thru the normal interface
        MicroblockWithLogicList microblockWithLogicList = baCnetDisplayedFieldUIEditor.getParentMicroblock();

        //retrieve the meta microblock thru the normal n2 meta properties interface
        MetaMicroblockInstance metaMicroblock = n2MetaPropertiesEditor.getMetaMicroblock();

        //create a display field editor for the view property that can write to the backing node data there in memory
        MicroblockInstanceDisplayedFieldEditor editor = propertiesEditor.createDisplayFieldEditor(foundation.getServiceDirector(),
                localUndoLord,
                controlProgramUI.createDisplayedFieldEditorInfo(),
                controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier(),
                microblockWithLogicList.getLogicList(),
                metaMicroblock);

        //create an N2 mapped property entry
        N2DisplayedFieldUIEditor n2DisplayedFieldUIEditor = new N2DisplayedFieldUIEditor(microblockWithLogicList, editor, factory, languageInfo, baCnetDisplayedFieldUIEditor, n2MetaPropertiesEditor, localUndoLord);

        //add the property to our table list
        displayedFieldUIEditorList.add(n2DisplayedFieldUIEditor);
    }


    /**
     * Wrapper for create n2 mapped property
     */
    private void createN2MappedProperty(N2ViewEditor propertiesEditor, List<N2DisplayedFieldUIEditor> displayedFieldUIEditorList, BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor, MetaMicroblockInstance metaMicroblock) {
        //retrieve the microblock with logic list thru the normal interface
        MicroblockWithLogicList microblockWithLogicList = baCnetDisplayedFieldUIEditor.getParentMicroblock();

        //using the normal meta properties interface to tie to the meta-microblock with microblock with logic list
        N2MetaPropertiesEditor n2MetaPropertiesEditor = new N2MetaPropertiesEditor(microblockWithLogicList, metaMicroblock, foundation, controlProgram, controlProgramUI.createDisplayedFieldEditorInfo(), localUndoLord);

        //create the n2 mapped property
        createN2MappedProperty(propertiesEditor, displayedFieldUIEditorList, baCnetDisplayedFieldUIEditor, n2MetaPropertiesEditor);
    }


}
