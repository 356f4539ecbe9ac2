/*
 * Builds preconfigured Swing text inputs for editors: an expression field that tracks its own
 * validity and opens a popup menu on mouse use, and a save hookup for any text component.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;
import com.callazo.green.builder.common.validators.GQLExpressionValidator;
import com.callazo.green.builder.userinterface.graphical.editors.ExpressionPopupMouseListener;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

public class StandardEditorUtilsHelperFactory {
    @NotNull
    public JTextField newMicroblockExpressionField(JPopupMenu popupMenu, LanguageInfo languageInfo) {
        ValidateableTextField field = new ValidateableTextField();
        GQLExpressionValidator gqlExpressionValidator = new GQLExpressionValidator(languageInfo);
        field.addMouseListener(new ExpressionPopupMouseListener(field, popupMenu));
        field.getDocument().addDocumentListener(new MicroblockDocumentListener(gqlExpressionValidator, field));
        // The document listener reacts only to later edits, so the starting text is validated once
        // here to set the initial flag.
        field.setIsValid(gqlExpressionValidator.validate(field.getText()).isValid());
        return field;
    }

    public void setupTextComponentListener(JTextComponent component, CustomEditorUtils.SaveCallback saveCallback) {
        // The new listener registers itself on the component in its constructor, so the component
        // keeps it reachable and the instance need not be stored.
        new TextComponentListener(saveCallback, component);
    }


}
