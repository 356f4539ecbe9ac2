/*
 * Edits a control instance's width and height through two digit-only text fields inside a titled
 * panel. buildUI creates both fields, and for each one registers with the editor utilities a
 * callback that saves that dimension. It then adds the panel to the parent panel. Closing the
 * editor saves both dimensions. A save reads the fields, lets SizeCalculator adjust the pair,
 * writes any adjusted numbers back into the fields and hands the size to the control only when it
 * differs. propertyValueHasChanged copies the control's size back into the fields.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.size.SizeCalculator;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class ControlSizeUIElement implements PropertyEditorUIElement
{
	/**
	 * Both fields stay null until buildUI runs, and the save, read and update methods all use
	 * them, so those methods must only run after buildUI.
	 */
	private ValidateableTextField widthField;
    private ValidateableTextField heightField;

    private ControlInstanceInternal controlInstance;
    private LanguageInfo languageInfo;
    private SizeCalculator sizeCalculator;

    public ControlSizeUIElement(ControlInstanceInternal controlInstance, LanguageInfo languageInfo)
    {
        this.controlInstance = controlInstance;
        this.languageInfo = languageInfo;

        // The calculator is bound to the constructor's control instance. buildUI's own
        // controlInstance argument is not used, so every later read and write goes through this
        // field.
        sizeCalculator = new SizeCalculator(controlInstance);
    }

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState)
    {
        // The fields must exist before createMainPanel runs, because the sub-panels embed them
        // directly.
        widthField = createField(buildUIHelper, SizeCalculator.Field.Width);
        heightField = createField(buildUIHelper, SizeCalculator.Field.Height);

        buildUIState.getParentPanel().add(createMainPanel());

        validateNow();
    }

    @NotNull
    private JPanel createMainPanel() {
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("webapp.size")));

        titlePanel.add(createWidthAndHeightPanel());
        return titlePanel;
    }

    @NotNull
    private JPanel createWidthAndHeightPanel()
    {
        JPanel labelFieldPanel = new JPanel();
        labelFieldPanel.setLayout(new BoxLayout(labelFieldPanel, BoxLayout.X_AXIS));

        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.X_AXIS));

        // Glue on both sides centres the width and height groups horizontally, with a fixed
        // 15-pixel gap between them.
        fieldPanel.add(Box.createHorizontalGlue());
        fieldPanel.add(getSubSizePanel(widthField, "webapp.size.width"));
        fieldPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        fieldPanel.add(getSubSizePanel(heightField, "webapp.size.height"));
        fieldPanel.add(Box.createHorizontalGlue());

        return fieldPanel;
    }

    private JPanel getSubSizePanel(JTextField textField, String resourceKey)
    {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        JLabel label = new JLabel(languageInfo.getText(resourceKey));
        labelPanel.add(label);
        labelPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        labelPanel.add(textField);

        // The shared sizing runs first. The lines after it then pin the field to 80 pixels wide
        // while keeping its maximum height. Making the minimum and preferred sizes equal to that
        // maximum stops BoxLayout from stretching or shrinking the field.
        BasicEditorAbstract.sizeLabel(label);
        BasicEditorAbstract.sizeField(textField);

        Dimension maxSize = textField.getMaximumSize();
        textField.setMaximumSize(new Dimension(80, maxSize.height));
        textField.setMinimumSize(textField.getMaximumSize());
        textField.setPreferredSize(textField.getMaximumSize());

        return labelPanel;
    }

    private ValidateableTextField createField(BuildUIHelper buildUIHelper, SizeCalculator.Field field)
    {
        // The document is built around NumbersOnlyCharacterValidator, which accepts a character
        // only when Character.isDigit holds and offers no replacement character for any other.
        CharacterValidationDocument document = new CharacterValidationDocument(new ValidTextGenerator(new NumbersOnlyCharacterValidator()));
        // The field starts empty. While it is empty, parseSize falls back to the control's current
        // size for that dimension.
        ValidateableTextField textField = new ValidateableTextField(document, "", 0);

        setupFocusLostSaveHandler(buildUIHelper.getEditorUtils(), textField, field);
        return textField;
    }

    private class NumbersOnlyCharacterValidator implements CharacterValidator
    {
        @Override
        public boolean isValid(char c)
        {
            return Character.isDigit(c);
        }

        @Override
        public Character getReplacementCharacter(char c)
        {
            return null;
        }
    }

    /**
     * The field argument tells SizeCalculator which dimension the user has just edited.
     */
    private void setupFocusLostSaveHandler(CustomEditorUtils editorUtils, ValidateableTextField valueField, SizeCalculator.Field field)
    {
        editorUtils.setupTextComponent(valueField, () -> saveImmediately(field));
    }

    @Override
    public void registerProperties(StandardPropertyAssistant standardPropertyAssistant)
    {
        // No properties
    }

    @Override
    public void editorIsAboutToClose()
    {
        // Both dimensions are saved on close, because either field may still hold an edit that no
        // callback has saved yet.
        saveImmediately(SizeCalculator.Field.Both);
    }

    private void saveImmediately(SizeCalculator.Field field)
    {
        // For a control of 100x50 with "200" in the width field and an empty height field, this
        // gives 200x50.
        Dimension originalNewSize = getValue();
        // A copy is passed so that originalNewSize keeps the user's numbers for the comparison
        // that follows.
        Dimension newSize = sizeCalculator.determineSize(controlInstance.getSize(), new Dimension(originalNewSize), field);
        // When the calculator changed the pair, the fields are rewritten so they show exactly what
        // is about to be stored.
        if (!originalNewSize.equals(newSize))
            updateValues(newSize);

        final Dimension currentSize = controlInstance.getSize();
        // An unchanged size neither sets the size nor calls controlResizedItself.
        if (currentSize.equals(newSize))
            return;

        controlInstance.setSize(newSize);

        controlInstance.controlResizedItself();
    }

    private void updateValues(Dimension size)
    {
        widthField.setText(Integer.toString(size.width));
        heightField.setText(Integer.toString(size.height));
    }

    private Dimension getValue()
    {
        Dimension size = controlInstance.getSize();

        int width = parseSize(widthField, size.width);
        int height = parseSize(heightField, size.height);

        return new Dimension(width, height);
    }

    /**
     * Any exception yields the fallback. This covers NumberFormatException for empty text or for
     * digits beyond the int range.
     */
    private int parseSize(ValidateableTextField field, int valueIfInvalid)
    {
        try
        {
            return Integer.parseInt(field.getText());
        }
        catch (Exception e)
        {
            return valueIfInvalid;
        }
    }

    @Override
    public void propertyValueHasChanged() {
        // This overwrites both fields with the control's size and discards any unsaved text in
        // them.
        Dimension size = controlInstance.getSize();

        updateValues(size);
    }

    @Override
    public void validateNow()
    {

    }

    @Override
    public void enable(boolean isEnabled)
    {

    }

    @Override
    public void show(boolean isVisible)
    {

    }
}
