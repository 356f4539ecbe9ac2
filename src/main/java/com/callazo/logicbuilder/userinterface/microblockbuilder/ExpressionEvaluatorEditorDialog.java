/*
 * Shows, in a non-modal dialog, one row per unique condition expression of the current editor's
 * evaluator: a label holding the expression, then an editable combo box of its values. The panel
 * is rebuilt from scratch when the current editor changes, when the service reports new
 * conditional expressions, and on each call to show. This keeps the rows matched to the evaluator
 * at that moment. Picking or typing a value passes it to that expression's setCurrentValue.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.logicbuilder.foundation.services.microblockbuilder.ConditionalExpressionEvaluator;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Non-modal dialog listing the conditions the displayed fields of the current definition depend
 * on. Choosing a value for a condition re-evaluates the definition with it, so the editor shows
 * the fields as they would appear for that value.
 */
public class ExpressionEvaluatorEditorDialog implements MicroblockDefinitionEditorChangeObserver, MicroblockDefinitionEditorService.ConditionalExpressionsObserver
{
    private JDialog dialog;
    /**
     * Two columns with as many rows as needed: each expression adds a label, then a combo box.
     */
    private JPanel expressionsPanel = new JPanel(new GridLayout(0, 2, 5, 5));
    private CurrentMicroblockDefinitionEditorObserverable observerable;

    public ExpressionEvaluatorEditorDialog(JFrame parent, CurrentMicroblockDefinitionEditorObserverable observerable)
    {
        this.observerable = observerable;
        dialog = new JDialog(parent, "Expression Evaluation", false);
        JPanel main = new JPanel(new BorderLayout());
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Placing the grid at NORTH of a BorderLayout keeps rows at their preferred height at the
        // top instead of stretching over the scroll area.
        JPanel top = new JPanel(new BorderLayout());
        top.add(expressionsPanel, BorderLayout.NORTH);
        main.add(new JScrollPane(top), BorderLayout.CENTER);
        dialog.getContentPane().add(main);
        dialog.setSize(500, 300);
        dialog.setLocationRelativeTo(parent);
        observerable.addMicroblockDefinitionEditorChangeObserver(this, true);
        MicroblockDefinitionEditorService.addConditionalExpressionsObserver(this, true);
        rebuild();
    }

    public void show()
    {
        rebuild();
        dialog.setVisible(true);
    }

    public void editorChanged(MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        rebuild();
    }

    public void conditionalExpressionsChanged(List newExpressions)
    {
        rebuild();
    }

    private void rebuild()
    {
        expressionsPanel.removeAll();
        MicroblockDefinitionEditor editor = observerable.getCurrentMicroblockDefinitionEditor();
        // Both cases, no current editor and an editor without an evaluator, show the same
        // placeholder.
        ConditionalExpressionEvaluator evaluator = editor == null ? null : editor.getEvaluator();
        if (evaluator == null)
        {
            expressionsPanel.add(new JLabel("No definition selected"));
        }
        else
        {
            for (final ConditionalExpressionEvaluator.UniqueConditionExpression expression : evaluator.getUniqueExpressions())
            {
                expressionsPanel.add(new JLabel(String.valueOf(expression.getExpression())));
                // Editable, so a value outside the listed ones can be typed and still reaches the
                // expression.
                final JComboBox values = new JComboBox(expression.getValuesToBeVisible().toArray());
                values.setEditable(true);
                // The initial value is selected before the listener is attached, so building the
                // row does not call setCurrentValue.
                values.setSelectedItem(expression.getCurrentValue());
                values.addActionListener(e -> {
                    Object selected = values.getSelectedItem();
                    if (selected != null)
                        expression.setCurrentValue(selected.toString());
                });
                expressionsPanel.add(values);
            }
        }
        // Children were removed and added on a possibly visible panel, so it must be re-laid out
        // and repainted to show them.
        expressionsPanel.revalidate();
        expressionsPanel.repaint();
    }
}
