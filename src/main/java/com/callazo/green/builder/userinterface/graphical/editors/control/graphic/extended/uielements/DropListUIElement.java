/*
 * Presents a text property as a combo box whose choices come from a ChoiceContainer, and the box
 * can be editable. createComponent initializes the container, builds the box with the current
 * value selected, sizes it and wires its listeners. Selecting an item validates and saves at once.
 * When the box is editable, typed text passes through the character validator, is revalidated
 * after each document change and is saved through the editor utilities' text-component hook. The
 * value read back is the selected choice's value, or in editable mode the value of the choice
 * matched or created from the typed text.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardEditorUtils;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceContainer;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceUI;
import com.callazo.green.common.ui.DocumentAdapter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

public class DropListUIElement extends AbstractTextUIElement<ValidateableComboBox<ChoiceUI>>
{
    private boolean isEditable;
    private ChoiceContainer choiceContainer;

    public DropListUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal controlInstance, boolean isEditable, @NotNull ChoiceContainer choiceContainer, @NotNull CharacterValidator characterValidator)
    {
        super(descriptionInfo, controlInstance, characterValidator);
        this.isEditable = isEditable;
        this.choiceContainer = choiceContainer;
    }

    @Override
    protected ValidateableComboBox<ChoiceUI> createComponent(String currentValue, BuildUIHelper buildUIHelper)
    {
        StandardEditorUtils editorUtils = buildUIHelper.getEditorUtils();
        // The container must be initialized before its choices are read or looked up below.
        choiceContainer.initialize(buildUIHelper);

        ValidateableComboBox<ChoiceUI> comboBox = createInitializedComboBox(currentValue, choiceContainer.getChoices());
        editorUtils.sizeField(comboBox);
        setEditability(editorUtils, comboBox);
        addSelectChangeListener(comboBox);

        return comboBox;
    }

    private ValidateableComboBox<ChoiceUI> createInitializedComboBox(String currentValue, ChoiceUI[] choices)
    {
        ValidateableComboBox<ChoiceUI> comboBox = new ValidateableComboBox<>(choiceContainer.getChoices());
        // The validating document is installed before the initial text is set. Replacing the
        // document afterwards would discard that text.
        setupValidationDocument(comboBox);

        // The container may create a choice for a current value that is not among its listed
        // choices.
        ChoiceUI initialChoice = choiceContainer.getChoiceCreateIfNeeded(currentValue);
        setInitialValue(initialChoice, comboBox);
        return comboBox;
    }

    private void setupValidationDocument(ValidateableComboBox<ChoiceUI> comboBox)
    {
        if (!isEditable)
            return;

        // The cast assumes the editor component is a JTextField, which is what Swing's default
        // combo box editor provides.
        JTextField editorComponent = getEditorComponent(comboBox);
        CharacterValidationDocument document = new CharacterValidationDocument(new ValidTextGenerator(characterValidator));
        editorComponent.setDocument(document);
    }

    private void setValue(String currentValue)
    {
        ChoiceUI matchingChoice = choiceContainer.getChoiceCreateIfNeeded(currentValue);
        // JComboBox fires an item SELECTED event when the selection changes, so this also runs the
        // listener's validate-and-save step.
        component.setSelectedItem(matchingChoice);
    }

    private void setEditability(StandardEditorUtils editorUtils, ValidateableComboBox<ChoiceUI> comboBox)
    {
        // Editability is set before the editor component is fetched and wired, and only an
        // editable box gets the save and document listeners.
        comboBox.setEditable(isEditable);
        if (isEditable)
        {
            JTextField editorComponent = getEditorComponent(comboBox);

            setupFocusLostSaveHandler(editorUtils, editorComponent);
            listenForDocumentChanges(editorComponent);
        }
    }

    private JTextField getEditorComponent(ValidateableComboBox<ChoiceUI> comboBox)
    {
        return (JTextField)comboBox.getEditor().getEditorComponent();
    }

    private void setInitialValue(ChoiceUI selectedChoice, ValidateableComboBox<ChoiceUI> comboBox)
    {
        comboBox.setSelectedItem(selectedChoice);
        if (isEditable)
        {
            JTextField editorComponent = getEditorComponent(comboBox);
            // In editable mode the editor text is set explicitly so that it matches the selection,
            // because getSelectedValue reads the text rather than the selection.
            editorComponent.setText(selectedChoice.toString());
        }
    }

    private void addSelectChangeListener(ValidateableComboBox<ChoiceUI> comboBox)
    {
        comboBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one. Acting only on SELECTED validates and saves once per change.
                if (event.getStateChange() == ItemEvent.SELECTED)
                {
                    validateNow();
                    saveImmediately();
                }
            }
        });
    }

    private void listenForDocumentChanges(JTextField editorComponent)
    {
        editorComponent.getDocument().addDocumentListener(new DocumentAdapter()
        {
            public void actUponChange(DocumentEvent e)
            {
                // Validation is deferred with invokeLater so that it runs after the current
                // document change has finished dispatching.
                SwingUtilities.invokeLater(() -> validateNow());
            }
        });
    }

    private void setupFocusLostSaveHandler(CustomEditorUtils editorUtils, JTextField valueField)
    {
        editorUtils.setupTextComponent(valueField, () -> saveImmediately());
    }

    @Override
    protected String getValueForValidation()
    {
        return getSelectedValue();
    }

    @Override
    protected void indicateNoError()
    {
        component.setIsValid(true);
        component.setToolTipText(null);
    }

    @Override
    protected void indicateError(String errorMessage)
    {
        component.setIsValid(false);
        component.setToolTipText(errorMessage);
    }

    @Override
    protected String getValue(ValidateableComboBox<ChoiceUI> component)
    {
        return getSelectedValue();
    }

    private String getSelectedValue()
    {
        // In editable mode the typed text wins over the selected item. Text such as "abc" that
        // matches no listed choice is looked up or created through the container, and null is
        // returned if the container yields none.
        if (isEditable)
        {
            JTextField editorComponent = getEditorComponent(component);
            String displayText = editorComponent.getText();
            ChoiceUI choiceByToString = choiceContainer.getChoiceCreateIfNeeded(displayText);
            if (choiceByToString == null)
                return null;

            return choiceByToString.getValue();
        }

        Object selectedItem = component.getSelectedItem();
        if (selectedItem instanceof ChoiceUI)
            return ((ChoiceUI)selectedItem).getValue();

        // Any other selected object is reported by its toString.
        return selectedItem.toString();
    }

    @Override
    protected void setValue(ValidateableComboBox<ChoiceUI> component, String currentValue)
    {
        // Delegates to the single-argument overload, which selects the matching or newly created
        // choice on the component field.
        setValue(currentValue);
    }
}
