/*
 * Provides the wizard step where the user types or browses to the file to import, and other steps
 * read the choice through getFile. The Next button tracks the text field: a document listener
 * re-evaluates it on every edit, and displaying the step does the same, so Next is enabled only
 * while the path is not blank. The Browse button opens a file chooser that is created once and
 * reused, starts in the systems directory and is filtered by the supplied extension filter.
 * leftJustify is a shared layout helper used by other steps.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.ui.DocumentAdapter;
import com.callazo.green.config.utility.wizard.MainWizardPanel;
import com.callazo.green.config.utility.wizard.StepInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class SelectFileStep implements StepInterface
{
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JTextField filePathField = new JTextField();

    private final MainWizardPanel wizardPanel;
    private final ExtensionFileFilter extensionFilter;

    /**
     * Created on the first browse and kept afterwards, so later dialogs reuse the chooser's own
     * state, such as its current directory.
     */
    private JFileChooser chooser;

    public SelectFileStep(MainWizardPanel wizardPanel, ExtensionFileFilter extensionFilter)
    {
        this.wizardPanel = wizardPanel;
        this.extensionFilter = extensionFilter;

        setupUI();
    }

    private void setupUI()
    {
        JPanel innerPanel = new JPanel(new BorderLayout());
        innerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Action browseAction = new AbstractAction("Browse...")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                browseForFile();
            }
        };
        JButton browseButton = new JButton(browseAction);

        filePathField.getDocument().addDocumentListener(new DocumentAdapter()
        {
            public void actUponChange(DocumentEvent e)
            {
                enableNextAppropriately();
            }
        });

        final JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.add(filePathField, BorderLayout.CENTER);
        borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        innerPanel.add(new JLabel("File to Import:"), BorderLayout.WEST);
        innerPanel.add(borderPanel, BorderLayout.CENTER);
        innerPanel.add(browseButton, BorderLayout.EAST);

        mainPanel.add(innerPanel, BorderLayout.NORTH);
    }
    
    /**
     * isBlank treats a path of only spaces as empty, which matches the trim check in finish: "   "
     * keeps Next disabled and makes finish return false.
     */
    private void enableNextAppropriately()
    {
        wizardPanel.enableNextButton(!filePathField.getText().isBlank());
    }

    @Override
    public boolean displayed()
    {
        enableNextAppropriately();
        return true;
    }

    @Override
    public boolean start()
    {
        return true;
    }

    @Override
    public boolean finish()
    {
        // Refuses to leave the step while the path is empty or only whitespace, using the same
        // test that controls the Next button.
        return !filePathField.getText().trim().equals("");
    }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public SwingWorker getWorker()
    {
        return null;
    }

    @Override
    public String getHelpID()
    {
        return null;
    }

    @Override
    public boolean isCancelable()
    {
        return false;
    }

    @Override
    public boolean cancel()
    {
        return false;
    }

    /**
     * Puts the component in a horizontal box with trailing glue, so it stays at the left edge when
     * the container is wider; ReadingFileStep uses it for its labels.
     */
    public static Component leftJustify(Component component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Builds a File from the untrimmed text as typed; nothing here checks that the file exists.
     */
    public File getFile()
    {
        return new File(filePathField.getText());
    }

    private void browseForFile()
    {
        if (chooser == null)
        {
            chooser = new JFileChooser(CJProductDirectories.getSystemsDir());
        }

        // A non-empty typed path preselects that file in the chooser, so browsing starts from the
        // current entry.
        final String sPortFileName = filePathField.getText().trim();

        if (!sPortFileName.equals(""))
        {
            chooser.setSelectedFile(new File(sPortFileName));
        }

        // The extension filter is added to the chooser's list on every browse, and setFileFilter
        // then makes it the active filter.
        chooser.addChoosableFileFilter(extensionFilter);

        chooser.setFileFilter(extensionFilter);

        final int iOKCancel = chooser.showDialog(mainPanel, "Select");
        // Cancelling or closing the dialog returns before the field is touched, so the typed path
        // stays as it was.
        if (iOKCancel != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        final File f = chooser.getSelectedFile();
        if (f == null)
        {
            return;
        }

        // Setting the text fires the document listener, which re-enables Next for the new
        // non-blank path.
        filePathField.setText(f.getAbsolutePath());
    }
}
