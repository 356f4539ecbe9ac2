/*
 * Provides a Swing panel with add and delete buttons above a table for editing a view's local
 * variables. initialize must run first to build the buttons, the table and the
 * LocalVariablesTableModel. load then stores the view and fills the model with working copies of
 * its variables, and save or saveWithNoUndoRedoToken pushes the model's changes back to that same
 * view through the actuators. Button listeners change only the model and table, so nothing reaches
 * the view until a save.
 */
package com.callazo.green.builder.userinterface.graphical.editors.view.localvariables;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;

public class LocalVariablesEditor extends BasicEditorAbstract implements NoTokenSaveEditor
{
    private ActuatorsDirector actuatorsDirector;
    /**
     * Replaced on each successful load; saving applies changes to whichever view was loaded last.
     */
    private GraphicView graphicView;
    private LocalVariablesTable table;
    private LocalVariablesTableModel model;
    private JButton addButton, deleteButton;

    public LocalVariablesEditor(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo)
    {
        this.actuatorsDirector = actuatorsDirector;
        this.languageInfo = languageInfo;
    }

    ////////////////////////////// Start of Java Swing-related methods ////////////////////////////////////
    @Override
    public void initialize()
    {
        // All Swing components are built here rather than in the constructor;
        // ViewPropertiesEditorLibrarian calls this right after construction.
        createPanel();
    }

    private void createPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.add(createButtonPanel());
        innerPanel.add(Box.createRigidArea(new Dimension(0,3)));
        innerPanel.add(createTablePanel());
        add(innerPanel);
        // Vertical glue takes the spare height, so the buttons and table stay at the top.
        add(Box.createVerticalGlue());
    }

    private JPanel createButtonPanel()
    {
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Reuses the bacview add and delete label keys as the buttons' text substitutes.
        addButton = createButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), null,
                languageInfo.getText("tools.bacview-add-button-label"),
                new AddButtonListener());

        deleteButton = createButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), null,
                languageInfo.getText("tools.bacview-delete-button-label"),
                new DeleteButtonListener());
        buttonPanel.add(Box.createHorizontalGlue());

        // Fixes the button row's height to that pressed icon's height while letting its width
        // stretch, so the row does not grow vertically in the BoxLayout.
        int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
        buttonPanel.add(Box.createHorizontalStrut(5));
        return buttonPanel;
    }

    public JButton createButton(JPanel buttonPanel, ImageIcon icon, ImageIcon pressedIcon, ImageIcon disabledIcon,
                                String stringSubstitute, ActionListener listener)
    {
        JButton button = ToolPropertiesPanelAbstract.addButton(buttonPanel, icon, pressedIcon, disabledIcon,
                stringSubstitute, listener);
        return button;
    }

    private class AddButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            model.createLocalVariable();
            // After creating a variable the table has at least one row, so delete becomes enabled.
            setDeleteButtonActive((table.getRowCount()));
            table.tableChanged(new TableModelEvent(model, table.getSelectedRow(), table.getSelectedRow(), table.getSelectedColumn(), TableModelEvent.INSERT));
            table.getSelectionModel().setSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
            table.scrollRectToVisible(table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), true));
        }
    }

    private class DeleteButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Every selected row is deleted in one call, and the delete button is disabled once
            // the table is empty.
            model.deleteLocalVariables(table.getSelectedRows(), graphicView);
            int rowCount = table.getRowCount();
            setDeleteButtonActive(rowCount);
            table.tableChanged(new TableModelEvent(model, table.getSelectedRow(), table.getSelectedRow(), table.getSelectedColumn(), TableModelEvent.DELETE));
        }
    }

    private void setDeleteButtonActive(int rowCount)
    {
        deleteButton.setEnabled(rowCount > 0);
    }

    private JPanel createTablePanel()
    {
        // Model and table are created together here and kept in fields, so load returns false
        // until initialize has run.
        model = new LocalVariablesTableModel(actuatorsDirector, languageInfo);
        table = new LocalVariablesTable(model, languageInfo);
        table.setupTable();

        JScrollPane scrollPane = new JScrollPane(table);
        // Paints the viewport area not covered by rows white.
        scrollPane.getViewport().setBackground(Color.white);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(scrollPane);

        return panel;
    }
    ////////////////////////////// End of Java Swing-related methods ////////////////////////////////////

    @Override
    public Class getEditClass()
    {
        return GraphicView.class;
    }

    @Override
    public Object getEditedObject()
    {
        return null;
    }

    @Override
    public String getHelp()
    {
        return HelpLinks.HELP_LINK_28.toString();
    }

    @Override
    public boolean saveWithNoUndoRedoToken()
    {
        // Returns the model's report of whether anything changed; validate and repaint then
        // refresh the panel.
        boolean changed = model.applyChanges(graphicView, actuatorsDirector);
        validate();
        repaint();
        return changed;
    }

    @Override
    public void save()
    {
        // Delegates to the same path and drops its changed flag.
        saveWithNoUndoRedoToken();
    }

    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        // The object passed in is cast to GraphicView, and owningView and rootEditor are not used.
        // Nothing is loaded and false is returned when that object is null or the table has not
        // been built.
        graphicView = (GraphicView) editClass;
        if(graphicView != null && table!= null)
        {
            // Create working copies of the view's local variables.
            model.createWorkingCopiesOfLocalVariables(graphicView.getLocalVariables());
            setDeleteButtonActive(graphicView.getLocalVariables().size());
            if(table.getSelectedRow() < 0)
            {
                // When nothing is selected, the last row is selected; with an empty table the
                // index is -1.
                int selectionIndex = table.getRowCount() - 1;
                table.getSelectionModel().setSelectionInterval(selectionIndex, selectionIndex);
            }
            table.repaint();
            return true;
        }
        return false;
    }

    @Override
    public void valuesChanged(Object source)
    {

    }

    @Override
    public String getTitleResourceKey()
    {
        return "local-variables-title";
    }
}
