/*
 * Modeless Swing dialog that shows a view's import errors and warnings in separate read-only tabs,
 * with one OK button. The constructor builds the layout once and binds Escape to close. Each show
 * call clears the tabs, refills the two reused text areas from the view, adds a tab only for
 * non-empty text and then makes the dialog visible. OK and Escape both dispose the window. A later
 * show call can display it again because the panels and text areas stay in the fields.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class ImportErrorsWarningsDialog extends JDialog {

    private LanguageInfo lookup;
    private JTabbedPane tabs = new JTabbedPane();

    private JPanel errorPanel = new JPanel();
    private JTextArea errorTextPane;

    private JPanel warningPanel = new JPanel();
    private JTextArea warningTextPane;

    /**
     * The third super argument, false, makes the dialog modeless, so show returns while the dialog
     * is still open.
     */
    public ImportErrorsWarningsDialog(Frame parent,LanguageInfo lookup) {
        super(parent, lookup.getText("editor.import.errors-warnings-dialog.title"), false);
        this.lookup = lookup;
        init();
        equateEscapeWithClose();
    }

    private void init() {
        Container container = getContentPane();
        container.setLayout(new BoxLayout(container,BoxLayout.Y_AXIS));

        // Each panel lays its scroll pane out inside a 10-pixel empty margin. The same panel
        // instances are added again as tabs on every show call.
        errorPanel.setLayout(new BoxLayout(errorPanel,BoxLayout.X_AXIS));
        errorPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        errorTextPane = new JTextArea();
        errorTextPane.setEditable(false);
        final JScrollPane errorScrollPane = new JScrollPane(errorTextPane);
        errorPanel.add(errorScrollPane);

        warningPanel.setLayout(new BoxLayout(warningPanel,BoxLayout.X_AXIS));
        warningPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        warningTextPane = new JTextArea();
        warningTextPane.setEditable(false);
        final JScrollPane warningScrollPane = new JScrollPane(warningTextPane);
        warningPanel.add(warningScrollPane);

        final JButton okButton = new JButton(lookup.getText("general.ok"));

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
        // Glue on both sides centres the OK button, with 10-pixel rigid gaps beside it.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(Box.createRigidArea(new Dimension(10,0)));
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10,0)));
        buttonPanel.add(Box.createHorizontalGlue());

        container.add(tabs);
        container.add(Box.createRigidArea(new Dimension(0,10)));
        container.add(buttonPanel);
        container.add(Box.createRigidArea(new Dimension(0,10)));

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dispose();
            }
        });
    }

    public boolean show(View view) {

        // Tabs from an earlier call are removed first, so repeated calls do not stack duplicate
        // tabs.
        tabs.removeAll();

        final String errors = view.getErrorsWarningsText(view, CJVSerializer.ERROR_ENTRY);
        if(errors != null && errors.length() > 0) {
            errorTextPane.setText(errors);
            tabs.add(lookup.getText("general.errors-tab"),errorPanel);
        }
        final String warnings = view.getErrorsWarningsText(view, CJVSerializer.WARNING_ENTRY);
        if(warnings != null && warnings.length() > 0) {
            warningTextPane.setText(warnings);
            tabs.add(lookup.getText("general.warnings-tab"),warningPanel);
        }

        // Returns true when the dialog was made visible, and false when the view returned null for
        // both texts.
        if (errors != null || warnings != null) {
            view.setViewErrorFlag(3);
            setSize(500,400);
            setLocationRelativeTo(getParent());
            super.setVisible(true);
            return true;
        }

        return false;
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW fires the Escape binding whichever component in the dialog holds
     * focus.
     */
    private void equateEscapeWithClose() {
        JRootPane rootPane = getRootPane();
        rootPane.registerKeyboardAction( new ActionListener() {
          public void actionPerformed(ActionEvent actionEvent) {
            dispose();
          }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
