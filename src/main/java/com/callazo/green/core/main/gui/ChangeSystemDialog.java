/*
 * A modal dialog that lets the user choose a different system directory. showDialog fills a
 * read-only text field with the current system path, then blocks until the dialog is disposed, and
 * reports whether Select succeeded. Browse opens a file chooser that keeps reopening until the
 * user cancels or picks a file that DatabaseProperties accepts as a system, and only then writes
 * its path into the field. Select checks the field's path again and validates the directory name
 * before it clears the cancelled flag. getSelectedSystem returns the field's text, which is a
 * checked choice only when showDialog returned OK_OPTION.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.FileChooserHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.main.Core;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ChangeSystemDialog extends JDialog
{
    private final JTextField newSystemNameField = new JTextField();
    private final JButton browseButton = new JButton();

    private final JPanel mainPanel = new JPanel();

    private JFileChooser selectSystemChooser;

    /**
     * Starts true, so closing the dialog any way other than a successful Select counts as a
     * cancel.
     */
    private boolean wasCancelled = true;

    public ChangeSystemDialog(Frame owner)
    {
        // The third argument makes the dialog modal, so setVisible in showDialog does not return
        // until dispose() runs.
        super(owner, "Change Active System", true);
        setupUI();
    }

    private void setupUI()
    {
        browseButton.setText("Browse...");
        browseButton.addActionListener(event -> selectSystem());

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JButton selectButton = new JButton("Select");
        selectButton.addActionListener(e -> {
            try
            {
                // The path must pass both checks below; any failure throws CoreDatabaseException
                // and is reported by the catch block.
                String newSys = newSystemNameField.getText();
                File newSysfile = new File(newSys);
                if (!DatabaseProperties.doesFileRepresentSystem(newSysfile))
                    throw new CoreDatabaseException("Not a valid system");
                // Only the last name component of the path is validated here, not the full path.
                CoreDatabaseServer.validateSystemDirectory(newSysfile.getName());
                // Set before dispose so that showDialog, which resumes when the modal dialog
                // closes, reads false.
                wasCancelled = false;
                dispose();
            }
            catch(CoreDatabaseException exception)
            {
                JOptionPane.showMessageDialog(getOwner(), exception.getMessage(),
                    "Invalid System Directory Name", JOptionPane.ERROR_MESSAGE);
                // Focus returns to the field, but the field stays read-only, so the user has to
                // browse again to change it.
                newSystemNameField.requestFocus();
            }
        });

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> {
                wasCancelled = true;
                dispose();
        });

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(selectButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        // Read-only: the field changes only through showDialog and the Browse chooser, never by
        // typing.
        newSystemNameField.setEditable(false);
        mainPanel.add(newSystemNameField);

        JPanel systemPanel = new JPanel();
        systemPanel.setLayout(new BoxLayout(systemPanel, BoxLayout.X_AXIS));
        systemPanel.add(Box.createHorizontalGlue());
        systemPanel.add(browseButton);
        mainPanel.add(systemPanel);

        mainPanel.add(Box.createRigidArea(new Dimension(400, 10)));
        mainPanel.add(buttonPanel);

        setContentPane(mainPanel);
    }

    public int showDialog()
    {
        File sysDir = Core.getSystemDirectory();
        // With no current system the field starts empty.
        String path = sysDir == null ? "" : sysDir.getPath();
        newSystemNameField.setText(path);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        // Maps the flag to JOptionPane constants, so callers can test for OK_OPTION.
        return !wasCancelled ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
    }

    public String getSelectedSystem()
    {
        return newSystemNameField.getText();
    }

    private void selectSystem()
    {
        // Built once on first use and then reused, so later Browse clicks reopen in the last
        // directory.
        if (selectSystemChooser == null)
            selectSystemChooser = FileChooserHelper.makeSelectSystemFileChooser("Select",
                        DatabaseProperties::doesFileRepresentSystem);

        boolean keepAsking = true;
        while (keepAsking)
        {
            if (selectSystemChooser.showOpenDialog(mainPanel) != JFileChooser.APPROVE_OPTION)
                keepAsking = false;
            else
            {
                File file = selectSystemChooser.getSelectedFile();

                if (file == null)
                    keepAsking = false;
                else
                {
                    // A selection that is not a system reopens the chooser inside it. For example,
                    // picking a plain folder "projects" shows the contents of projects, so the
                    // user can navigate down to a real system.
                    keepAsking = !DatabaseProperties.doesFileRepresentSystem(file);
                    if (keepAsking)
                        selectSystemChooser.setCurrentDirectory(file);
                    else
                        newSystemNameField.setText(file.getPath());
                }
            }
        }
    }
}
