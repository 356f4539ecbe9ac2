/*
 * Shows an editor's source tree rules as a three-column Swing table with Add, Edit and Delete
 * buttons, and opens a modal dialog to add or change one rule. The table model holds no rows of
 * its own: on every call it reads the size and each rule from the SourceTreeRulesEditor, so the
 * editor is the only store. The buttons call into the editor. The editor in turn uses a
 * SwingEditSourceRuleInteraction to show the dialog, and it reports changes back through
 * valueChanged, which refreshes the table. initialize must run once before anything else, since it
 * creates the table, model and buttons that the other methods use.
 */
package com.callazo.green.config.ui;

import com.callazo.green.config.foundation.services.sourcetree.ChildMicroblockReferenceNameField;
import com.callazo.green.config.foundation.services.sourcetree.DataTargetTypeField;
import com.callazo.green.config.foundation.services.sourcetree.ParentMicroblockReferenceNameField;
import com.callazo.green.config.foundation.services.sourcetree.SourceTreeRulesEditor;
import com.callazo.green.sourcetree.SourceTreeRuleContext;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Acts both as a UI attached to the editor and as an observer of its value changes; initialize
 * makes both registrations.
 */
public class SourceTreeRulesSwingEditor implements EditorField.EditorFieldValueChangeObserver, EditorField.EditorFieldUI
{
    /**
     * Created when the object is constructed, so getMainPanel can return it before initialize
     * fills it; the edit dialog later finds its owner window from this panel.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    
    private SourceTreeRulesEditor editor;

    private RulesTableModel model;

    private JTable table;

    private JButton deleteButton;
    private JButton editButton;
    private JButton addButton;

    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    /**
     * The editor must be stored before setupUI, because the table model reads every row from it.
     * Button enabling must come last, because the buttons exist only after setupUI.
     */
    public void initialize(SourceTreeRulesEditor editor)
    {
        this.editor = editor;
        this.editor.addEditorFieldUI(this);
        this.editor.addEditorFieldValueChangeObserver(this);

        setupUI();

        enablePanelButtonsAppropriately();
    }

    private void setupUI()
    {
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Component tablePanel = createTablePanel();
        mainPanel.add(tablePanel, BorderLayout.CENTER);

        Component buttonPanel = createButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    }

    private Component createTablePanel()
    {
        model = new RulesTableModel();

        // MyTable forces one renderer onto every cell, whatever the column class.
        table = new MyTable(model);
        // Zero spacing and no grid let cells sit flush, with no lines between rows or columns.
        table.setIntercellSpacing(new Dimension(0,0));
        table.setShowGrid(false);
        // One renderer is shared by every column header; it splits each column name at its
        // newlines, so the parent column header is drawn as the two centered lines "Parent
        // Microblock" and "Reference Name".
        MultiLineHeaderRenderer renderer = new MultiLineHeaderRenderer();
        Enumeration enumeration = table.getColumnModel().getColumns();
        while (enumeration.hasMoreElements())
        {
            ((TableColumn) enumeration.nextElement()).setHeaderRenderer(renderer);
        }

        // Reacts only once a selection gesture has settled, so a drag across rows updates the
        // buttons once rather than at each step.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (!e.getValueIsAdjusting())
                {
                    enablePanelButtonsAppropriately();
                }
            }
        });

        // A double click does the same as the Edit button; with nothing selected, editSelectedRule
        // does nothing.
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    editSelectedRule();
                }
            }
        });

        return new JScrollPane(table);
    }

    /**
     * Every cell gets the same CellRenderer, so all values, including the rule type object in the
     * third column, are drawn as text from their toString.
     */
    private class MyTable extends JTable
    {
        private CellRenderer renderer = new CellRenderer();

        public MyTable(RulesTableModel model)
        {
            super(model);
        }

        public TableCellRenderer getDefaultRenderer(Class<?> columnClass)
        {
            return renderer;
        }

        public TableCellRenderer getCellRenderer(int row, int column)
        {
            return renderer;
        }
    }

    /**
     * Passes hasFocus as false, so the focused cell never gets the focus border; selection
     * colouring still applies.
     */
    private class CellRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        }
    }

    /**
     * Uses a JList as the header component, with one list row for each line of the header text.
     */
    public class MultiLineHeaderRenderer extends JList implements TableCellRenderer
    {
        public MultiLineHeaderRenderer()
        {
            setOpaque(true);
            setForeground(UIManager.getColor("TableHeader.foreground"));
            setBackground(UIManager.getColor("TableHeader.background"));
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            // The list's default cell renderer is cast to JLabel to center each line; this depends
            // on the look and feel's default list renderer being a label.
            ListCellRenderer renderer = getCellRenderer();
            ((JLabel) renderer).setHorizontalAlignment(SwingConstants.CENTER);
            setCellRenderer(renderer);
        }
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            setFont(table.getFont());
            // A null value becomes an empty string, for which readLine returns null at once, so
            // the header shows an empty list.
            String         str  = ( value ==null ) ? "" : value.toString();
            BufferedReader br   = new BufferedReader( new StringReader(str) );
            String         line ;
            Vector v = new Vector();
            try
            {
                // Each readLine call yields one line; "Data Target\nMicroblock Type" produces the
                // two entries "Data Target" and "Microblock Type".
                while (( line=br.readLine() ) != null )
                {
                    v.addElement( line );
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            setListData( v );
            invalidate();
            revalidate();
            // Sizing the list to its preferred size gives it room for every line, so multi-line
            // headers are not clipped.
            setSize(getPreferredSize());
            return this;
        }
    }

    /**
     * Column indexes are fixed: 0 is the parent pattern, 1 the child pattern and 2 the rule type;
     * getColumnCount returns 3 to match.
     */
    private class RulesTableModel extends AbstractTableModel
    {
        private static final int PARENT_COLUMN = 0;
        private static final int CHILD_COLUMN = 1;
        private static final int TYPE_COLUMN = 2;

        public String getColumnName(int column)
        {
            switch (column)
            {
                case PARENT_COLUMN:
                    return "Parent Microblock\nReference Name";
                case CHILD_COLUMN:
                    return "Child Microblock\nReference Name";
                case TYPE_COLUMN:
                    return "Data Target\nMicroblock Type";
                default:
                    return "";
            }
        }

        /**
         * Rows are read live from the editor, so after the editor changes, a data-changed event
         * must be fired for the table to pick up the new count.
         */
        public int getRowCount()
        {
            return editor.size();
        }

        public int getColumnCount()
        {
            return 3;
        }

        /**
         * rowIndex is used as the editor's rule index. The parent column shows the displayed form
         * of the parent pattern, while the child column shows the pattern itself.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            SourceTreeRuleContext rule = editor.getRuleAt(rowIndex);

            switch (columnIndex)
            {
                case PARENT_COLUMN:
                    return rule.getDisplayedParentReferenceNamePattern();
                case CHILD_COLUMN:
                    return rule.getChildReferenceNamePattern();
                case TYPE_COLUMN:
                    return rule.getRuleType();
                default:
                    return null;
            }
        }
    }

    /**
     * Glue on both sides centers the three buttons, with 10-pixel struts between them; each
     * Action's name becomes its button label.
     */
    private Component createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        Action action;

        action = new AbstractAction("Add")
        {
            public void actionPerformed(ActionEvent e)
            {
                addNewRule();
            }
        };
        addButton = new JButton(action);

        action = new AbstractAction("Edit")
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelectedRule();
            }
        };
        editButton = new JButton(action);

        action = new AbstractAction("Delete")
        {
            public void actionPerformed(ActionEvent e)
            {
                deleteSelectedRule();
            }
        };
        deleteButton = new JButton(action);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(addButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(editButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(deleteButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Builds a fresh dialog for each add and hands it to the editor, which decides when to call
     * edit on it.
     */
    private void addNewRule()
    {
        editor.addRule(new SwingEditSourceRuleInteraction());
    }

    /**
     * getSelectedRow returns the first selected row, or -1 when none is selected. The view index
     * is passed straight to the editor because no sorter or filter is set on this table.
     */
    private void editSelectedRule()
    {
        int selectedRow = table.getSelectedRow();
        if (selectedRow != -1)
        {
            SourceTreeRuleContext rule = editor.getRuleAt(selectedRow);
            editor.editRule(rule, new SwingEditSourceRuleInteraction());
        }
    }

    /**
     * One instance serves one add or edit: the constructor builds the dialog, then the editor
     * calls edit, which blocks until the dialog is hidden and returns whether OK was pressed.
     */
    private class SwingEditSourceRuleInteraction implements SourceTreeRulesEditor.EditSourceRuleInteraction, PropertiesEditor.PropertiesEditorObserver
    {
        private JDialog dialog;
        private TextSwingEditorField parentField = new TextSwingEditorField("Parent Microblock Reference Name");
        private TextSwingEditorField childField = new TextSwingEditorField("Child Microblock Reference Name");
        private EnumerationSwingEditorField typeField = new EnumerationSwingEditorField("Data Target Microblock type", false);

        /**
         * True only after OK; reset to false at the start of each edit.
         */
        private boolean saveSettings;

        private JButton okButton;

        private PropertiesEditor rulesEditor;

        public SwingEditSourceRuleInteraction()
        {
            setupEditorUI();
        }

        private void setupEditorUI()
        {
            // The owner window is looked up when the interaction is created, from wherever
            // mainPanel is shown at that moment.
            Window parent = SwingUtilities.getWindowAncestor(mainPanel);

            // Document-modal, so setVisible(true) in edit does not return until close hides the
            // dialog.
            dialog = new JDialog(parent, "Edit Source Rules", Dialog.ModalityType.DOCUMENT_MODAL);

            JPanel panel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(panel);

            Component componentsPanel = createCenterPanel();
            panel.add(componentsPanel, BorderLayout.CENTER);

            Component buttonPanel = createLowerButtonPanel();
            panel.add(buttonPanel, BorderLayout.SOUTH);

            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialog.setSize(400, 250);
            dialog.setLocationRelativeTo(dialog.getParent());
            // The title-bar close box is routed through close(false), so it behaves like Cancel,
            // including field cleanup.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    close(false);
                }
            });

            // okButton was assigned in createLowerButtonPanel, which has already run, so Enter
            // triggers OK; Escape anywhere in the dialog cancels.
            dialog.getRootPane().setDefaultButton(okButton);
            dialog.getRootPane().registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent actionEvent)
                {
                    close(false);
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        private Component createCenterPanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            panel.add(parentField.getComponent());
            panel.add(Box.createVerticalStrut(10));
            panel.add(childField.getComponent());
            panel.add(Box.createVerticalStrut(10));
            panel.add(typeField.getComponent());

            panel.add(Box.createVerticalGlue());

            return panel;
        }

        private Component createLowerButtonPanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            Action action;

            action = new AbstractAction("OK")
            {
                public void actionPerformed(ActionEvent e)
                {
                    close(true);
                }
            };
            okButton = new JButton(action);

            action = new AbstractAction("Cancel")
            {
                public void actionPerformed(ActionEvent e)
                {
                    close(false);
                }
            };
            JButton cancelButton = new JButton(action);

            panel.add(Box.createHorizontalGlue());
            panel.add(okButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(cancelButton);
            panel.add(Box.createHorizontalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            return panel;
        }

        /**
         * Releases the three Swing fields and records the outcome, then hides the dialog, which
         * lets the blocked edit call return with that outcome.
         */
        private void close(boolean saveSettings)
        {
            parentField.cleanup();
            childField.cleanup();
            typeField.cleanup();
            this.saveSettings = saveSettings;
            dialog.setVisible(false);
        }

        /**
         * Binds the Swing fields to the editor's fields before showing, so the dialog displays and
         * changes the values of the rule being edited.
         */
        public boolean edit(PropertiesEditor rulesEditor, ParentMicroblockReferenceNameField parentField, ChildMicroblockReferenceNameField childField, DataTargetTypeField typeField)
        {
            this.rulesEditor = rulesEditor;
            this.saveSettings = false;

            // Registers for error status changes so the OK button follows the editor's validation
            // while the dialog is open.
            rulesEditor.addPropertiesEditorObserver(this, true);

            this.parentField.setTextEditorField(parentField);
            this.childField.setTextEditorField(childField);
            this.typeField.setEnumerationEditorField(typeField);

            // Sets the OK state from the current errors before showing; later changes arrive
            // through notificationErrorStatusChanged.
            enableDialogButtonsAppropriately();

            dialog.setVisible(true);

            return saveSettings;
        }

        public void notificationErrorStatusChanged(ErrorLevel errorLevel)
        {
            enableDialogButtonsAppropriately();
        }

        public void notificationBusyStatusChanged(boolean isBusy)
        {
            
        }

        private void enableDialogButtonsAppropriately()
        {
            // OK stays enabled for any level below Fatal and is disabled only while the most
            // severe error is Fatal.
            okButton.setEnabled(rulesEditor.getMostSevereError() != ErrorLevel.Fatal);
        }
    }

    /**
     * All selected rows go to the editor in one call; with no selection the array is empty.
     */
    private void deleteSelectedRule()
    {
        int[] selectedRows = table.getSelectedRows();
        editor.removeRules(selectedRows);
    }

    /**
     * Edit and Delete need both an enabled editor and a selected row; Add needs only the enabled
     * editor.
     */
    private void enablePanelButtonsAppropriately()
    {
        boolean hasSelection = (table.getSelectedRow() != -1);
        editButton.setEnabled(editor.isEnabled() && hasSelection);
        deleteButton.setEnabled(editor.isEnabled() && hasSelection);
        addButton.setEnabled(editor.isEnabled());
    }

    /**
     * Called by the editor after its rules change; firing a data-changed event makes the table
     * re-read the row count and every cell.
     */
    public void valueChanged()
    {
        model.fireTableDataChanged();
        table.repaint();
    }

    /**
     * Only repaints, since the cell values are read live from the editor.
     */
    public void updateState()
    {
        table.repaint();
    }

    /**
     * The header renderer takes its font from the table each time it renders, so setting the table
     * font here also changes the headers.
     */
    public void setFont(Font font)
    {
        table.setFont(font);
        deleteButton.setFont(font);
        editButton.setFont(font);
        addButton.setFont(font);
    }
}
