/*
 * Converts a single file or a whole directory tree with a converter backed by a CSS3 validator,
 * then prints a summary of what changed to standard output or to a Swing window. main picks the
 * mode from its arguments. A path runs once on the console; no path opens a window whose Run
 * button calls the same fixAllUnder method. Both modes share one instance whose console flag
 * decides where reset and displayLine send their text, so that flag must be set before fixAllUnder
 * runs. dumpResults adds up the per-file counts of the returned UpdateResult before reporting
 * them.
 */
package com.callazo.green.core.ui.css;

import com.callazo.green.core.ui.css.standards.FileUpdate;
import com.callazo.green.core.ui.css.standards.StandardsModeConverter;
import com.callazo.green.core.ui.css.standards.UpdateException;
import com.callazo.green.core.ui.css.standards.UpdateResult;
import com.callazo.green.core.ui.css.validations.CSS3Validator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class FixInvalidCssStyles
{
    /**
     * Printed for -version and as the first line of every summary.
     */
    public static final String VERSION = "Version 1.0";

    public static void main(String[] args)
    {
        // -version is checked only as the first argument, and it returns before any path handling.
        if(isShowVersion(args))
        {
            System.out.println(VERSION);
            return;
        }
        FixInvalidCssStyles fixer = new FixInvalidCssStyles();
        String filePath = getFilePath(args);

        // An empty path, as with no arguments or "-drivers" alone, opens the window instead, and
        // the "For Drivers" box starts checked whatever the flag said.
        if (!filePath.isEmpty())
        {
            boolean drivers = isForDrivers(args);
            // Set before the run so reset leaves the text area alone and displayLine writes to
            // standard output.
            fixer.console = true;
            try
            {
                File file = new File(filePath);
                // A missing path is reported here and never reaches fixAllUnder, where anything
                // that is not a regular file takes the directory branch.
                if (file.exists())
                {
                    fixer.fixAllUnder(file, drivers);
                }
                else
                {
                    System.out.println(filePath + " does not exist.");
                }
            }
            catch (IOException e)
            {
                System.err.println("Failed to fix jsps " + e.getMessage());
            }
        }
        else
        {
            JFrame frame = new JFrame();
            // The size must be set before initStandaloneUI, because centering reads the window's
            // current width and height.
            frame.setSize(500, 600);
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            fixer.initStandaloneUI(frame);
            frame.setVisible(true);
        }
    }

    /**
     * Returns the path argument, or an empty string when it is absent, null or empty; for
     * ["-drivers", "web"] the index moves to 1 and "web" is returned.
     */
    private static String getFilePath(String[] args)
    {
        int index = 0;

        // the path follows the "-drivers" flag when it is given
        if(isForDrivers(args))
        {
            index = 1;
        }

        if ((args != null) && (args.length > index) && (args[index] != null) && !args[index].isEmpty())
        {
            return args[index];
        }
        return "";
    }

    /**
     * True only when the first argument is exactly "-drivers"; the flag is not looked for in any
     * other position.
     */
    private static boolean isForDrivers(String[] args)
    {
        int index = 0;

        if ((args != null) && (args.length > index))
        {
            return "-drivers".equals(args[index]);
        }
        return false;
    }

    private static boolean isShowVersion(String[] args)
    {
        int index = 0;

        if ((args != null) && (args.length > index))
        {
            return "-version".equals(args[index]);
        }
        return false;
    }

    /**
     * Set by initStandaloneUI and used as the parent of the file chooser dialog.
     */
    JFrame frame;

    JTextField installField = new JTextField();
    JTextArea displayArea = new JTextArea("");
    JButton runButton = new JButton("Run");
    JCheckBox forDriversButton = new JCheckBox("For Drivers", true);
    JFileChooser installChooser = new JFileChooser();
    /**
     * Chooses the output target for reset and displayLine: true sends lines to standard output,
     * false to displayArea.
     */
    boolean console;

    private void initStandaloneUI(JFrame newFrame)
    {
        frame = newFrame;

        frame.setTitle("Fix Invalid CSS Styles");

        installChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        JButton installButton = new JButton(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Seeds the chooser with the typed path so the dialog opens at it; the field
                // changes only when the user approves a choice, which also clears the previous
                // report.
                if (installField.getText() != null)
                {
                    File file = new File(installField.getText());
                    installChooser.setSelectedFile(file);
                }
                int returnVal = installChooser.showOpenDialog(frame);
                if (returnVal == JFileChooser.APPROVE_OPTION)
                {
                    installField.setText(installChooser.getSelectedFile().getPath());
                    displayArea.setText("");
                }
            }
        });
        installButton.setText("Browse...");
        installButton.setToolTipText("Pick a file to convert");
        runButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Runs the whole conversion on the event thread with the typed path and the
                // checkbox state; an IOException message is appended to the report area without a
                // trailing newline.
                try
                {
                    fixAllUnder(new File(installField.getText()), forDriversButton.isSelected());
                }
                catch (IOException e1)
                {
                    displayArea.append(e1.getMessage());
                }
            }
        });

        newFrame.getContentPane().setLayout(new BorderLayout());
        JPanel fileBar = new JPanel();
        fileBar.setLayout(new BoxLayout(fileBar, BoxLayout.X_AXIS));
        fileBar.add(Box.createHorizontalGlue());
        fileBar.add(Box.createHorizontalStrut(10));
        fileBar.add(new JLabel("File: "));
        fileBar.add(Box.createHorizontalStrut(5));
        installField.setColumns(40);
        fileBar.add(installField);
        fileBar.add(Box.createHorizontalStrut(10));
        fileBar.add(installButton);
        fileBar.add(Box.createHorizontalStrut(10));
        fileBar.add(runButton);
        fileBar.add(Box.createHorizontalStrut(10));

        JPanel optionBar = new JPanel();
        optionBar.setLayout(new BoxLayout(optionBar, BoxLayout.X_AXIS));
        optionBar.add(Box.createHorizontalStrut(10));
        optionBar.add(forDriversButton);
        optionBar.add(Box.createHorizontalStrut(10));
        optionBar.add(Box.createHorizontalGlue());

        JPanel toolBar = new JPanel();
        toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.Y_AXIS));
        toolBar.add(Box.createVerticalStrut(5));
        toolBar.add(fileBar);
        toolBar.add(optionBar);
        toolBar.add(Box.createVerticalStrut(5));
        newFrame.getContentPane().add(toolBar, BorderLayout.NORTH);

        // The report area sits in the center, so it takes the space the frame has left below the
        // toolbars.
        JScrollPane missingScroller = new JScrollPane();
        missingScroller.getViewport().add(displayArea);
        newFrame.getContentPane().add(missingScroller, BorderLayout.CENTER);

        centerWindowOnDesktop(newFrame);
    }

    /**
     * Places the window's top-left corner so its middle meets the screen's middle; a 1920x1080
     * screen and a 500x600 window give (710, 240).
     */
    private void centerWindowOnDesktop(Window window)
    {
        Dimension dim = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        window.setLocation((int) ((dim.getWidth() / 2) - (window.getWidth() / 2)),
                           (int) ((dim.getHeight() / 2) - (window.getHeight() / 2)));
    }

    /**
     * Clears the text area between runs in window mode; the console has nothing to clear.
     */
    private void reset()
    {
        if (!console)
        {
            displayArea.setText("");
        }
    }

    private void displayLine(String line)
    {
        if (console)
        {
            System.out.println(line);
        }
        else
        {
            displayArea.append(line);
            displayArea.append("\n");
        }
    }

    /**
     * A regular file goes to upgradeSingleFile and every other path goes to
     * upgradeFilesInDirectory. The drivers flag is passed to the converter and again to
     * dumpResults, which reports driver totals only when it is set.
     */
    public void fixAllUnder(File dir, boolean drivers) throws IOException
    {
        reset();
        StandardsModeConverter converter = new StandardsModeConverter(new CSS3Validator());
        converter.setDrivers(drivers);
        UpdateResult result = null;
        if (dir.isFile())
        {
            result = converter.upgradeSingleFile(dir);
        }
        else
        {
            result = converter.upgradeFilesInDirectory(dir);
        }

        dumpResults(result, dir, drivers);
    }

    /**
     * Sums the counts of every FileUpdate in the result, then writes the version line and one
     * section per nonzero total; dir.isDirectory() only picks between single-file and directory
     * wording.
     */
    private void dumpResults(UpdateResult result, File dir, boolean drivers)
    {
        int unchangedFilesCount = 0;
        int changeCount = 0;
        int changeFileCount = 0;
        int driverChangeCount = 0;
        int driverChangeFiles = 0;
        int cleanupGqlTagsCount = 0;
        int removedWebbotCount = 0;
        int fixedDataTableCount = 0;

        for (FileUpdate update : result.getCssUpdates())
        {
            // A file counts as unchanged when it has neither style nor driver changes, so the same
            // file can also show up in the error list.
            if (!update.isUpdated())
            {
                unchangedFilesCount++;
            }

            changeCount += update.getStyleChangeCount();
            if (update.getStyleChangeCount() > 0)
            {
                changeFileCount++;
            }

            // The driver count is the sum of the three detail counts added below; a file with 2
            // webbot removals and 1 gql cleanup adds 3 here and 1 to driverChangeFiles.
            driverChangeCount += update.getDriverChangeCounts();
            if (update.getDriverChangeCounts() > 0)
            {
                driverChangeFiles++;
            }

            cleanupGqlTagsCount += update.getCleanupGqlTagsCount();
            removedWebbotCount += update.getRemovedWebbotCount();
            fixedDataTableCount += update.getFixedDataTableCount();
        }

        displayLine(VERSION);
        if (changeCount > 0)
        {
            if (dir.isDirectory())
            {
                displayLine("Fixed " + changeCount
                        + " invalid styles in " + changeFileCount
                        + " files under " + dir.getPath());

            }
            else
            {
                displayLine("Fixed " + changeCount + " invalid styles in " + dir.getPath());
            }
        }

        // Driver totals are shown only when the run asked for them, even if the updates report
        // driver changes.
        if (drivers && (driverChangeCount > 0))
        {
            if (dir.isDirectory())
            {
                displayLine("Fixed " + driverChangeCount
                        + " driver specific problems in " + driverChangeFiles
                        + " files under " + dir.getPath());

            }
            else
            {
                displayLine("Fixed " + driverChangeCount + " driver specific problems in " + dir.getPath());
            }

            displayLine("The details are: ");
            if (removedWebbotCount > 0)
            {
                displayLine("   removed " + removedWebbotCount + " webbot comments");
            }

            if (cleanupGqlTagsCount > 0)
            {
                displayLine("   cleaned up " + cleanupGqlTagsCount + " gql tag issues");
            }

            if (fixedDataTableCount > 0)
            {
                displayLine("   fixed " + fixedDataTableCount + " data table styles");
            }

            displayLine("");
        }

        if (unchangedFilesCount > 0)
        {
            if (dir.isDirectory())
            {
                displayLine(unchangedFilesCount + " files did not need changes");

            }
            else
            {
                displayLine("No changes made");
            }
        }

        // Errors are taken from the result as a whole, and each one is listed by the file it
        // names.
        if (!result.isValid())
        {
            displayLine("These files encountered errors");
            for (UpdateException errors : result.getErrors())
            {
                displayLine("   " + errors.getFailedUpgradeFile());
            }
        }
    }
}
