/*
 * Declares the factory contract that turns an extension-provided control, its view, the actuator
 * registry, language settings and an expression popup menu into a basic editor.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JPopupMenu;

public interface BasicEditorFactory {
    /**
     * StandardBasicEditorFactory narrows the return type to BasicEditorAbstract.
     */
    BasicEditor create(ExtensionProvidedControlAdapter control, View view, ActuatorsDirector actuatorsDirector,
            LanguageInfo languageInfo, JPopupMenu setExpressionPopupMenu);
}
