/*
 * Builds the single-line text editor for one control property and keeps its error display current.
 * createComponent picks the kind of field, fills it with the current value, passes a save callback
 * to the editor utils and then attaches a listener that revalidates after every document change.
 * The validation result is shown through the field's valid flag and its tooltip. Validation reads
 * the text straight from the document, while getValue and setValue go through the component's
 * text.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardEditorUtils;
import com.callazo.green.common.ui.DocumentAdapter;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.jetbrains.annotations.NotNull;

public class TextUIElement extends AbstractTextUIElement<ValidateableTextField>
{
    /**
     * Decides in createTextField whether an expression field or a character-filtered plain field
     * is built, and cannot change after construction.
     */
    private boolean isMicroblockProperty;

    public TextUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                         @NotNull ControlInstanceInternal controlInstance,
                         boolean isMicroblockProperty,
                         @NotNull CharacterValidator characterValidator)
    {
        super(descriptionInfo, controlInstance, characterValidator);
        this.isMicroblockProperty = isMicroblockProperty;
    }

    @Override
    protected ValidateableTextField createComponent(String currentValue, BuildUIHelper buildUIHelper)
    {
        StandardEditorUtils editorUtils = buildUIHelper.getEditorUtils();
        ValidateableTextField valueField   = createTextField(editorUtils);
        // The text is set before the document listener is attached, so filling in the initial
        // value does not schedule a validation.
        valueField.setText(currentValue);
        setupFocusLostSaveHandler(editorUtils, valueField);
        setupFieldValidator(valueField);
        return valueField;
    }

    private void setupFocusLostSaveHandler(CustomEditorUtils editorUtils, ValidateableTextField valueField)
    {
        // The callback saves at once; the editor utils decide which events on the field trigger
        // it.
        editorUtils.setupTextComponent(valueField, () -> saveImmediately());
    }

    private ValidateableTextField createTextField(CustomEditorUtils editorUtils)
    {
        ValidateableTextField valueField;
        if (isMicroblockProperty)
        {
            // The cast requires the utils to return a ValidateableTextField; any other type throws
            // ClassCastException here.
            valueField = (ValidateableTextField) editorUtils.newMicroblockExpressionField();
        }
        else
        {
            // The document receives a ValidTextGenerator built on the validator, which keeps
            // accepted characters, swaps in replacements and drops the rest.
            CharacterValidationDocument document = new CharacterValidationDocument(new ValidTextGenerator(characterValidator));
            valueField = new ValidateableTextField(document, "", 0);
        }
        return valueField;
    }

    private void setupFieldValidator(ValidateableTextField valueField)
    {
        valueField.getDocument().addDocumentListener(new DocumentAdapter()
        {
            @Override
            public void actUponChange(DocumentEvent e)
            {
                // Validation is deferred to a later event-thread turn so that it runs after the
                // document has finished the current change.
                SwingUtilities.invokeLater(() -> TextUIElement.this.validateNow());
            }
        });
    }

    @Override
    protected String getValueForValidation()
    {
        return getValueFromDocument();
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

    private String getValueFromDocument()
    {
        try
        {
            // Reads the whole document, from offset 0 through its current length.
            return component.getDocument().getText(0, component.getDocument().getLength());
        }
        catch (BadLocationException e)
        {
            e.printStackTrace();
        }
        // Only reached when reading fails, so callers get null instead of text.
        return null;
    }

    @Override
    protected String getValue(ValidateableTextField component)
    {
        return component.getText();
    }

    @Override
    protected void setValue(ValidateableTextField component, String currentValue)
    {
        component.setText(currentValue);
    }
}
