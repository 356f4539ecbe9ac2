/*
 * Builds the LonWorks rows of a BACnet properties view. Each BACnet editor that is network visible
 * and has a positive object instance gets one row. The row reuses a LON_ELEMENT meta microblock
 * whose stored object number and property id match the BACnet object index and property, or else
 * gets a fresh SNVT editor pair from the shared container. Rows are appended to the caller's
 * reorderable list in input order. The control program's modified flag and type are saved before
 * this work and written back after it. The SnvtMetaMicroblockContainer is reinitialized at the
 * start of each pass and is shared by every row built in it.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtElementPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.util.List;

/**
 * Creates DisplayedFieldUIEditor's from the BACnet attributes
 */
public class LonworksBACnetViewPopulator
{
    /**
     * Fixed at construction: foundation supplies the service director for display field editors,
     * and controlProgramUI supplies editor info and the current value set identifier.
     */
    private Foundation foundation;
    private ControlProgramUI controlProgramUI;
    private ControlProgram controlProgram;
    /**
     * Passed to every editor and row this class creates.
     */
    private PMTUndoLord localUndoLord;
    private LanguageInfo languageInfo;
    private SwingDisplayedFieldUIComponentFactory factory;
    /**
     * Reinitialized on each populate pass; it creates new SNVT editors and finds existing ones by
     * SNVT id.
     */
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;

    /**
     * Snapshot of the control program's modified flag and type, written by storeModifiedState and
     * read back by restoreModifiedState; it only has meaning within one populatePropertyList call.
     */
    private boolean controlProgramModified;
    private int modifiedType;

    /**
     * Constructor
     *
     * @param foundation Foundation
     * @param controlProgramUI ControlProgramUI
     * @param controlProgram ControlProgram
     * @param localUndoLord PMTUndoLord
     * @param languageInfo LanguageInfo
     * @param factory SwingDisplayedFieldUIComponentFactory
     * @param snvtMetaMicroblockContainer SnvtMetaMicroblockContainer
     */
    public LonworksBACnetViewPopulator(Foundation foundation,
                                       ControlProgramUI controlProgramUI,
                                       ControlProgram controlProgram,
                                       PMTUndoLord localUndoLord,
                                       LanguageInfo languageInfo,
                                       SwingDisplayedFieldUIComponentFactory factory,
                                       SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        this.foundation = foundation;
        this.controlProgramUI = controlProgramUI;
        this.controlProgram = controlProgram;
        this.localUndoLord = localUndoLord;
        this.languageInfo = languageInfo;
        this.factory = factory;
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
    }

    /**
     * Populates the properties layout with DisplayedFieldUIEditor's.
     *
     * An attempt will be made to retain the mapping from the BACnet attribute to a Lonworks SNVT.
     *
     * @param viewEditor LonworksBACnetViewEditor
     * @param baCnetDisplayedFieldUIEditors List
     * @param lonworksBACnetDisplayedFieldUIEditors ReorderableList
     */
    public void populatePropertyList(LonworksBACnetViewEditor viewEditor,
                                     List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors,
                                     ReorderableList<LonworksBACnetDisplayedFieldUIEditor> lonworksBACnetDisplayedFieldUIEditors) {
        // Snapshot taken first, so whatever modified state the steps below leave behind is
        // replaced by the state from before the call.
        storeModifiedState();
        // The shared container is reset before any row asks it for SNVT editors.
        snvtMetaMicroblockContainer.initialize();
        // The output list is emptied even when the input is null or empty, so the view then shows
        // no rows.
        lonworksBACnetDisplayedFieldUIEditors.clear();

        if (baCnetDisplayedFieldUIEditors != null && ! baCnetDisplayedFieldUIEditors.isEmpty()) {
            for (BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor : baCnetDisplayedFieldUIEditors) {
                String value = baCnetDisplayedFieldUIEditor.getObjectInstance().getDisplayedField().getValue();
                int objId;
                try {
                    // The displayed value is the BACnet object instance; a null or non-integer
                    // value makes parseInt throw, which counts as 0 and so excludes the editor.
                    objId = Integer.parseInt(value);
                } catch (Exception e) {
                    objId = 0;
                }
                // For example, a visible editor with value "12" gets a row, while "0", "-3" or
                // "abc" gets none.
                if (baCnetDisplayedFieldUIEditor.isNetworkVisible() && objId > 0) {
                    createTableProperty(viewEditor, lonworksBACnetDisplayedFieldUIEditors, baCnetDisplayedFieldUIEditor);
                }
            }
        }
        restoreModifiedState();
    }

    private void restoreModifiedState() {
        // A modified type of 0 is taken to mean no recorded modification, so the program is
        // cleared; otherwise the saved flag and type are put back together.
        if (modifiedType == 0) {
            controlProgram.clearModified();
        } else {
            controlProgram.setModified(controlProgramModified, modifiedType);
        }
    }

    private void storeModifiedState() {
        controlProgramModified = controlProgram.isModified();
        modifiedType = controlProgram.getModifiedType();
    }

    /**
     * Builds one row: it reuses a matching LON element meta microblock when there is one, and
     * otherwise starts a new SNVT editor pair.
     */
    private void createTableProperty(LonworksBACnetViewEditor viewEditor,
                                     ReorderableList<LonworksBACnetDisplayedFieldUIEditor> lonworksBACnetDisplayedFieldUIEditors,
                                     BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor) {
        MicroblockWithLogicList mappableMicroblock = baCnetDisplayedFieldUIEditor.getParentMicroblock();
        Microblock microblock = mappableMicroblock.getMicroblock();

        // These existing LON element meta microblocks are the candidates for a previously stored
        // mapping.
        List<MetaMicroblockInstance> metaMicroblockList = microblock.getMetaMicroblocks(MetaContextID.LON_ELEMENT);

        SnvtElementPropertiesEditor snvtElementProperty = createMatchingMetaProperty(mappableMicroblock,
                baCnetDisplayedFieldUIEditor,
                metaMicroblockList);

        if (snvtElementProperty != null) {
            createMappedProperty(viewEditor, lonworksBACnetDisplayedFieldUIEditors, baCnetDisplayedFieldUIEditor, snvtElementProperty);
        } else {
            // It's possible that a there is a matching metamicroblock but mismatched with the BACnet object as input.
            // Otherwise, we have a guess for the SNVT type so we can have a meta microblock in place
            if (metaMicroblockList.size() == 1) {
                // With exactly one LON element meta microblock and no match, that single entry is
                // removed before the new editor is made; with two or more, all are left in place.
                microblock.clearMetaMicroblocks(MetaContextID.LON_ELEMENT);
            }
            createNewEditor(lonworksBACnetDisplayedFieldUIEditors, baCnetDisplayedFieldUIEditor);
        }
    }

    /**
     * Creates an unmapped row: a new SNVT meta editor, plus an element editor derived from the
     * BACnet meta properties editor and linked to it; the meta editor's own field editor becomes
     * the row's editor. The row is appended at the end of the list.
     */
    private void createNewEditor(ReorderableList<LonworksBACnetDisplayedFieldUIEditor> lonworksBACnetDisplayedFieldUIEditors,
                                 BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor) {
        SnvtMetaPropertiesEditor snvtMetaPropertiesEditor = snvtMetaMicroblockContainer.createSnvtMetaProperty();
        SnvtElementPropertiesEditor snvtElementProperty = snvtMetaMicroblockContainer.createSnvtElementProperty(baCnetDisplayedFieldUIEditor.getBaCnetMetaPropertiesEditor());
        // This is the same parent link that createMappedProperty sets for a SNVT found in the
        // container.
        snvtElementProperty.setParentSnvtEditor(snvtMetaPropertiesEditor);
        LonworksBACnetDisplayedFieldUIEditor tableProperty = new LonworksBACnetDisplayedFieldUIEditor(
                snvtMetaMicroblockContainer, baCnetDisplayedFieldUIEditor.getParentMicroblock(),
                snvtMetaPropertiesEditor.getEditor(), factory, languageInfo, baCnetDisplayedFieldUIEditor,
                snvtMetaPropertiesEditor, snvtElementProperty, localUndoLord);
        lonworksBACnetDisplayedFieldUIEditors.add(tableProperty);
    }


    /**
     * Returns the first candidate, in list order, whose stored object number equals the BACnet
     * object index and whose stored property id equals the looked-up property number. It returns
     * null for a null or empty list, or when nothing matches.
     */
    private SnvtElementPropertiesEditor createMatchingMetaProperty(MicroblockWithLogicList microblockWithLogicList,
                                                                   BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                                                   List<MetaMicroblockInstance> listToSearch) {
        if (listToSearch != null && ! listToSearch.isEmpty()) {
            int bacnetObjIndex = baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();
            String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();
            // Looked up once outside the loop, since it depends only on the microblock's
            // definition name and the selected property name.
            int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName);

            for (MetaMicroblockInstance metaMicroblockInstance : listToSearch) {
                // A fresh element editor is built for each candidate just to read its stored
                // values; editors for candidates that do not match are dropped.
                SnvtElementPropertiesEditor snvtElementProperty = new SnvtElementPropertiesEditor(microblockWithLogicList,
                        metaMicroblockInstance,
                        foundation,
                        controlProgram,
                        controlProgramUI.createDisplayedFieldEditorInfo(),
                        localUndoLord);
                String objNumStr = snvtElementProperty.getObjectNumber().getValue();
                String propertyStr = snvtElementProperty.getProperty().getValue();

                // A stored object number or property that is null or not numeric cannot match,
                // so that meta microblock is skipped.
                int objNumber;
                int propertyId;
                try {
                    objNumber = Integer.valueOf(objNumStr);
                    propertyId = Integer.valueOf(propertyStr);
                } catch (NumberFormatException e) {
                    continue;
                }

                // Example: a BACnet object index of 3 with a property that looks up to 7 matches a
                // candidate storing "3" and "7"; a candidate storing "3" and "8" is passed over.
                if (bacnetObjIndex == objNumber && propertyNumber == propertyId) {
                    return snvtElementProperty;
                }
            }
        }

        // Also reached when every candidate was skipped for non-numeric values.
        return null;
    }

    /**
     * Builds a row for a matched meta microblock. The row's editor is a display field editor from
     * the view editor, created over that meta microblock and the microblock's logic list at the
     * current value set. The row needs the container to already hold a SNVT meta editor for the
     * element's SNVT id.
     */
    private void createMappedProperty(LonworksBACnetViewEditor viewEditor,
                                      ReorderableList<LonworksBACnetDisplayedFieldUIEditor> lonworksBACnetDisplayedFieldUIEditors,
                                      BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor,
                                      SnvtElementPropertiesEditor snvtElementProperty) {
        MicroblockWithLogicList microblockWithLogicList = baCnetDisplayedFieldUIEditor.getParentMicroblock();
        MetaMicroblockInstance metaMicroblock = snvtElementProperty.getMetaMicroblock();

        MicroblockInstanceDisplayedFieldEditor editor = viewEditor.createDisplayFieldEditor(foundation.getServiceDirector(),
                localUndoLord,
                controlProgramUI.createDisplayedFieldEditorInfo(),
                controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier(),
                microblockWithLogicList.getLogicList(),
                metaMicroblock);

        // Looks up the SNVT meta editor for the stored SNVT id in the container initialized at the
        // start of this pass; null means the container has none for that id.
        SnvtMetaPropertiesEditor snvtMetaPropertiesEditor = snvtMetaMicroblockContainer.getSnvtMetaProperty(snvtElementProperty.getSnvtIdAsNumber());
        if (snvtMetaPropertiesEditor != null) {
            snvtElementProperty.setParentSnvtEditor(snvtMetaPropertiesEditor);
            LonworksBACnetDisplayedFieldUIEditor tableProperty = new LonworksBACnetDisplayedFieldUIEditor(
                    snvtMetaMicroblockContainer, microblockWithLogicList,
                    editor, factory,
                    languageInfo, baCnetDisplayedFieldUIEditor,
                    snvtMetaPropertiesEditor, snvtElementProperty,
                    localUndoLord);
            lonworksBACnetDisplayedFieldUIEditors.add(tableProperty);
        } else {
            // It's possible that a there is a matching metamicroblock but mismatched with the BACnet object as input.
            // Otherwise, we have a guess for the SNVT type so we can have a meta microblock in place
            Microblock microblock = microblockWithLogicList.getMicroblock();
            // Uses the same rule as createTableProperty: only a lone LON element meta microblock
            // is cleared before falling back to a new editor.
            if (microblock.getMetaMicroblocks(MetaContextID.LON_ELEMENT).size() == 1) {
                microblock.clearMetaMicroblocks(MetaContextID.LON_ELEMENT);
            }
            createNewEditor(lonworksBACnetDisplayedFieldUIEditors, baCnetDisplayedFieldUIEditor);
        }
    }
}
