/*
 * Builds the rows of the network variable table. For each enabled, mapped SNVT, it makes one
 * NetworkVariableDisplayedFieldUIEditor per element, up to that SNVT's element count, and each row
 * editor wraps a SnvtElementPropertiesEditor. An element comes from an existing microblock or
 * editor when one exists for its index, and otherwise is created from the LON element definition.
 * Each row is then preselected with the BACnet editor whose parent microblock, object number and
 * property number match the element. Every row shares the collaborators given to the constructor.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.nv;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.BACnetMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.NetworkVariableSnvtGroup;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtElementPropertiesEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponentChangeListener;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.AbstractDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.ViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class NetworkVariableViewPopulator
{
    private Foundation                       foundation;
    private ControlProgramUI                 controlProgramUI;
    private ControlProgram                   controlProgram;
    private PMTUndoLord                      localUndoLord;
    private LanguageInfo                     languageInfo;
    private SwingDisplayedFieldUIComponentFactory factory;
    private SnvtMetaMicroblockContainer      snvtMetaMicroblockContainer;
    /**
     * Passed to each row editor by the second populatePropertyList, which replaces it only when it
     * builds at least one BACnet editor; otherwise the earlier value stays.
     */
    private MappableBACnetProperties         mappableBACnetProperties;
    private BACnetEditorPopulator            baCnetEditorPopulator;
    private ViewEditor                       viewEditor;
    private DisplayedFieldUIComponentChangeListener listener;

    /**
     * Only stores the collaborators, and no rows exist until a populatePropertyList method runs.
     */
    public NetworkVariableViewPopulator(Foundation foundation, ControlProgramUI controlProgramUI, ControlProgram controlProgram, PMTUndoLord localUndoLord, LanguageInfo languageInfo, SwingDisplayedFieldUIComponentFactory factory, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer, DisplayedFieldUIComponentChangeListener listener, MappableBACnetProperties mappableBACnetProperties, BACnetEditorPopulator baCnetEditorPopulator, ViewEditor viewEditor)
    {
        this.foundation = foundation;
        this.controlProgramUI = controlProgramUI;
        this.controlProgram = controlProgram;
        this.localUndoLord = localUndoLord;
        this.languageInfo = languageInfo;
        this.factory = factory;
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;
        this.mappableBACnetProperties = mappableBACnetProperties;
        this.listener = listener;
        this.baCnetEditorPopulator = baCnetEditorPopulator;
        this.viewEditor = viewEditor;
    }

    /**
     * Appends rows without clearing the list, takes element microblocks from the map built from
     * mappableMicroblocks, and hands the mappableBACnetProperties argument, not the field, to each
     * row editor.
     */
    public void populatePropertyList(ReorderableList<NetworkVariableDisplayedFieldUIEditor> networkVariableTableProperties, List<MicroblockWithLogicList> mappableMicroblocks, MappableBACnetProperties mappableBACnetProperties, List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors)
    {
        // The container is initialized before its enabled SNVTs and element map are read.
        snvtMetaMicroblockContainer.initialize();
        List<SnvtMetaPropertiesEditor> mappedSnvts = snvtMetaMicroblockContainer.getEnabledMappedSnvts();
        // Keyed by SNVT identifier, then by element index; an SNVT with no mapped elements has no
        // entry, so the lookup below gives null.
        Map<Long, Map<Integer, MetaMicroblockInstance>> snvtElementMap = snvtMetaMicroblockContainer.createSNVTElementMap(mappableMicroblocks);

        for (SnvtMetaPropertiesEditor snvtMetaPropertiesEditor : mappedSnvts)
        {
            Long snvtIdentifier = snvtMetaPropertiesEditor.getSnvtIdentifier();
            Map<Integer, MetaMicroblockInstance> mappedElements = snvtElementMap.get(snvtIdentifier);
            String elementCountStr = snvtMetaPropertiesEditor.getElementCount().getValue();

            // A non-numeric count throws NumberFormatException and ends the whole population,
            // while a count of 0 adds no rows for this SNVT.
            Integer count = Integer.parseInt(elementCountStr);
            NetworkVariableSnvtGroup networkVariableSnvtGroup = new NetworkVariableSnvtGroup(snvtMetaPropertiesEditor);

            for (int i = 0; i < count; i++)
            {
                // A missing map or index yields null, so a fresh element microblock is built; e.g.
                // count 3 with only elements 0 and 2 mapped creates a new element for index 1.
                MetaMicroblockInstance elementMeta = mappedElements != null ? mappedElements.get(i) : null;
                SnvtElementPropertiesEditor snvtElementProperty = createSnvtElementProperty(elementMeta);
                // Index and parent SNVT are set before the row editor is built, so it receives an
                // element that already carries its position and owner.
                snvtElementProperty.getSnvtElementIndex().setValue(Integer.toString(i));
                snvtElementProperty.setParentSnvtEditor(snvtMetaPropertiesEditor);

                NetworkVariableDisplayedFieldUIEditor displayedFieldUIEditor = new NetworkVariableDisplayedFieldUIEditor(snvtMetaMicroblockContainer, languageInfo, snvtMetaPropertiesEditor.getEditor(), factory, localUndoLord, networkVariableSnvtGroup, snvtElementProperty,listener, mappableBACnetProperties, foundation.getChoiceLord());
                // With no matching BACnet editor the row is added without a selection.
                setSelectedBACnetProperty(baCnetDisplayedFieldUIEditors, snvtElementProperty, displayedFieldUIEditor);
                networkVariableTableProperties.add(displayedFieldUIEditor);
            }
        }
    }

    /**
     * Rebuilds the list from scratch, reusing the element editors each SNVT already holds and
     * using the container argument rather than the field.
     */
    public void populatePropertyList(List<AbstractDisplayedFieldUIEditor> networkVariableTableProperties, List<BACnetMetaPropertiesEditor> baCnetMetaPropertiesEditors, SnvtMetaMicroblockContainer snvtMetaMicroblockContainer)
    {
        // BACnet editors are built first because both the mappable property set and the per-row
        // matching need them.
        List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors = createBACnetUIEditors(baCnetMetaPropertiesEditors);
        if (!baCnetDisplayedFieldUIEditors.isEmpty())
        {
            mappableBACnetProperties = new MappableBACnetProperties(baCnetDisplayedFieldUIEditors);
        }
        // Cleared only after the BACnet editors were built, so an exception there leaves the old
        // rows in place.
        networkVariableTableProperties.clear();

        // one table row per element of each enabled, mapped snvt
        List<SnvtMetaPropertiesEditor> mappedSnvts = snvtMetaMicroblockContainer.getEnabledMappedSnvts();
        for (SnvtMetaPropertiesEditor snvtMetaPropertiesEditor : mappedSnvts)
        {
            String elementCountStr = snvtMetaPropertiesEditor.getElementCount().getValue();

            Integer count = Integer.parseInt(elementCountStr);
            NetworkVariableSnvtGroup networkVariableSnvtGroup = new NetworkVariableSnvtGroup(snvtMetaPropertiesEditor);
            // Elements are found by their stored index, not their list position, so gaps or
            // reordering still resolve correctly.
            List<SnvtElementPropertiesEditor> elementPropertiesEditors = snvtMetaPropertiesEditor.getElementPropertiesEditors();
            for (int i = 0; i < count; i++)
            {
                SnvtElementPropertiesEditor snvtElementProperty = getOrCreateSnvtElementProperty(elementPropertiesEditors, i);
                snvtElementProperty.getSnvtElementIndex().setValue(Integer.toString(i));
                snvtElementProperty.setParentSnvtEditor(snvtMetaPropertiesEditor);

                NetworkVariableDisplayedFieldUIEditor displayedFieldUIEditor = new NetworkVariableDisplayedFieldUIEditor(snvtMetaMicroblockContainer, languageInfo, snvtMetaPropertiesEditor.getEditor(), factory, localUndoLord, networkVariableSnvtGroup, snvtElementProperty,listener, mappableBACnetProperties, foundation.getChoiceLord());
                setSelectedBACnetProperty(baCnetDisplayedFieldUIEditors, snvtElementProperty, displayedFieldUIEditor);
                networkVariableTableProperties.add(displayedFieldUIEditor);
            }
        }
    }

    /**
     * One BACnet row editor per meta properties editor, in input order, each built with its own
     * parent; empty input gives an empty list.
     */
    private List<BACnetDisplayedFieldUIEditor> createBACnetUIEditors(List<BACnetMetaPropertiesEditor> baCnetMetaPropertiesEditors)
    {
        List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors = new ArrayList<>();
        for (BACnetMetaPropertiesEditor baCnetMetaPropertiesEditor : baCnetMetaPropertiesEditors)
        {
            baCnetDisplayedFieldUIEditors.add(baCnetEditorPopulator.createBACnetMappableTableProperty(baCnetMetaPropertiesEditor, viewEditor, baCnetMetaPropertiesEditor.getParent()));
        }
        return baCnetDisplayedFieldUIEditors;
    }

    /**
     * Copies the first matching BACnet editor onto the row editor as its selection and returns it,
     * or null when none matches.
     */
    private BACnetDisplayedFieldUIEditor setSelectedBACnetProperty(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors, SnvtElementPropertiesEditor snvtElementProperty, NetworkVariableDisplayedFieldUIEditor displayedFieldUIEditor)
    {
        BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = getMatchingBACnetDisplayedFieldUIEditor(baCnetDisplayedFieldUIEditors, snvtElementProperty);
        if (baCnetDisplayedFieldUIEditor != null)
        {
            displayedFieldUIEditor.setSelectedBACnetProperty(baCnetDisplayedFieldUIEditor);
        }
        return baCnetDisplayedFieldUIEditor;
    }

    /**
     * Returns the first editor whose stored index parses to the requested one. If none does, it
     * returns a new element backed by a fresh microblock, and that element is not added to
     * elementPropertiesEditors.
     */
    private SnvtElementPropertiesEditor getOrCreateSnvtElementProperty(List<SnvtElementPropertiesEditor> elementPropertiesEditors, int index)
    {
        for (SnvtElementPropertiesEditor elementPropertiesEditor : elementPropertiesEditors)
        {
            // An unparsable index only excludes that editor instead of aborting the scan.
            try
            {
                int elementIndex = Integer.parseInt(elementPropertiesEditor.getSnvtElementIndex().getValue());
                if (elementIndex != index)
                {
                    continue;
                }
                return elementPropertiesEditor;
            }
            catch (Exception ex)
            {
                // skip elements without a valid index
            }
        }
        return createSnvtElementProperty(null);
    }

    /**
     * Pairs the given element microblock, or one newly created from the LON element definition for
     * the current value set identifier, with its parent and the control program's logic list.
     */
    private SnvtElementPropertiesEditor createSnvtElementProperty(@Nullable MetaMicroblockInstance metaMicroblock)
    {
        MetaMicroblockDefinitionInstance definition = (MetaMicroblockDefinitionInstance) foundation.getRootLibrarian().getDefinition(MetaContextID.LON_ELEMENT.getName());
        if (metaMicroblock == null)
        {
            metaMicroblock = (MetaMicroblockInstance) definition.createMicroblock(controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier());
        }
        MicroblockWithLogicList mbWitList = new MicroblockWithLogicList(metaMicroblock.getParent(), controlProgram.getLogicBlock().getLogicList());

        return new SnvtElementPropertiesEditor(mbWitList, metaMicroblock, foundation, controlProgram, controlProgramUI.createDisplayedFieldEditorInfo(), localUndoLord);
    }

    /**
     * Returns the first BACnet editor on the element's parent microblock whose object index equals
     * the element's object number. Its selected property, turned into a number by
     * BACnetPropertyLookup for that microblock's definition, must also equal the element's
     * property. Otherwise it returns null.
     */
    private BACnetDisplayedFieldUIEditor getMatchingBACnetDisplayedFieldUIEditor(List<BACnetDisplayedFieldUIEditor> baCnetDisplayedFieldUIEditors, SnvtElementPropertiesEditor snvtElementProperty)
    {
        for (BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor : baCnetDisplayedFieldUIEditors)
        {
            // Only editors on the same parent microblock are compared, so numbers from other
            // microblocks never match.
            if (snvtElementProperty.getParent().equals(baCnetDisplayedFieldUIEditor.getParentMicroblock()))
            {
                int bacnetObjIndex = baCnetDisplayedFieldUIEditor.getBACnetObjectIndex();
                String propertyName = baCnetDisplayedFieldUIEditor.getSelectedPropertyAsString();
                MicroblockWithLogicList microblockWithLogicList = baCnetDisplayedFieldUIEditor.getParentMicroblock();
                int propertyNumber = BACnetPropertyLookup.lookup(microblockWithLogicList.getMicroblock().getDefinitionName(), propertyName);
                String objNumStr = snvtElementProperty.getObjectNumber().getValue();
                String propertyStr = snvtElementProperty.getProperty().getValue();

                // Non-numeric values throw NumberFormatException here, uncaught, ending the
                // populate call in progress.
                int objNumber = Integer.valueOf(objNumStr);
                int propertyId = Integer.valueOf(propertyStr);

                // Both numbers must agree; e.g. object index 3 with a property looking up to 85
                // matches an element holding "3" and "85", not "3" and "86".
                if (bacnetObjIndex == objNumber && propertyNumber == propertyId)
                {
                    return baCnetDisplayedFieldUIEditor;
                }
            }
        }
        return null;
    }

}
