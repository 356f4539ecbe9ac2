package com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield;

import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class adds the following: Enable Trend Log, Interval, Allocate Memory for, and Enable Trend Historian.
 * <p>It will find the log_enable property. If there are multiples, you will be asked for the Enable property
 * (log_enable) location and this will look for log_interval, buffer_size, and historical_trending_enable as peers
 */
public class TrendDisplayedFieldsToAdd implements CommonDisplayedFieldsToAdd {
    /** get the name of this {@link CommonDisplayedFieldsToAdd}
     * @see com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd#getName()
     */
    @Override
    public String getName() {
        return "Trend Information";
    }

    /** See {@link CommonDisplayedFieldsToAdd#getName()} */
    @Override
    public String toString() {
        return getName();
    }

    /** get the description of this {@link CommonDisplayedFieldsToAdd} */
    @Override
    public String getDescription() {
        return "This adds trend information. It consists of the following fields:\n" +
        "Enable Trend Log, Interval, Allocate Memory for, and Enable Trend Historian\n" +
        "\n" +
        "We'll locae the Enable property. If there are multiples, you will be asked for the Enable " +
        "property (log_enable) location and this will look for trend_enable, buffer_size, " +
        "and historical_trending_enable as peers\n" +
        "\n" +
        "This information will be appended to the end of the current tab.";
    }

    /** add the fields to the panel described by tabOrPanelPiece
     * @see com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd#add(EditorDefinitionPiece, MicroblockDefinitionEditor, MicroblockDefinitionDisplayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction)
     */
    @Override
    public boolean add(EditorDefinitionPiece tabOrPanelPiece, MicroblockDefinitionEditor editor, MicroblockDefinitionDisplayedFieldEditor displayedFieldEditor, MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction commonFieldsInteraction) {
        // The log_enable property is the anchor; the other three trend fields must be its
        // siblings.
        List<Property> properties = editor.getAllPropertiesWithReferenceName("log_enable");
        if (properties.isEmpty()) {
            // no properties were found, so report the error
            commonFieldsInteraction.reportError("No 'log_enable' element found.");
            return false;
        }

        // there's likely only 1 property, however there could be multiple.
        // the user needs to select which one they want
        Property enableTrendLog = displayedFieldEditor.getStartingPropertyForCommonFields("Select a 'log_enable' object", properties, commonFieldsInteraction);
        // Null here is the user cancelling the choice between several log_enable properties.
        if (enableTrendLog == null) {
            // this will happen if they cancel the selection
            return false;
        }
        Property parent = (Property) enableTrendLog.getParent();

        Property sampleEvery = getChild(parent, "log_interval");
        Property allocateMemoryFor = getChild(parent, "buffer_size");
        Property enableTrendHistorian = getChild(parent, "historical_trending_enable");
        // All three siblings are required; unlike the alarm fields, nothing is added unless every
        // one is present.
        if (sampleEvery == null || allocateMemoryFor == null || enableTrendHistorian == null) {
            // some stuff isn't present, so show an error
            String message = "";
            if (sampleEvery == null) {
                message += "log_interval ";
            }
            if (allocateMemoryFor == null) {
                message += "buffer_size ";
            }
            if (enableTrendHistorian == null) {
                message += "historical_trending_enable";
            }
            commonFieldsInteraction.reportError("Not all required fields are present. Missing: " + message);
            return false;
        }

        // let's find the appropriate tab that we want to work off
        EditorDefinitionPiece selectedPiece = tabOrPanelPiece;
        // selectedPiece is the last child piece when one exists, otherwise the given piece; the
        // rows below are still attached to tabOrPanelPiece itself.
        if (!tabOrPanelPiece.getChildPieces().isEmpty()) {
            // we've got some child pieces so let's use them if we can. Otherwise just use
            // the current one.
            selectedPiece = tabOrPanelPiece.getChildPieces().get(tabOrPanelPiece.getChildPieces().size() - 1);
        }
        List<EditorDefinitionPiece> rows = new ArrayList<EditorDefinitionPiece>();

        // the enable trend log property
        Path enableTrendLogPath = editor.getXPath(enableTrendLog, "value");
        rows.add(new RowPiece("enable_trend_log", new PropertyDisplayedFieldPiece(enableTrendLogPath, EditorType.BOOL, null,
                "Trending_enabled", false,  true, true, null,
                null, null, "Enable Trend Log")));

        // the interval
        List<EditorDefinitionPiece> sampleEveryRowPieces = new ArrayList<EditorDefinitionPiece>();
        Path sampleEveryPath = editor.getXPath(sampleEvery, "value"); 
        sampleEveryRowPieces.add(new PropertyDisplayedFieldPiece(sampleEveryPath, EditorType.TREND, null,
            "Interval", false,  true, true, null,
            null, null, "Sample Every"));
        // A row can hold several pieces, so the unit text sits beside the interval field on the
        // same line.
        sampleEveryRowPieces.add(new StaticTextEditorPiece("hours-minutes-seconds-in-parethesis", true, false, null));
        rows.add(new RowPiece("sample_every", sampleEveryRowPieces));

        // allocate memory for
        List<EditorDefinitionPiece> allocateMemoryPieces = new ArrayList<EditorDefinitionPiece>();
        Path allocateMemoryPath = editor.getXPath(allocateMemoryFor, "value");
        // The buffer size is edited as an unsigned long count of samples, with the unit label
        // placed after it in the same row.
        allocateMemoryPieces.add(new PropertyDisplayedFieldPiece(allocateMemoryPath, EditorType.UNSIGNED_LONG, null,
                "number-of-samples", false,  true,
                true, null, null, null, "Maximum Samples"));
        allocateMemoryPieces.add(new StaticTextEditorPiece("trend_samples_in_the_module", true, false, null));
        rows.add(new RowPiece("allocate_memory_for", allocateMemoryPieces));

        // enable trend historian
        Path enableTrendHistorianPath = editor.getXPath(enableTrendHistorian, "value");
        rows.add(new RowPiece("enable_trend_historian", new PropertyDisplayedFieldPiece(enableTrendHistorianPath, EditorType.BOOL, null, 
                null, false,  true, true, null,
                null, null, "Enable Trend Historian")));

        displayedFieldEditor.addEditorDisplayedFields(tabOrPanelPiece, rows);

        return true;
    }

    /**
     * This method will check parent to see if it has a child with the 'reference-name' value of referenceName.
     * @param parent   the parent to try to locate the child property
     * @param referenceName  the child name to search for
     * @return  null if the child property could not be found, or the property if it could be found.
     */
    public static Property getChild(Property parent, String referenceName) {
        // Only direct children are checked, and the first match wins if several share the same
        // reference name. A child with no reference-name does not match, because the comparison is
        // called on referenceName, not on the attribute, so a null attribute cannot throw here.
        Iterator iterator = parent.getChildren().iterator();
        while (iterator.hasNext()) {
            Property property = (Property) iterator.next();
            if (referenceName.equals(property.getAttribute("reference-name"))) {
                return property;
            }
        }
        return null;
    }
}
