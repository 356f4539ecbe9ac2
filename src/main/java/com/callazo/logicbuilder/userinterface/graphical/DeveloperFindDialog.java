package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.CompilerTabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The Developer Find dialog provides the ability to enter textual information.
 *
 *   + The 'Search From Beginning' option can be hidden when the dialog is used
 *     for something other than a name lookup.
 */
public class DeveloperFindDialog
{
    private JDialog dialog;
    private JCheckBox partialMatchCheckBox = new JCheckBox("Match Partial Text");
    private JCheckBox searchFromBeginningCheckBox = new JCheckBox("Search From Beginning");
    private JTextField textField = new JTextField();
    private boolean saveChanges;
    private JButton okButton;
    /**
     * Must be set before setupUI, because createInputPanel reads it.
     */
    private boolean showSearchFromBeginningOption;

    public DeveloperFindDialog(Window owner)
    {
        this(owner, true);
    }

    public DeveloperFindDialog(Window owner , boolean showSearchFromBeginningOption)
    {
        this.showSearchFromBeginningOption = showSearchFromBeginningOption;
        setupUI(owner);
        // The size is fixed at 400 by 250 after the content is built.
        dialog.setSize(400,250);
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    public DeveloperFindDialog(Component relativeTo)
    {
        this(relativeTo, true);
    }

    /**
     * The dialog is owned by the window that contains relativeTo.
     */
    public DeveloperFindDialog(Component relativeTo, boolean showSearchFromBeginningOption)
    {
        this(SwingUtilities.getWindowAncestor(relativeTo), showSearchFromBeginningOption);
    }

    private void setupUI(Window owner)
    {
        // DOCUMENT_MODAL blocks only windows of the owner's document, and setVisible(true) in show
        // does not return until the dialog is hidden.
        dialog = new JDialog(owner, "Find", Dialog.ModalityType.DOCUMENT_MODAL);
        JPanel mainPanel = new JPanel(new BorderLayout());

        dialog.getContentPane().add(mainPanel);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        mainPanel.add(createInputPanel(), BorderLayout.CENTER);
        mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);

        // okButton is only assigned inside getBottomPanel, so this line must come after it.
        dialog.getRootPane().setDefaultButton(okButton);
    }

    private Component createInputPanel()
    {
        JPanel inputPanel = new JPanel();
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.Y_AXIS));

        JLabel label = new JLabel("Enter a reference name:");

        // The preferred height is read before the preferred size is replaced, so the field keeps
        // its natural height while it stretches to the full width in the BoxLayout.
        int height = textField.getPreferredSize().height;
        textField.setPreferredSize(new Dimension(Integer.MAX_VALUE, height));    // set width - but don't affect height...
        textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));    // set width - but don't affect height...

        inputPanel.add(CompilerTabPane.getLeftJustifiedComponent(label));
        inputPanel.add(textField);
        inputPanel.add(Box.createVerticalStrut(10));
        inputPanel.add(CompilerTabPane.getLeftJustifiedComponent(partialMatchCheckBox));
        inputPanel.add(Box.createVerticalStrut(10));
        // When the option is hidden, its checkbox still takes its value from show and still
        // reports it.
        if (showSearchFromBeginningOption)
            inputPanel.add(CompilerTabPane.getLeftJustifiedComponent(searchFromBeginningCheckBox));
        inputPanel.add(Box.createVerticalGlue());

        return inputPanel;
    }

    private Component getBottomPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        okButton = new JButton(new AbstractAction("OK")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    close(true);
                }
            });

        JButton cancelButton = new JButton(new AbstractAction("Cancel")
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    close(false);
                }
            });

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    private void close(boolean saveChanges)
    {
        // Stores the result before hiding the dialog, which lets the blocked show call return.
        this.saveChanges = saveChanges;
        dialog.setVisible(false);
    }

    /**
     *
     * @param initialSearchMatchPartialAttribute set the value of the 'Match Partial Text' checkbox.
     * @param initializeSearchFromRootSelection set the value of the 'Search From Beginning' checkbox.
     * @param initialText Set the initial value of the text string. If 'null' is passed in then the text
     *                    will be blank.
     * @return true if changes were saved. If 'false' is returned then the objects in this class
     *              should be discarded.
     */
    public boolean show(boolean initialSearchMatchPartialAttribute,
                        boolean initializeSearchFromRootSelection, String initialText)
    {
        // Reset so that closing from the window frame counts as a cancel.
        saveChanges = false;
        partialMatchCheckBox.setSelected(initialSearchMatchPartialAttribute);
        searchFromBeginningCheckBox.setSelected(initializeSearchFromRootSelection);
        textField.setText(initialText);
        // Queued so focus and selection happen once the modal dialog is visible; done directly, it
        // would only run after the dialog has closed.
        SwingUtilities.invokeLater(new Runnable()
           {
               @Override
               public void run()
               {
                   textField.requestFocus();
                   textField.selectAll();
               }
           });

        // Blocks here until close hides the dialog.
        dialog.setVisible(true);

        return saveChanges;
    }

    /**
     * @return - the state of the 'Match Partial Text' checkbox. If 'true' is returned then
     * the name/id search should be based on the partial text search.
     */
    public boolean getPartialMatchValue()
    {
        return partialMatchCheckBox.isSelected();
    }

    /**
     * @return return the state of the 'Search From Beginning' checkbox. If 'true' is returned then
     * the name/id search should be done from the beginning of the visible space.
     */
    public boolean getSearchFromBeginningValue()
    {
        return searchFromBeginningCheckBox.isSelected();
    }

    /**
     * @return - the value of the textfield
     */
    public String getTextFieldValue()
    {
        return textField.getText();
    }
}
