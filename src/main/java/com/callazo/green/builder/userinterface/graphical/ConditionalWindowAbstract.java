package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.common.HelpLink;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 * A modal window editing a condition: an expression (typed, or picked from the conditions already
 * in the view), whether the condition applies when the expression is true or false, and whether
 * the edit applies only to the selection. What is being edited is reached through a
 * ConditionalWindowInteraction; subclasses give the texts and the help page.
 */
public abstract class ConditionalWindowAbstract
{
    /**
     * What the window edits.
     */
    public interface ConditionalWindowInteraction
    {
        /**
         * Applies the edit; a null expression removes the condition.
         *
         * @param initialSelection the existing condition picked from the list, or null
         * @return the condition now in use, or null
         */
        Object applyEdits(String expression, boolean whenTrueValue, boolean applyToSelectionOnly, Object initialSelection);

        /**
         * The condition of the focused object, or null.
         */
        Object getConditionalWithFocus();

        /**
         * Whether the condition applies when its expression is true; the default for anything that
         * is not a condition.
         */
        boolean whenConditionIs(Object conditional, boolean whenTrueDefaultValue);

        /**
         * The conditions already in the view, offered for reuse.
         */
        List getConditionals();

        /**
         * The renderer of the conditions list, or null for the default one.
         */
        ListCellRenderer getRenderer();
    }

    /**
     * Protected so subclasses can look up texts.
     */
    protected final LanguageInfo languageInfo;
    private final HelpLink helpLink;

    private JDialog dialog;
    private JComboBox<Object> expressionBox;
    private JRadioButton whenTrueButton;
    private JRadioButton whenFalseButton;
    private JCheckBox selectionOnlyCheckBox;
    /**
     * Replaced by each show; load and close use the one passed last.
     */
    private ConditionalWindowInteraction interaction;

    protected ConditionalWindowAbstract(LanguageInfo languageInfo, HelpLink helpLink)
    {
        this.languageInfo = languageInfo;
        this.helpLink = helpLink;
    }

    /** Resource key of the window title. */
    protected abstract String getTitleResourceKey();

    /** Resource key of the "applies when true" choice. */
    protected abstract String getWhenTrueResourceKey();

    /** Resource key of the "applies when false" choice. */
    protected abstract String getWhenFalseResourceKey();

    /**
     * Shows the window over the parent and applies the edit when the user presses OK or Remove.
     */
    public void show(Component parent, ConditionalWindowInteraction interaction)
    {
        // Set first, since load and close read it.
        this.interaction = interaction;
        // A new dialog for each call; close disposes the previous one.
        createDialog(parent);
        load();
        // Queued because setVisible blocks on a modal dialog; it runs once the dialog is up, and
        // selecting all lets typing replace the expression.
        SwingUtilities.invokeLater(() -> {
            Component editor = expressionBox.getEditor().getEditorComponent();
            editor.requestFocusInWindow();
            if (editor instanceof javax.swing.text.JTextComponent)
                ((javax.swing.text.JTextComponent) editor).selectAll();
        });
        // Returns when the dialog closes; closing by the title bar only hides it and applies
        // nothing.
        dialog.setVisible(true);
    }

    private void createDialog(Component parent)
    {
        // A parent that is itself a window owns the dialog; otherwise its window ancestor does.
        Window owner = parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        String title = languageInfo.getText(getTitleResourceKey());
        // Any owner that is not a Frame is cast to Dialog, so the owner must be a Frame, a Dialog
        // or null.
        if (owner instanceof Frame)
            dialog = new JDialog((Frame) owner, title, true);
        else
            dialog = new JDialog((Dialog) owner, title, true);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.add(new JLabel(languageInfo.getText("editor.custom-expression")));
        labelPanel.add(Box.createHorizontalGlue());
        mainPanel.add(labelPanel);

        expressionBox = new JComboBox<Object>();
        // Editable so any expression can be typed; the items are the conditions already in the
        // view.
        expressionBox.setEditable(true);
        // Height fixed at 22 so the vertical BoxLayout does not stretch the box; only the width
        // may grow.
        expressionBox.setPreferredSize(new Dimension(300, 22));
        expressionBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        mainPanel.add(expressionBox);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        whenTrueButton = new JRadioButton(languageInfo.getText(getWhenTrueResourceKey()));
        whenFalseButton = new JRadioButton(languageInfo.getText(getWhenFalseResourceKey()));
        // Grouped so exactly one of the two is selected.
        ButtonGroup group = new ButtonGroup();
        group.add(whenTrueButton);
        group.add(whenFalseButton);
        mainPanel.add(leftAligned(whenTrueButton));
        mainPanel.add(leftAligned(whenFalseButton));

        selectionOnlyCheckBox = new JCheckBox(languageInfo.getText("editor.conditional.apply-to-selection-only"));
        mainPanel.add(leftAligned(selectionOnlyCheckBox));
        mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        JButton okButton = new JButton(languageInfo.getText("general.ok"));
        JButton removeButton = new JButton(languageInfo.getText("general.remove"));
        JButton cancelButton = new JButton(languageInfo.getText("general.cancel"));
        JButton helpButton = new JButton(languageInfo.getText("general.help"));
        // OK applies the typed expression, Remove applies with no expression, and Cancel applies
        // nothing.
        okButton.addActionListener(e -> close(true, false));
        removeButton.addActionListener(e -> close(true, true));
        cancelButton.addActionListener(e -> close(false, false));
        // Help opens over this dialog, which stays open.
        helpButton.addActionListener(e -> HTMLViewer.runViewer(helpLink.toString(), dialog));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(removeButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(helpButton);
        mainPanel.add(buttonPanel);

        dialog.getContentPane().add(mainPanel);
        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape anywhere in the window acts as Cancel.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
              .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        dialog.getRootPane().getActionMap().put("close", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false, false);
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    /**
     * Trailing glue keeps the component at the left of the vertical box instead of aligned with
     * the rest.
     */
    private static JComponent leftAligned(JComponent component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Fills the window from the focused object's condition and the conditions of the view.
     */
    private void load()
    {
        expressionBox.removeAllItems();
        List conditionals = interaction.getConditionals();
        // A null list leaves the box empty.
        if (conditionals != null)
        {
            for (Object conditional : conditionals)
                expressionBox.addItem(conditional);
        }
        ListCellRenderer renderer = interaction.getRenderer();
        // Without a renderer the items show their toString.
        if (renderer != null)
            expressionBox.setRenderer(renderer);

        // The focused condition is selected so an unchanged OK hands it back as the picked one;
        // with none the editor starts empty.
        Object focused = interaction.getConditionalWithFocus();
        if (focused != null)
            expressionBox.setSelectedItem(focused);
        else
            expressionBox.getEditor().setItem("");
        // With no focused condition, null is asked about with true as the default, so "when true"
        // starts selected.
        boolean whenTrue = interaction.whenConditionIs(focused, true);
        whenTrueButton.setSelected(whenTrue);
        whenFalseButton.setSelected(!whenTrue);
        // Apply-to-selection-only always starts unchecked.
        selectionOnlyCheckBox.setSelected(false);
    }

    private void close(boolean apply, boolean remove)
    {
        if (apply)
        {
            // Read from the editor, which holds the text as typed; the selected item can still be
            // an earlier pick.
            Object edited = expressionBox.getEditor().getItem();
            Object selected = expressionBox.getSelectedItem();
            Object picked = null;
            // Trimmed, so an expression of only spaces counts as empty.
            String expression = edited == null ? "" : edited.toString().trim();
            // An unchanged pick from the list is the existing condition itself.
            if (selected != null && !(selected instanceof String) && selected.toString().equals(expression))
                picked = selected;
            // Remove and an empty expression both pass null, which removes the condition; a list
            // pick still goes along as picked.
            if (remove || expression.isEmpty())
                expression = null;
            interaction.applyEdits(expression, whenTrueButton.isSelected(), selectionOnlyCheckBox.isSelected(), picked);
        }
        // Hiding ends the modal setVisible call in show; disposing frees the dialog, which the
        // next show does not reuse.
        dialog.setVisible(false);
        dialog.dispose();
    }
}
