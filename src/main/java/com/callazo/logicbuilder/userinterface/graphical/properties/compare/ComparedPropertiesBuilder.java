/*
 * Builds the rows of a property comparison table from a list of microblocks.
 * buildCommonPropertiesData creates a displayed-field editor for each eligible microblock and
 * fills a ComparedMicroblockUI with one ComparedPropertyUIContainer per column: display name,
 * type, reference name, then each compared property after the first. Each container is padded with
 * blank decorator cells to the height of the tallest, so all columns of a microblock span the same
 * rows, and numberOfRows adds up those spans. The editor and maxNumberOfProperties fields carry
 * state from that loop into its helpers, so the helpers only work during a build. finished
 * unregisters every created cell from undo notifications once the table is done.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DecoratorDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.MicroblockReferenceNameDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.UnknownPropertyDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ReferenceNameEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.compare.ComparedProperties;
import com.callazo.logicbuilder.foundation.properties.compare.ComparedProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.DecoratorComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RuleBasedDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.UnknownPropertyDisplayedFieldUIComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ComparedPropertiesBuilder {

    /**
     * Supplies the property list plus the ignore and category rules used to decide which
     * microblocks get rows.
     */
    private ComparedProperties comparedProperties;

    protected SwingDisplayedFieldUIComponentFactory factory;

    /**
     * Result of the latest build, one entry per microblock kept; cleared at the start of each
     * build, so a rebuild replaces it rather than appending.
     */
    protected List<ComparedMicroblockUI> comparedMicroblockUIList;

    protected String[] columns;

    /**
     * Sum of the padded heights of all kept microblocks, which is the total number of table rows.
     */
    protected int numberOfRows;

    /**
     * LanguageInfo is used for looking up display text
     */
    protected LanguageInfo languageInfo;

    private FrameParentHTMLViewer frameParentHTMLViewer;

    private ControlProgramUI controlProgramUI;

    /**
     * Read once at construction. Index 0 only names column 0 in getColumnNames and is skipped by
     * buildOrSkipMicroblock; indices 1 and up each become one property column.
     */
    private List<ComparedProperty> comparedPropertyList;

    private Foundation foundation;

    /**
     * Height of the tallest property container of the microblock being built; reset for each
     * microblock and then used for its padding and row count.
     */
    protected int maxNumberOfProperties;

    /**
     * Editor of the microblock being built; addComparedPropertiesFromPaths resolves property
     * fields through it, so it must be set before that method runs.
     */
    protected MicroblockInstanceDisplayedFieldEditor editor;

    /**
     * Never assigned in this class, so every component created here receives null.
     */
    ExternalPopupAssistant externalPopupAssistant = null;

    public ComparedPropertiesBuilder(ComparedProperties comparedProperties, ControlProgramUI controlProgramUI, LanguageInfo languageInfo, Foundation foundation, FrameParentHTMLViewer frameParentHTMLViewer) {
        this.comparedProperties = comparedProperties;
        this.controlProgramUI = controlProgramUI;
        this.foundation = foundation;
        this.languageInfo = languageInfo;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        comparedMicroblockUIList = new ArrayList<ComparedMicroblockUI>();
        comparedPropertyList = comparedProperties.getComparedProperties();

        // The correction callback does nothing, so unknown-property cells can appear in the table
        // but cannot be corrected from it.
        factory = new SwingDisplayedFieldUIComponentFactory(foundation.getChoicesFilterLord(), frameParentHTMLViewer, new UnknownPropertyDisplayedFieldUIComponent.CorrectionInteraction() {
            @Override
            public void correct(UnknownPropertyDisplayedField displayedField) {
                // Corrections are not handled in the comparison table
            }
        });
    }

    public ComparedProperties getComparedProperties() {
        return comparedProperties;
    }

    public void buildCommonPropertiesData(List<Microblock> microblockList, LogicList logicList, ValueSetIdentifier valueSetIdentifier, DisplayedFieldEditorInfo displayedFieldEditorInfo) {

        // Reset so that a rebuild does not add to the previous total.
        numberOfRows = 0;

        comparedMicroblockUIList.clear();

        ControlProgram controlProgram = controlProgramUI.getControlProgramViewInfoLord().getCurrentControlProgram();

        for (Microblock microblock : microblockList) {

            // A microblock gets no row when the comparison rules ignore it for this value set or
            // when its definition has no comparable property values.
            boolean ignore = comparedProperties.ignoreThisMicroblock(microblock, valueSetIdentifier);
            boolean hasValues = ((MicroblockDefinition) microblock.getDefinition()).getComparableProperties().hasValues();

            if (!ignore && hasValues) {

                maxNumberOfProperties = 0;

                // The editor is created and its UI built before any container, because every
                // property cell is looked up through it.
                editor = (MicroblockInstanceDisplayedFieldEditor) microblock.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicList, microblock, controlProgram.getUndoLord(), foundation.getServiceDirector(), valueSetIdentifier);

                editor.buildEditorUI(new DisplayedFieldFactoryInteractionAdapter(), false);

                ComparedMicroblockUI comparedMicroblockUI = new ComparedMicroblockUI(languageInfo.getText(microblock.getDisplayNameKey()), microblock, controlProgram.getLogicBlock(), controlProgramUI.getLogicBlockCanvas(), foundation);

                // These three containers are added first, in this order, so they line up with
                // columns 0, 1 and 2 of getColumnNames.
                addDisplayName(comparedMicroblockUI);

                addMicroblockType(comparedMicroblockUI, editor);

                addReferenceName(comparedMicroblockUI, editor);

                // A skipped microblock may already hold some containers, but it is neither padded
                // nor listed nor counted in numberOfRows.
                boolean skipThisMicroblock = buildOrSkipMicroblock(microblock, comparedMicroblockUI, valueSetIdentifier);

                if (!skipThisMicroblock) {
                    addPadding(comparedMicroblockUI, maxNumberOfProperties);

                    comparedMicroblockUIList.add(comparedMicroblockUI);

                    // Example: if the tallest container holds 3 cells, the others are padded to 3
                    // and this microblock adds 3 rows.
                    numberOfRows += maxNumberOfProperties;
                }
            }
        }
    }

    /**
     * This method builds props and creates containers
     */
    private boolean buildOrSkipMicroblock(Microblock microblock, ComparedMicroblockUI comparedMicroblockUI, ValueSetIdentifier valueSetIdentifier) {

        ComparedProperty comparedProperty;
        List<PathWithDisplayName> pathList;
        ComparedPropertyUIContainer uiContainer;
        // Returns true as soon as the microblock has to be dropped, false once every property from
        // index 1 onward has its container.
        for (int i = 1; i < comparedPropertyList.size(); i++) {
            comparedProperty = comparedPropertyList.get(i);
            pathList = comparedProperty.getPathList(microblock);
            uiContainer = new ComparedPropertyUIContainer();
            // A property with paths gets one cell per resolvable path. A property with none gets a
            // single blank cell, unless it is required or the microblock's definition lies outside
            // the category, in which case the whole microblock is dropped.
            if (pathList != null && !pathList.isEmpty()) {
                addComparedPropertiesFromPaths(comparedProperty, pathList, uiContainer);
            } else {
                if (comparedProperty.isRequired()) {
                    return true;
                } else if (!comparedProperties.isInCategory(microblock.getDefinitionName())) {
                    return true;
                }

                DecoratorDisplayedField displayedField = new DecoratorDisplayedField(languageInfo);
                uiContainer.addComparedProperty(new ComparedPropertyUI("", new DecoratorComponent(displayedField), displayedField));
            }

            // Keeps the running maximum; only property containers count, since the name, type and
            // reference-name containers are built before the reset value is compared.
            maxNumberOfProperties = maxNumberOfProperties < uiContainer.getComparedProperties().size() ? uiContainer.getComparedProperties().size() : maxNumberOfProperties;

            comparedMicroblockUI.addComparedPropertyUIContainer(uiContainer);
        }

        return false;
    }

    /**
     * Called with a null comparedProperty for the display name, which skips the editor-type
     * override.
     */
    private void addComparedPropertiesFromPaths(@Nullable ComparedProperty comparedProperty, List<PathWithDisplayName> pathList, ComparedPropertyUIContainer uiContainer) {
        DisplayedFieldUIComponent uiComponent;
        PropertyDisplayedField propertyField;
        PathWithDisplayName path;
        for (int index = 0; index < pathList.size(); index++) {

            path = pathList.get(index);
            
            // A path whose field cannot be found adds no cell, so a container can end up with
            // fewer cells than paths.
            propertyField = editor.getPropertyDisplayedField(path);

            if (path != null && propertyField != null) {

                if (comparedProperty != null) {
                    String displayNameKey = comparedProperty.getDisplayNameKey();
                    // Force COV and Use Notification Thresholds to display checkboxes in the table
                    if ("cov".equals(displayNameKey) ||
                        "use_notification_thresh".equals(displayNameKey)) {
                        // The override changes the field itself before the factory runs, so the
                        // factory builds a check box component for it.
                        propertyField.overrideEditorType(EditorType.BOOL);
                    }
                }

                uiComponent = factory.create(controlProgramUI.getInternationalizationLord().getCurrentApplicationLanguageInfo(), propertyField, externalPopupAssistant);

                uiComponent.setDisplayedField(propertyField);

                // Insert a blank decorator row before the first of multiple paths
                if(path.getDisplayNameKey() != null && index == 0 && pathList.size() > 1) {
                    // Example: three paths with display-name keys yield four cells: one blank
                    // cell, then one per path.
                    DecoratorDisplayedField displayedField = new DecoratorDisplayedField(languageInfo);
                    uiContainer.addComparedProperty(new ComparedPropertyUI("", new DecoratorComponent(displayedField), displayedField));
                }

                uiContainer.addComparedProperty(new ComparedPropertyUI(languageInfo.getText(path.getDisplayNameKey()), uiComponent, propertyField));
            }
        }
    }

    /**
     * Pads every container of the microblock, including the display-name, type and reference-name
     * ones, so each column reaches the given height.
     */
    private void addPadding(ComparedMicroblockUI comparedMicroblockUI, int maxNumberOfProperties) {
        int numberOfProperties, difference;
        ComparedPropertyUIContainer uiContainer;
        for (Iterator<ComparedPropertyUIContainer> iterator = comparedMicroblockUI.getContainers().iterator(); iterator.hasNext(); ) {
            uiContainer = iterator.next();
            numberOfProperties = uiContainer.getComparedProperties().size();
            if (numberOfProperties < maxNumberOfProperties) {
                difference = (maxNumberOfProperties - numberOfProperties);
                for (int j = 0; j < difference; j++) {
                    DecoratorDisplayedField displayedField = new DecoratorDisplayedField(languageInfo);
                    uiContainer.addComparedProperty(new ComparedPropertyUI("", new DecoratorComponent(displayedField), displayedField));
                }
            }
        }
    }

    /**
     * Builds the reference-name column from a rule-based component tied to the microblock's
     * editor; the component is initialized before the field is attached.
     */
    protected void addReferenceName(ComparedMicroblockUI comparedMicroblockUI, MicroblockInstanceDisplayedFieldEditor editor) {
        DisplayedFieldUIComponent uiComponent = new RuleBasedDisplayedFieldUIComponent(languageInfo, frameParentHTMLViewer, externalPopupAssistant);

        uiComponent.initialize();

        MicroblockReferenceNameDisplayedField displayedField = new MicroblockReferenceNameDisplayedField(editor, new ReferenceNameEditorPiece("reference-name"));

        uiComponent.setDisplayedField(displayedField);

        String displayName = languageInfo.getText("reference-name");

        ComparedPropertyUIContainer uiContainer = new ComparedPropertyUIContainer(displayName);

        uiContainer.addComparedProperty(new ComparedPropertyUI(displayName, uiComponent, displayedField));

        comparedMicroblockUI.addComparedPropertyUIContainer(uiContainer);

        // The reference name is copied to the microblock UI once, at build time; later edits to
        // the field do not update this copy here.
        comparedMicroblockUI.setReferenceName(displayedField.getValue());

    }

    private void addMicroblockType(ComparedMicroblockUI comparedMicroblockUI, MicroblockInstanceDisplayedFieldEditor editor) {

        // The type is shown as read-only decorator text, not as an editable field.
        String type = ((MicroblockDefinition) editor.getDefinition()).getMicroblockType();

        DecoratorDisplayedField displayedField = new DecoratorDisplayedField(languageInfo);

        ComparedPropertyUIContainer uiContainer = new ComparedPropertyUIContainer();

        displayedField.setValue(type);

        uiContainer.addComparedProperty(new ComparedPropertyUI(languageInfo.getText("type"), new DecoratorComponent(displayedField), displayedField));

        comparedMicroblockUI.addComparedPropertyUIContainer(uiContainer);

    }

    private void addDisplayName(ComparedMicroblockUI comparedMicroblockUI) {

        ComparedPropertyUIContainer uiContainer = new ComparedPropertyUIContainer();

        // When a display-name property exists but has no paths, the container stays empty and is
        // only filled by padding; when it does not exist, one blank cell is added instead.
        ComparedProperty displayNameProperty = getComparedProperty(WellKnownPropertyConstants.DISPLAY_NAME.getName());

        if (displayNameProperty != null) {
            List<PathWithDisplayName> pathList = displayNameProperty.getPathList(comparedMicroblockUI.getMicroblock());
            if (pathList != null && !pathList.isEmpty()) {
                addComparedPropertiesFromPaths(null, pathList, uiContainer);
            }
        } else {
            DecoratorDisplayedField displayedField = new DecoratorDisplayedField(languageInfo);
            uiContainer.addComparedProperty(new ComparedPropertyUI("", new DecoratorComponent(displayedField), displayedField));
        }

        comparedMicroblockUI.addComparedPropertyUIContainer(uiContainer);
    }

    protected ComparedProperty getComparedProperty(String displayKey) {
        // Linear search that returns the first property whose key matches, or null if none does.
        for (ComparedProperty comparedProperty : comparedPropertyList) {
            if (displayKey.equals(comparedProperty.getDisplayNameKey())) {
                return comparedProperty;
            }
        }
        return null;
    }

    public List<ComparedMicroblockUI> getComparedMicroblockUIList() {
        return comparedMicroblockUIList;
    }

    public String[] getColumnNames() {
        // Two extra slots are needed for type and reference name. Example: with 4 compared
        // properties there are 6 columns: property 0, type, reference-name, then properties 1 to 3
        // in slots 3 to 5.
        columns = new String[comparedPropertyList.size() + 2];
        columns[0] = comparedPropertyList.get(0).getDisplayNameKey();
        columns[1] = "type";
        columns[2] = "reference-name";
        for(int i = 3; i < comparedPropertyList.size() + 2; i++) {
            columns[i] = comparedPropertyList.get(i-2).getDisplayNameKey();
        }
        return columns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Cleanup, Cleanup, Everybody Must Cleanup!
     */
    public void finished() {

        // cleanUp removes each cell's undo observer; finished is then passed on to each cell's UI
        // component.
        for (Iterator<ComparedMicroblockUI> iterator = comparedMicroblockUIList.iterator(); iterator.hasNext(); ) {
            ComparedMicroblockUI comparedMicroblockUI = iterator.next();
            for (ComparedPropertyUIContainer uiContainer :  comparedMicroblockUI.getContainers()) {
                for (ComparedPropertyUI propertyUI : uiContainer.getComparedProperties()) {
                    propertyUI.cleanUp();
                    propertyUI.getUiComponent().finished();
                }
            }
        }
    }
}
