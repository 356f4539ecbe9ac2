/*
 * Declares one setter through which an implementer receives its UIEditorInterpreter.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorInterpreter;

public interface EditorInterpretorLord {

    void setEditorInterpreter(UIEditorInterpreter uiEditorInterpreter);

}
