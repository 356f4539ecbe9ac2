/*
 * Base for one property editor row: a component made by the subclass, with an optional header
 * label, laid out side by side in a panel added to the parent. buildUI drives the sequence: it
 * keeps the helper, creates the component, creates and records the header, builds the panel, then
 * validates. Validation takes the value from the subclass, checks it with the description's
 * validator and hands the outcome back to the subclass to show or clear an error. enable and show
 * act on state set during buildUI, so they must come after it.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValidationResult;
import com.callazo.green.addonsupport.viewbuilder.control.properties.Validator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardEditorUtils;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for property editor elements that show a header label next to a single component.
 */
public abstract class AbstractUIElement<C extends JComponent> implements PropertyEditorUIElement {
    @NotNull
    protected final SwingFactory swingFactory;
    @NotNull
    protected final String propertyID;
    @NotNull
    protected final BasicUIElementDescriptionInfo descriptionInfo;
    /**
     * Null when the description has no validator, in which case validateNow does nothing.
     */
    @Nullable
    protected final Validator validator;
    @NotNull
    protected final ControlInstanceInternal<ControlStorageInternal> controlInstance;
    @NotNull
    protected final ControlStorage controlStorage;
    /**
     * Set by buildUI from createComponent; null until then.
     */
    protected C component;
    /**
     * Row panel holding header and component, set by buildUIInternal and toggled by show.
     */
    private JPanel myPanel;

    //Written during buildUI, used after. This results in that class being mutable - sorry about that.
    @Nullable
    private BuildUIHelper buildUIHelper;

    protected AbstractUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal controlInstance) {
        // Uses the shared SwingFactory instance; the other constructor takes the factory that
        // creates panels, layouts and labels.
        this(descriptionInfo, controlInstance, SwingFactory.INSTANCE);
    }

    protected AbstractUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal<ControlStorageInternal> controlInstance, @NotNull SwingFactory swingFactory) {
        this.swingFactory = swingFactory;
        this.controlInstance = controlInstance;
        this.descriptionInfo = descriptionInfo;
        this.propertyID = descriptionInfo.getPropertyID();
        this.validator = descriptionInfo.getValidator();
        this.controlStorage = controlInstance.getControlStorage();
    }

    @Override
    public void registerProperties(StandardPropertyAssistant standardPropertyAssistant) {
        standardPropertyAssistant.register(propertyID, this);
    }

    /**
     * Implementer must decide what to do when the value is valid and when the value is invalid.
     */
    @Override
    public void validateNow() {
        if (validator == null) {
            return;
        }
        String value = getValueForValidation();
        // buildUIHelper is assigned only in buildUI, so with a validator present this must run
        // after buildUI has stored it.
        ValidationResult result = validator.validate(value, controlInstance, buildUIHelper.getEditorUtils());
        if (result.isInError()) {
            indicateError(result.getErrorMessage());
        } else {
            indicateNoError();
        }
    }

    abstract String getValueForValidation();

    /**
     * This should indicate that there is no validation error.
     */
    abstract void indicateNoError();

    /**
     * This should indicate that there is a validation error and displays the appropriate error message.
     */
    abstract void indicateError(String errorMessage);

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState) {
        // Stored first because validateNow at the end of this method reads it.
        this.buildUIHelper = buildUIHelper;
        // The component must exist before buildUIInternal, which reads the component field.
        component = createComponent(buildUIHelper);
        JComponent headerLabel = createHeaderComponent(buildUIHelper);
        // Null headers are ignored by the state; recorded ones are later given a common width by
        // BuildUIState.sizeHeaders.
        buildUIState.addHeader(headerLabel);
        buildUIInternal(buildUIState.getParentPanel(), headerLabel);
        validateNow();
    }

    protected abstract C createComponent(BuildUIHelper buildUIHelper);

    protected void buildUIInternal(JPanel parentPanel, JComponent headerLabel) {
        myPanel = createHeaderAndComponentPanel(headerLabel, component);
        parentPanel.add(myPanel);
    }

    protected JPanel createHeaderAndComponentPanel(JComponent headerLabel, JComponent component) {
        JPanel panel = swingFactory.createPanel();
        panel.setLayout(swingFactory.createBoxLayout(panel, BoxLayout.X_AXIS));
        // A missing header leaves the component alone in the row.
        if (headerLabel != null) {
            panel.add(headerLabel);
        }
        panel.add(component);
        return panel;
    }

    protected JComponent createHeaderComponent(BuildUIHelper buildUIHelper) {
        StandardEditorUtils editorUtils = buildUIHelper.getEditorUtils();
        String name = descriptionInfo.getDescription(editorUtils);
        // Null, empty or whitespace-only descriptions such as "  " produce no header at all.
        if (name==null || "".equals(name.trim())) {
            return null;
        }
        name = appendColon(name);
        JLabel headerLabel = swingFactory.createLabel(name);
        editorUtils.sizeLabel(headerLabel);
        return headerLabel;
    }

    private String appendColon(String value) {
        // Adds a colon only when missing: "Name" becomes "Name:", "Name:" is kept, and an empty or
        // null value comes back unchanged.
        if (value != null && value.length() > 0) {
            char lastCharacter = value.charAt(value.length() - 1);
            if (lastCharacter != ':') {
                value = value + ':';
            }
        }
        return value;
    }

    @Override
    public void enable(boolean enable) {
        component.setEnabled(enable);
    }

    @Override
    public void show(boolean show) {
        myPanel.setVisible(show);
    }
}
