/*
 * Assembles the editor for one extension-provided control. create fetches the control actuator
 * from the director and makes one fresh property assistant. It hands that same assistant to the
 * undo-wrapping control, the control editor and the editor utilities, so all three work against
 * shared property state. The result is an ExtensionProvidedControlEditorAdapter that keeps the raw
 * control as the edited object and passes the undoable delegate to the control editor. The
 * collaborating factories are fixed at construction, and StandardBasicEditorFactoryFactory
 * supplies the control editor creator that varies between instances.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistantFactory;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.StandardEditorUtilsHelperFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.DelegatingControlFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JPopupMenu;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class StandardBasicEditorFactory implements BasicEditorFactory {

    private ControlEditorCreator controlEditorCreator;
    private DelegatingControlFactory delegatingControlFactory;
    private EditorUtilsFactory editorUtilsFactory;
    private StandardPropertyAssistantFactory standardPropertyAssistantFactory;
    private StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory;

    public StandardBasicEditorFactory(ControlEditorCreator controlEditorCreator,
                                      DelegatingControlFactory delegatingControlFactory,
                                      EditorUtilsFactory editorUtilsFactory,
                                      StandardPropertyAssistantFactory standardPropertyAssistantFactory,
                                      StandardEditorUtilsHelperFactory standardEditorUtilsHelperFactory) {
        this.controlEditorCreator = controlEditorCreator;
        this.delegatingControlFactory = delegatingControlFactory;
        this.editorUtilsFactory = editorUtilsFactory;
        this.standardPropertyAssistantFactory = standardPropertyAssistantFactory;
        this.standardEditorUtilsHelperFactory = standardEditorUtilsHelperFactory;
    }

    @Override
    public BasicEditorAbstract create(ExtensionProvidedControlAdapter control,
                                                         View view,
                                                         ActuatorsDirector actuatorsDirector,
                                                         LanguageInfo languageInfo,
                                                         JPopupMenu setExpressionPopupMenu) {

        // The cast assumes the director holds an ExtensionProvidedControlActuator under its own
        // class; any other type there makes this throw ClassCastException.
        ExtensionProvidedControlActuator actuator =
                (ExtensionProvidedControlActuator) actuatorsDirector.getActuator(ExtensionProvidedControlActuator.class);

        // A new assistant on each call means editors built by separate calls never share property
        // state.
        StandardPropertyAssistant standardPropertyAssistant = standardPropertyAssistantFactory.create();

        // Edits made by the control editor go through this delegate, which is given the view, the
        // actuator and the assistant.
        ControlInstanceInternal controlWithUndo = delegatingControlFactory.create(control, view, actuator,
                standardPropertyAssistant);

        ControlEditor controlEditor = controlEditorCreator.create(standardPropertyAssistant);

        // The utilities get the raw control, not the undoable one, along with the popup menu and
        // the helper factory.
        StandardEditorUtils editorUtils = editorUtilsFactory.create(control, view, setExpressionPopupMenu,
                standardEditorUtilsHelperFactory, standardPropertyAssistant);

        // The raw control goes first as the edited object; the undoable delegate is what the
        // wrapped editor will edit.
        return new ExtensionProvidedControlEditorAdapter(control, controlWithUndo, controlEditor, editorUtils,
                languageInfo, setExpressionPopupMenu);
    }

    @Override
    public boolean equals(Object that) {
        // Equality spans all five collaborators by reflection, so factories built with equal parts
        // compare equal.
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
