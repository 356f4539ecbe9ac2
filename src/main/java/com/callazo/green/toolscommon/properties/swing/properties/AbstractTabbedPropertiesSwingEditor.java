package com.callazo.green.toolscommon.properties.swing.properties;

import com.callazo.green.toolscommon.properties.foundation.CancelablePropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.SwingEditorField;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * A Swing properties editor laid out in tabs. A subclass adds its tabs in addTabs; a tab whose
 * fields have an error shows its title in red, so errors on hidden tabs are seen.
 */
public abstract class AbstractTabbedPropertiesSwingEditor<E extends CancelablePropertiesEditor> extends AbstractPropertiesSwingEditor<E>
{
    private static final Color ERROR_COLOR = new Color(200, 0, 0);

    /**
     * One tab: a panel that also keeps the Swing fields placed on it, to watch their errors.
     */
    public static class Tab extends javax.swing.JPanel
    {
        private final List<SwingEditorField> fields = new ArrayList<SwingEditorField>();
        private Runnable errorListener;
        private AbstractTabbedPropertiesSwingEditor<?> owner;
        private String title;

        public Tab()
        {
            super();
        }

        public Tab(LayoutManager layout)
        {
            super(layout);
        }

        public Component add(SwingEditorField field)
        {
            addForErrorTrackingOnly(field);
            // The field is tracked for errors first, then its component is placed on the panel.
            return add(field.getComponent());
        }

        public void add(SwingEditorField field, Object constraints)
        {
            addForErrorTrackingOnly(field);
            add(field.getComponent(), constraints);
        }

        /**
         * Watches the errors of a field shown on the tab inside another panel.
         */
        public void addForErrorTrackingOnly(SwingEditorField field)
        {
            if (field != null && !fields.contains(field))
                fields.add(field);
        }

        public List<SwingEditorField> getFields()
        {
            return fields;
        }

        /**
         * @return the most severe error of the fields of the tab that are bound
         */
        public ErrorLevel getMostSevereError()
        {
            ErrorLevel level = ErrorLevel.None;
            for (SwingEditorField field : fields)
            {
                EditorField editorField = field.getEditorField();
                // Fields that are not bound to an editor field are skipped.
                EditorFieldError error = editorField == null ? null : editorField.getError();
                if (error != null)
                    level = ErrorLevel.getMostSevereErrorLevel(level, error.getErrorLevel());
            }
            return level;
        }

        void setErrorListener(Runnable errorListener)
        {
            this.errorListener = errorListener;
        }

        /**
         * Shows or hides the tab in the editor it was added to; a hidden tab comes back at its place.
         */
        public void setVisibleTab(boolean visible)
        {
            // A tab not added through addTab(String, Tab) has no owner, and this does nothing.
            if (owner != null)
                owner.setTabVisible(this, visible);
        }
    }

    protected final JTabbedPane tabbedPane = new JTabbedPane();
    private final List<Tab> tabs = new ArrayList<Tab>();
    private final List<Component> tabComponents = new ArrayList<Component>();
    /**
     * One observer instance is kept so that cleanup can remove the same reference that
     * getComponent added.
     */
    private final EditorField.EditorFieldValueChangeObserver errorObserver = this::updateTabTitles;

    protected AbstractTabbedPropertiesSwingEditor(E editor, String title)
    {
        super(editor, title);
    }

    /**
     * Adds the tabs with addTab.
     */
    protected abstract void addTabs();

    public void addTab(String title, Tab tab)
    {
        // tabComponents keeps every tab in the order it was added, shown or hidden, so a hidden
        // tab can be put back in its place.
        tabs.add(tab);
        tab.owner = this;
        tab.title = title;
        tabComponents.add(tab);
        tabbedPane.addTab(title, tab);
    }

    public void addTab(String title, JComponent component)
    {
        if (component instanceof Tab)
            addTab(title, (Tab) component);
        else
        {
            tabComponents.add(component);
            tabbedPane.addTab(title, component);
        }
    }

    /**
     * Removes the tab from the tabbed pane, or puts it back after the shown tabs added before it.
     */
    void setTabVisible(Tab tab, boolean visible)
    {
        // Hiding a tab that is already hidden, or showing one that is already shown, changes
        // nothing.
        int index = tabbedPane.indexOfComponent(tab);
        if (!visible)
        {
            if (index >= 0)
                tabbedPane.removeTabAt(index);
            return;
        }
        if (index >= 0)
            return;
        // Example: tabs A, B and C were added in that order, with B and C hidden. Showing C counts
        // only A as shown before it, so C goes in at position 1.
        int position = 0;
        for (Component component : tabComponents)
        {
            if (component == tab)
                break;
            if (tabbedPane.indexOfComponent(component) >= 0)
                position++;
        }
        tabbedPane.insertTab(tab.title, null, tab, null, position);
        // A tab put back gets the default title colour, so error colours are worked out again.
        updateTabTitles();
    }

    /**
     * @return the component holding the tabs
     */
    protected JComponent getTabComponent()
    {
        return tabbedPane;
    }

    protected JTabbedPane getTabbedPane()
    {
        return tabbedPane;
    }

    protected JComponent setupUI()
    {
        addTabs();
        return tabbedPane;
    }

    public JComponent getComponent()
    {
        // The tabbed pane is empty only until setupUI has added the tabs. This must be read before
        // super.getComponent builds the component.
        boolean firstTime = tabbedPane.getTabCount() == 0;
        JComponent component = super.getComponent();
        if (firstTime)
        {
            // Observers are added after super.getComponent, because populateFields binds the
            // fields there. Fields with no editor field at that point get no observer.
            for (Tab tab : tabs)
                for (SwingEditorField field : tab.getFields())
                    if (field.getEditorField() != null)
                        field.getEditorField().addEditorFieldValueChangeObserver(errorObserver);
            updateTabTitles();
        }
        return component;
    }

    /**
     * Colours the titles of the tabs with a fatal error red.
     */
    protected void updateTabTitles()
    {
        for (Tab tab : tabs)
        {
            int index = tabbedPane.indexOfComponent(tab);
            if (index >= 0)
                tabbedPane.setForegroundAt(index, tab.getMostSevereError() == ErrorLevel.Fatal ? ERROR_COLOR : null);
        }
    }

    public void setFont(java.awt.Font font)
    {
        super.setFont(font);
        if (font != null)
            tabbedPane.setFont(font);
    }

    public void cleanup()
    {
        // Observer removal mirrors what getComponent added, and runs before the fields are cleaned
        // up.
        for (Tab tab : tabs)
            for (SwingEditorField field : tab.getFields())
                if (field.getEditorField() != null)
                    field.getEditorField().removeEditorFieldValueChangeObserver(errorObserver);
        super.cleanup();
    }
}
