package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base of the Swing properties editors. A subclass builds its component in setupUI, registering
 * its Swing fields with add, and binds the fields to the editor's fields in populateFields; both
 * run when the component is first asked for.
 */
public abstract class AbstractPropertiesSwingEditor<E extends CancelablePropertiesEditor> implements PropertiesSwingEditor<E>
{
    protected E editor;
    private String title;
    private final List<SwingEditorField> swingEditorFields = new ArrayList<SwingEditorField>();
    private JComponent component;
    private HelpHandler helpHandler;
    private Font font;
    private Window windowParent;

    protected AbstractPropertiesSwingEditor(E editor, String title)
    {
        this.editor = editor;
        this.title = title;
    }

    /**
     * @return the component showing the fields
     */
    protected abstract JComponent setupUI();

    /**
     * Binds the Swing fields to the fields of the editor; subclasses bind their own fields.
     */
    protected void populateFields(E editor)
    {
    }

    /**
     * Registers a Swing field so that it gets the font and is cleaned up with the editor.
     */
    public void add(SwingEditorField swingEditorField)
    {
        // Null and already registered fields are ignored. If a font is already set, the new field
        // gets it at once.
        if (swingEditorField != null && !swingEditorFields.contains(swingEditorField))
        {
            swingEditorFields.add(swingEditorField);
            if (font != null)
                swingEditorField.setFont(font);
        }
    }

    protected List<SwingEditorField> getSwingEditorFields()
    {
        return swingEditorFields;
    }

    /**
     * @return the window the editor is shown in; while it is being built, the window it is built
     *         for, or else the active window
     */
    protected Window getWindowParent()
    {
        // The window containing the component comes first. Before the component is shown, the
        // window set with setWindowParent is used, then the active window. The result can be null
        // when no window is active.
        Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
        if (window == null)
            window = windowParent;
        return window != null ? window : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * Sets the window the editor is going to be shown in, before its component is built.
     */
    public void setWindowParent(Window windowParent)
    {
        this.windowParent = windowParent;
    }

    public E getEditor()
    {
        return editor;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Shows another editor in this UI, e.g. the next object of a list: the Swing fields are bound
     * to the new editor's fields and the title changes. The old editor is left as it is.
     */
    protected void changeEditor(E newEditor, String title)
    {
        this.editor = newEditor;
        this.title = title;
        // If the component is not built yet, only the editor and title change. getComponent later
        // binds the fields to the new editor.
        if (component != null)
        {
            populateFields(newEditor);
            Window window = SwingUtilities.getWindowAncestor(component);
            if (window instanceof java.awt.Dialog)
                ((java.awt.Dialog) window).setTitle(title);
            else if (window instanceof java.awt.Frame)
                ((java.awt.Frame) window).setTitle(title);
        }
    }

    public JComponent getComponent()
    {
        if (component == null)
        {
            // setupUI runs first so the fields it registers exist before populateFields binds
            // them. The font is applied again afterwards so that subclass setFont overrides reach
            // parts built in setupUI.
            component = setupUI();
            populateFields(editor);
            if (font != null)
                setFont(font);
        }
        return component;
    }

    public void setFont(Font font)
    {
        this.font = font;
        if (font == null)
            return;
        for (SwingEditorField field : swingEditorFields)
            field.setFont(font);
    }

    public Font getFont()
    {
        return font;
    }

    public HelpHandler getHelpHandler()
    {
        return helpHandler;
    }

    public void setHelpHandler(HelpHandler helpHandler)
    {
        this.helpHandler = helpHandler;
    }

    public void aboutToBeDisplayed()
    {
    }

    /**
     * Ends editing in the editor and, if it accepted, detaches the Swing fields.
     */
    public boolean editingComplete(boolean applyChanges)
    {
        // When the editor refuses, the fields stay attached and false is returned, so editing can
        // go on.
        if (!editor.editingComplete(applyChanges))
            return false;
        cleanup();
        return true;
    }

    public void cleanup()
    {
        // Only the fields are detached; the list of fields is kept.
        for (SwingEditorField field : swingEditorFields)
            field.cleanup();
    }
}
