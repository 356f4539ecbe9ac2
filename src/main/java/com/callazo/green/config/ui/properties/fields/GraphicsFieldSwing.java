/*
 * Adapts a GraphicsField to the SwingEditorField interface by handing all display to a
 * ViewsEditorComponent. setGraphicsField feeds the field's view editor into that component, and
 * getComponent returns its editor component. updateState, cleanup and requestFocus do nothing, so
 * state, focus and teardown are left to the views component.
 */
package com.callazo.green.config.ui.properties.fields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.foundation.properties.fields.EditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.GraphicsField;
import com.callazo.green.config.ui.properties.ViewsEditorComponent;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Font;

import javax.swing.JComponent;

public class GraphicsFieldSwing implements SwingEditorField
{
    private ViewsEditorComponent viewsComponent;
    private GraphicsField graphicsField;

    public GraphicsFieldSwing(LanguageInfo languageInfo)
    {
        viewsComponent = new ViewsEditorComponent(languageInfo);
    }

    /**
     * graphicsField is dereferenced here, so it must be non-null. Until this is called,
     * getEditorField returns null.
     */
    public void setGraphicsField(GraphicsField graphicsField)
    {
        this.graphicsField = graphicsField;
        viewsComponent.initialize(graphicsField.getViewFieldEditor());
        updateState();
    }

    public void updateState()
    {
        // TODO: do we care about the 'is editable' state of this field?  (It doesn't seem to matter right now...)
    }

    public JComponent getComponent()
    {
        return viewsComponent.getEditorComponent();
    }

    public void cleanup()
    {
    }

    public EditorCoreNodeField getEditorField()
    {
        return graphicsField;
    }

    public void requestFocus()
    {
    }

    /**
     * Only the views component receives the font, since this class draws nothing itself.
     */
    public void setFont(Font font)
    {
        viewsComponent.setFont(font);
    }
}
