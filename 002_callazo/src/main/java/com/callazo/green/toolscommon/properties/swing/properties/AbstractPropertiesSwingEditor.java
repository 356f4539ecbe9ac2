package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Base of the Swing properties editors. A subclass builds its component in setupUI, registering
 * its Swing fields with add, and binds the fields to the editor's fields in populateFields; both
 * run when the component is first asked for.
 */
public abstract class AbstractPropertiesSwingEditor<E extends CancelablePropertiesEditor> implements PropertiesSwingEditor<E>
{
    protected E editor;
    private final String title;
    private final List<SwingEditorField> swingEditorFields = new ArrayList<SwingEditorField>();
    private JComponent component;
    private HelpHandler helpHandler;
    private Font font;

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

    public E getEditor()
    {
        return editor;
    }

    public String getTitle()
    {
        return title;
    }

    public JComponent getComponent()
    {
        if (component == null)
        {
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
        if (!editor.editingComplete(applyChanges))
            return false;
        cleanup();
        return true;
    }

    public void cleanup()
    {
        for (SwingEditorField field : swingEditorFields)
            field.cleanup();
    }
}
