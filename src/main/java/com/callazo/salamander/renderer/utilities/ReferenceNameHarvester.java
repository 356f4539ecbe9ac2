/*
 * Collects the reference names used by an ICE or equipment definition's logic,
 * sequence-of-operation and graphic definitions into RefNameComparison objects, one per option or
 * one for the whole definition. The public entry points choose the source, and overloaded add
 * helpers resolve each definition before delegating to a leaf overload that extracts and stores
 * the names. For options, the helpers fall back to the parent ICE when the option has no
 * definition of its own. Logic names come from decoding the logic's byte data through the injected
 * MicroblockRetriever, while sequence and graphic names come from static query helpers. Leaf
 * failures are printed and reported as false rather than thrown.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.query.GraphicQuery;
import com.callazo.salamander.foundation.datastore.query.SequenceQuery;
import com.callazo.salamander.foundation.datastore.validate.RefNameComparison;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReferenceNameHarvester {
    /**
     * Instance field rather than a local, so getComparisonList appends to and returns this same
     * list on every call made through one harvester.
     */
    private List<RefNameComparison> comparisonList = new ArrayList<RefNameComparison>();
    /**
     * Supplied at construction and used only by the LogicDef overload of addLogic to decode logic
     * data into microblocks.
     */
    private MicroblockRetriever microblockRetriever;

    public ReferenceNameHarvester(MicroblockRetriever microblockRetriever) {
        this.microblockRetriever = microblockRetriever;
    }

    /**
     * Method to get displayable reference names of an ICE instance
     * @param iceDef the ICE instance
     * @return the list of displayable reference names, optionally may be empty.
     */
    public List<RefNameComparison> getComparisonList(ICEDef iceDef, Locale locale) throws Exception {
        List<OptionDef> optionList = iceDef.getOptions();

        // An ICE with options yields one comparison per option named by its localized display
        // name, otherwise a single comparison named "Default" built from the ICE itself.
        if (iceDef.getHasOption()) {
            for (OptionDef optionDef : optionList) {
                RefNameComparison comparison = new RefNameComparison();
                comparison.setOptionName(optionDef.getDisplayName(locale));

                // Each add call sits in its own if rather than being joined with ||, so all three
                // always run and fill the comparison even after an earlier one succeeds.
                boolean isEmpty = true;
                if (addLogic(comparison, optionDef)) {
                    isEmpty = false;
                }
                if (addSequence(comparison, optionDef, locale)) {
                    isEmpty = false;
                }
                if (addGraphic(comparison, optionDef)) {
                    isEmpty = false;
                }

                // Options that contribute nothing are left out; an ICE with three options where
                // only one has logic or graphics adds a single entry.
                if (!isEmpty) {
                    comparisonList.add(comparison);
                }
            }
        }
        else {
            RefNameComparison comparison = new RefNameComparison();
            comparison.setOptionName("Default");

            boolean isEmpty = true;
            if (addLogic(comparison, iceDef)) {
                isEmpty = false;
            }
            if (addSequence(comparison, iceDef, locale)) {
                isEmpty = false;
            }
            if (addGraphic(comparison, iceDef)) {
                isEmpty = false;
            }

            if (!isEmpty) {
                comparisonList.add(comparison);
            }
        }

        return comparisonList;
    }

    /**
     * Method to get displayable reference names of an Equipment instance
     * @param equipmentDef the Equipment instance
     * @return the comparison object, optionally may be empty.
     */
    public RefNameComparison getComparison(EquipmentDef equipmentDef, Locale locale) throws Exception {
        RefNameComparison comparison = new RefNameComparison();
        comparison.setOptionName("Equipment");

        // Equipment has no sequence of operation here, and the add results are ignored, so the
        // comparison is returned even when it holds no names.
        addLogic(comparison, equipmentDef);
        addGraphic(comparison, equipmentDef);

        return comparison;
    }

    /**
     * Method to get displayable reference names of an ICE instance
     * @param iceDef the ICE instance
     * @return the comparison object, optionally may be empty.
     */
    public RefNameComparison getComparison(ICEDef iceDef, OptionDef optionDef, Locale locale) throws Exception {
        RefNameComparison comparison = new RefNameComparison();

        // A null option means the ICE-level definitions are read directly, mirroring the no-option
        // branch of getComparisonList, but empty comparisons are still returned.
        if (optionDef != null) {
            comparison.setOptionName(optionDef.getDisplayName(locale));

            addLogic(comparison, optionDef);
            addSequence(comparison, optionDef, locale);
            addGraphic(comparison, optionDef);
        }
        else {
            comparison.setOptionName("Default");

            addLogic(comparison, iceDef);
            addSequence(comparison, iceDef, locale);
            addGraphic(comparison, iceDef);
        }

        return comparison;
    }

    private boolean addLogic(RefNameComparison comparison, OptionDef optionDef) {
        boolean added = false;
        LogicDef logicDef = optionDef.getLogicDef();

        // Option-specific logic wins; when the option has none, the parent ICE's logic is used,
        // and if both are null nothing is added.
        if (logicDef != null) {
            logicDef = optionDef.getLogicDef();
        }
        else {
            logicDef = optionDef.getICE().getLogic();
        }

        if (logicDef != null) {
            added = addLogic(comparison, logicDef);
        }

        return added;
    }

    private boolean addLogic(RefNameComparison comparison, ICEDef iceDef) {
        boolean added = false;
        LogicDef logicDef = iceDef.getLogic();

        if (logicDef != null) {
            added = addLogic(comparison, logicDef);
        }

        return added;
    }

    private boolean addLogic(RefNameComparison comparison, EquipmentDef equipmentDef) {
        boolean added = false;
        // Only the base logic identifier is read from equipment, so logic stored under any other
        // identifier is not harvested.
        LogicDef logicDef = equipmentDef.getLogic(LogicIdentifier.base);

        if (logicDef != null) {
            added = addLogic(comparison, logicDef);
        }

        return added;
    }

    public boolean addLogic(RefNameComparison comparison, LogicDef logicDef) {
        boolean added = false;

        try{
            // The logic's raw bytes are wrapped as a stream because the retriever parses a stream,
            // not a byte array.
            InputStream logicSymbol = new ByteArrayInputStream(logicDef.getData());
            List<MicroblockDescriptor> microblocks = microblockRetriever.getMicroblocks(logicSymbol, true, false, false, false, false);
            List<String> logicRefNames = new ArrayList<String>();
            // One name per microblock in retrieval order; a logic with three microblocks yields a
            // three-name list stored under the logic's identifier.
            for (MicroblockDescriptor microblock : microblocks) {
                logicRefNames.add(microblock.getReferenceName());
            }

            // A logic with no microblocks stores nothing and reports false, so it cannot make an
            // otherwise empty option count as non-empty.
            if (!logicRefNames.isEmpty()) {
                comparison.addLogicReferenceNames(logicDef.getIdentifier(), logicRefNames);
                added = true;
            }
        }
        catch (Exception e) {
            added = false;
            e.printStackTrace();
        }

        return added;
    }

    private boolean addSequence(RefNameComparison comparison, OptionDef optionDef, Locale locale) {
        boolean added = false;
        SequenceOfOperationDef sequenceDef = optionDef.getSequenceOfOperationDef();
        // Same fallback as for logic: the option's own sequence, else the parent ICE's sequence,
        // else nothing.
        if (sequenceDef != null) {
            sequenceDef = optionDef.getSequenceOfOperationDef();
        }
        else {
            sequenceDef = optionDef.getICE().getSequenceOfOperation();
        }

        if (sequenceDef != null) {
            added = addSequence(comparison, sequenceDef, locale);
        }

        return added;
    }

    private boolean addSequence(RefNameComparison comparison, ICEDef iceDef, Locale locale) {
        boolean added = false;
        SequenceOfOperationDef sequenceDef = iceDef.getSequenceOfOperation();

        if (sequenceDef != null) {
            added = addSequence(comparison, sequenceDef, locale);
        }

        return added;
    }

    private boolean addSequence(RefNameComparison comparison, SequenceOfOperationDef sequenceDef, Locale locale) {
        boolean added = false;

        try{
            // Unlike logic, the names are stored and true is returned whenever the query succeeds,
            // even if it returns no names.
            comparison.addSequenceReferenceNames(sequenceDef.getIdentifier(), SequenceQuery.getInputReferenceNames(sequenceDef, locale));
            added = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return added;
    }

    private boolean addGraphic(RefNameComparison comparison, OptionDef optionDef) {
        boolean added = false;
        // Every graphic identifier is tried in turn, with each one resolved separately from the
        // option or, failing that, from the parent ICE.
        for (GraphicIdentifier graphicIdentifier : GraphicIdentifier.getAll()) {
            GraphicDef graphicDef = optionDef.getGraphicDef(graphicIdentifier);

            if (graphicDef != null) {
                graphicDef = optionDef.getGraphicDef(graphicIdentifier);
            }
            else {
                graphicDef = optionDef.getICE().getGraphicDef(graphicIdentifier);
            }

            if (graphicDef != null) {
                // The flag is reassigned on each found graphic, so the returned value reflects the
                // last graphic processed.
                added = addGraphic(comparison, graphicDef);
            }
        }

        return added;
    }

    /**
     * Method to get Graphic reference names for an ICE instance
     */
    private boolean addGraphic(RefNameComparison comparison, ICEDef iceDef) {
        boolean added = false;
        // No fallback applies at ICE level; identifiers the ICE has no graphic for are skipped.
        for (GraphicIdentifier graphicIdentifier : GraphicIdentifier.getAll()) {
            GraphicDef graphicDef = iceDef.getGraphicDef(graphicIdentifier);

            if (graphicDef != null) {
                added = addGraphic(comparison, graphicDef);
            }
        }

        return added;
    }

    private boolean addGraphic(RefNameComparison comparison, EquipmentDef equipmentDef) {
        boolean added = false;
        for (GraphicIdentifier graphicIdentifier : GraphicIdentifier.getAll()) {
            // Equipment graphics are read through getGraphic rather than getGraphicDef, but are
            // handled the same way as ICE graphics.
            GraphicDef graphicDef = equipmentDef.getGraphic(graphicIdentifier);

            if (graphicDef != null) {
                added = addGraphic(comparison, graphicDef);
            }
        }

        return added;
    }

    private boolean addGraphic(RefNameComparison comparison, GraphicDef graphicDef) {
        boolean added = false;

        try{
            // Custom reference names are stored under the graphic's identifier; a failing query is
            // printed and reported as false, leaving the comparison unchanged for that graphic.
            comparison.addGraphicReferenceNames(graphicDef.getIdentifier(), GraphicQuery.getCustomRefNames(graphicDef));
            added = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return added;
    }
}
