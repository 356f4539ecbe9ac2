/*
 * Edits an ordered list of variables as a vertical stack of VariableEditPanel rows inside a scroll
 * pane, with add and remove buttons to the right. The editableComponents list mirrors the rows in
 * variablesTablePanel in the same order, and every add, remove or reset changes both. The panel
 * passes itself as each row's selection listener, so focusing one row deselects all the others. It
 * also passes the remove button as each row's ignore component, so clicking that button leaves the
 * row selected for removeRow to find.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui.variables;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class VariablesPanel extends JPanel implements Consumer<VariableEditPanel>
{
    private LanguageInfo languageInfo;

    /**
     * Must stay in the same order as the children of variablesTablePanel, because removeRow picks
     * the row to focus by index.
     */
    private List<VariableEditPanel> editableComponents = new ArrayList<>();
    private JPanel variablesTablePanel;

    /**
     * Created by buildVariablesButtonPanel during buildUi. Every row is built after that, so each
     * row receives the real button as its ignore component.
     */
    private JButton removeButton;

    public VariablesPanel(LanguageInfo languageInfo)
    {
        super(new BorderLayout());
        this.languageInfo = languageInfo;

        buildUi();
    }

    /**
     * Returns the Variable instances held by the rows. A row's latest edits reach its Variable
     * only after focus has left that row.
     */
    public List<Variable> getVariables() {
        List<Variable> variables = new ArrayList<>();
        for(VariableEditPanel editableComponent: editableComponents) {
            variables.add(editableComponent.getVariable());
        }
        return variables;
    }

    public void setVariables(List<Variable> variables)
    {
        variablesTablePanel.removeAll();
        editableComponents.clear();

        for(Variable variable : variables) {
            // Each row gets this panel as its selection listener and the remove button as its
            // ignore component, the same as rows made by addRow.
            VariableEditPanel editableComponent = new VariableEditPanel(variable, this, removeButton);
            variablesTablePanel.add(editableComponent);
            editableComponents.add(editableComponent);
        }
    }

    @Override
    public void accept(VariableEditPanel selectedPanel)
    {
        updateSelectedRow(selectedPanel);
    }

    /**
     * Marks only the given row as selected. Passing null deselects every row.
     */
    private void updateSelectedRow(VariableEditPanel selectedPanel) {
        for(VariableEditPanel editableComponent: editableComponents) {
            editableComponent.setSelected(selectedPanel == editableComponent);
        }
    }

    /**
     * Returns the first selected row, or null when no row has been focused yet or the list is
     * empty.
     */
    private VariableEditPanel getSelectedPanel() {
        for(VariableEditPanel editableComponent: editableComponents) {
            if(editableComponent.isSelected())
                return editableComponent;
        }

        return null;
    }

    private void buildUi()
    {
        // The empty border adds a 5-pixel margin outside the titled border.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createTitledBorder(languageInfo.getText("image-association.report-properties.variables"))));

        JPanel tableGroupPanel = new JPanel(new BorderLayout());

        variablesTablePanel = new JPanel();
        variablesTablePanel.setLayout(new BoxLayout(variablesTablePanel, BoxLayout.Y_AXIS));

        tableGroupPanel.add(buildHeader(), BorderLayout.NORTH);
        tableGroupPanel.add(new JScrollPane(variablesTablePanel), BorderLayout.CENTER);

        add(tableGroupPanel, BorderLayout.CENTER);
        add(buildVariablesButtonPanel(), BorderLayout.EAST);
    }

    private JPanel buildHeader()
    {
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));

        JLabel nameLabel = new JLabel(languageInfo.getText("image-association.report-properties.variables.id"), SwingConstants.CENTER);
        BasicEditorAbstract.sizeField(nameLabel);

        JLabel valueLabel = new JLabel(languageInfo.getText("image-association.report-properties.variables.value"), SwingConstants.CENTER);
        BasicEditorAbstract.sizeField(valueLabel);

        headerPanel.add(nameLabel);
        headerPanel.add(valueLabel);

        return headerPanel;
    }

    private JPanel buildVariablesButtonPanel() {
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        JButton addButton = new JButton(VbImage.IMAGE_ADD.getIcon());
        addButton.setContentAreaFilled(false);
        addButton.setBorder(null);
        addButton.addActionListener(actionEvent -> addRow());

        removeButton = new JButton(VbImage.IMAGE_REMOVE.getIcon());
        removeButton.setContentAreaFilled(false);
        removeButton.setBorder(null);
        removeButton.addActionListener(actionEvent -> removeRow());

        buttonsPanel.add(addButton);
        buttonsPanel.add(Box.createVerticalStrut(5));
        buttonsPanel.add(removeButton);

        return buttonsPanel;
    }

    private void addRow()
    {
        // validate() lays out the new row before the focus request and the scroll, so the bounds
        // used for scrolling are its real position.
        VariableEditPanel newVariablePanel = new VariableEditPanel(new Variable(), this, removeButton);
        variablesTablePanel.add(newVariablePanel);
        editableComponents.add(newVariablePanel);

        validate();
        newVariablePanel.requestFocus();
        newVariablePanel.scrollRectToVisible(newVariablePanel.getBounds());
    }

    private void removeRow()
    {
        VariableEditPanel selectedPanel = getSelectedPanel();
        if(selectedPanel != null) {
            // Focus moves to the row that takes over the removed index, or to the previous row
            // when the last row is removed. With three rows, removing index 2 focuses index 1, and
            // removing index 0 focuses the row that was index 1. Removing the only row gives -1,
            // and nothing is focused.
            int selectedIndex = editableComponents.indexOf(selectedPanel);
            if(selectedIndex == editableComponents.size() - 1)
                selectedIndex--;

            variablesTablePanel.remove(selectedPanel);
            editableComponents.remove(selectedPanel);

            // A row was taken out of a visible container, so layout and painting have to be
            // refreshed.
            revalidate();
            repaint();

            if(selectedIndex > -1) {
                editableComponents.get(selectedIndex).requestFocus();
            }
        }
    }
}
