package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditorUI;

import java.awt.Font;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * The Swing UI of a properties editor, shown in a properties dialog with OK, Cancel and Help.
 */
public interface PropertiesSwingEditor<E extends CancelablePropertiesEditor> extends PropertiesEditorUI<E>
{
    /**
     * Shows the help of an editor.
     */
    interface HelpHandler
    {
        /**
         * Called when Help is chosen in the dialog, with the dialog's window.
         */
        void helpInvoked(Window parent);
    }

    /**
     * @return the component of the editor, built on the first call
     */
    JComponent getComponent();

    String getTitle();

    void setFont(Font font);

    /**
     * @return the help handler, or null when the editor has no help
     */
    HelpHandler getHelpHandler();

    /**
     * Passing null leaves the editor with no help, as getHelpHandler then returns null.
     */
    void setHelpHandler(HelpHandler helpHandler);

    /**
     * Called just before the editor is shown.
     */
    void aboutToBeDisplayed();

    /**
     * Detaches the UI from the fields.
     */
    void cleanup();
}
