/*
 * Edits one variable as a row of two text fields, name and value, with a border that shows whether
 * the row is selected. Focus entering either field selects the row and reports it to the listener.
 * Focus leaving it deselects the row and copies both fields into the Variable, unless focus went
 * to the ignore component. The Variable is therefore updated only when focus is lost, not on each
 * keystroke.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui.variables;

import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class VariableEditPanel extends JPanel
{
    /**
     * Both borders are 1 pixel wide, and the deselected one uses the window colour, so selecting a
     * row changes its colour but not its size.
     */
    private static final Border selectedBorder = BorderFactory.createLineBorder(SystemColor.textHighlight, 1);
    private static final Border deselectedBorder = BorderFactory.createLineBorder(SystemColor.window, 1);

    private Variable variable;
    private boolean isSelected;

    private JTextField nameField;
    private JTextField valueField;

    private Consumer<VariableEditPanel> selectionListener;
    /**
     * If focus moves to this component, the row stays selected and its text is not copied, so a
     * button acting on the selected row can still find it.
     */
    private JComponent ignoreComponent;

    public VariableEditPanel(Variable variable, Consumer<VariableEditPanel> selectionListener, JComponent ignoreComponent)
    {
        this.variable = variable;
        this.selectionListener = selectionListener;
        this.ignoreComponent = ignoreComponent;

        buildUi();
    }

    public Variable getVariable() {
        return variable;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
        setBorder(selected ? selectedBorder : deselectedBorder);
    }

    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public void requestFocus()
    {
        // Focus goes to the name field, and through its focus listener this also selects the row.
        nameField.requestFocus();
    }

    private void buildUi()
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(deselectedBorder);

        SelectionFocusListener selectionFocusListener = new SelectionFocusListener();

        nameField = new ViewBuilderTextField(variable.getName());
        nameField.addFocusListener(selectionFocusListener);
        makeFieldStretchy(nameField);
        valueField = new ViewBuilderTextField(variable.getValue());
        valueField.addFocusListener(selectionFocusListener);
        makeFieldStretchy(valueField);

        add(nameField);
        add(valueField);
    }

    private static void makeFieldStretchy(JComponent field) {
        // Every height is fixed at the standard component height while width may range from 0 to
        // Integer.MAX_VALUE, so the row stays one line tall and the horizontal BoxLayout stretches
        // both fields to share the width.
        Dimension currentSize = field.getSize();
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
        field.setMinimumSize(new Dimension(0, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
        field.setPreferredSize(new Dimension(currentSize.width, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
        field.setSize(new Dimension(currentSize.width, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
    }

    private class SelectionFocusListener implements FocusListener {
        @Override
        public void focusGained(FocusEvent e)
        {
            setSelected(true);
            selectionListener.accept(VariableEditPanel.this);
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            // Compares by identity with the component given to the constructor.
            if(e.getOppositeComponent() != ignoreComponent) {
                setSelected(false);
                variable.setName(nameField.getText());
                variable.setValue(valueField.getText());
            }
        }
    }
}
