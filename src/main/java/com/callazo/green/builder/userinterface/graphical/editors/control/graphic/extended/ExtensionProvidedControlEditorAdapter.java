/*
 * Wraps a ControlEditor so it can be shown as a basic editor panel. initialize gives the panel a
 * BorderLayout and lets the wrapped editor build its Swing UI inside it once. load refreshes the
 * property values, but only for extension-provided controls. save tells the wrapped editor it is
 * closing. The edited object and the undoable control are kept apart: getEditedObject reports the
 * first, while the wrapped editor edits the second.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;

import javax.swing.JPopupMenu;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ExtensionProvidedControlEditorAdapter extends BasicEditorAbstract {

    /**
     * In StandardBasicEditorFactory this is the raw control adapter, while control holds its
     * undo-wrapping delegate.
     */
    private final Object editedObject;
    protected final ControlInstanceInternal control;
    protected final ControlEditor controlEditor;
    protected final StandardEditorUtils editorUtils;
    private StandardPropertyAssistant standardPropertyAssistant;

    public ExtensionProvidedControlEditorAdapter(Object editedObject,
                                                 ControlInstanceInternal control, ControlEditor controlEditor,
                                                 StandardEditorUtils editorUtils,
                                                 LanguageInfo languageInfo,
                                                 JPopupMenu setExpressionPopupMenu) {
        super(setExpressionPopupMenu, languageInfo);

        this.editedObject = editedObject;
        this.control = control;
        this.controlEditor = controlEditor;
        this.editorUtils = editorUtils;
    }

    @SuppressWarnings("UnusedDeclaration")
    public ControlInstanceInternal test_getControl() {
        return control;
    }

    @Override
    public void initialize() {
        // The guard makes repeated calls harmless; without it the UI would be built a second time
        // into the same panel.
        if (!isInitialized()) {
            setLayout(new BorderLayout());
            // This panel is the parent, so the editor's components are added under the
            // BorderLayout set just above.
            controlEditor.createUI(this, control, editorUtils, languageInfo);
            setInitialized();
        }
    }

    @Override
    public Object getEditedObject() {
        return editedObject;
    }

    @Override
    public Class getEditClass() {
        return null;
    }

    @Override
    public boolean load(Object editedClass, View view, BasicEditor rootEditor) {
        // Any other object is rejected with false and leaves the view and the displayed values
        // untouched.
        if (editedClass instanceof ExtensionProvidedControlAdapter) {
            this.view = view;
            controlEditor.updatePropertyValues();
            return true;
        }

        return false;
    }

    @Override
    public void save() {
        // Saving only notifies the wrapped editor; no values are written here.
        controlEditor.editorClosing();
    }

    @Override
    public void valuesChanged(Object source) {
    }

    @Override
    public boolean equals(Object that) {
        // Equality and hash code compare the objects field by field through reflection rather than
        // by identity.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
