package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

public class FileChooserShortcutPanel
{
    /**
     * Holds the buttons in creation order; setupUI lays them out in this same order.
     */
    private List buttons = new ArrayList();
    private Navigation navigation;
    private JPanel mainPanel;

    /**
     * Interface Navigation declares the public interface for navigation by clicking on an entry in the panel
     */
    public interface Navigation
    {
        /**
         * Navigate method simply identifies a file to which to navigate
         *
         * @param file The file representation
         */
        public void goToLocation(final File file);
    }

    /**
     * Class Directory models a directory to add to the panel
     */
    public static class Directory
    {
        private File file;
        private Icon image;
        private String tooltip;

        /**
         * Constructor for Directory
         *
         * @param file    The file
         * @param image   The file's image
         * @param tooltip The file's tool tip
         */
        public Directory
        (final File file,
         final Icon image,
         final String tooltip)
        {
            this.file = file;
            this.image = image;
            this.tooltip = tooltip;
        }

        /**
         * Constructor for Directory
         *
         * @param file The file
         */
        public Directory(final File file)
        {
            this.file = file;
            // Icon and tooltip come from the platform file system view, so they match what the
            // native shell shows for this file.
            this.image = FileSystemView.getFileSystemView().getSystemIcon(file);
            this.tooltip = FileSystemView.getFileSystemView().getSystemDisplayName(file);
        }
    }

    /**
     * Constructor for FileChooserShortcutPanel
     *
     * @param navigation    The object that implements navigation
     * @param directories   The list of directories to be shown
     * @param languageInfo  The language information
     */
    public FileChooserShortcutPanel
    (final Navigation navigation,
     final List directories,
     final LanguageInfo languageInfo)
    {
        this.navigation = navigation;
        // Buttons must exist before setupUI, which only lays out what is already in the list.
        setupDirectoryButtons(directories, languageInfo);
        setupUI();
    }

    /**
     * Constructor for FileChooserShortcutPanel
     *
     * @param chooser       The parent file chooser
     * @param directories   The list of directories to be shown
     * @param languageInfo  The language information
     */
    public FileChooserShortcutPanel
    (final JFileChooser chooser,
     final List directories,
     final LanguageInfo languageInfo)
    {
        // Default navigation for a file chooser: it shows the chosen directory and clears any
        // selected file so the old selection is not kept.
        this(new Navigation()
        {
            public void goToLocation(final File file)
            {
                chooser.setCurrentDirectory(file);
                chooser.setSelectedFile(null);
                // Invalidate and repaint so the chooser redraws after the directory change.
                chooser.invalidate();
                chooser.repaint();
            }
        },
             directories,
             languageInfo);
    }

    /**
     * Method getPanel returns the panel
     *
     * @return Jpanel The panel containing the buttons
     */
    public JPanel getPanel()
    {
        return mainPanel;
    }

    /**
     * Method setupUI sets up the UI
     */
    private void setupUI()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // add the favorite buttons
        for (Iterator iterator = buttons.iterator(); iterator.hasNext();)
        {
            JButton button = (JButton)iterator.next();
            mainPanel.add(button);
            // A 5-pixel gap follows every button, including the last.
            mainPanel.add(Box.createVerticalStrut(5));
        }
    }

    /**
     * Method setupDirectoryButtons sets up the buttons
     *
     * @param directories  The list of directories to be shown
     * @param languageInfo The language information
     */
    private void setupDirectoryButtons(final List directories, final LanguageInfo languageInfo)
    {
        // add the basics
        File desktop = FileSystemView.getFileSystemView().getHomeDirectory();
        // The home and default directories always come first, ahead of the caller's list.
        instantiateDirectoryButton(new Directory(desktop));
        File myDocuments = FileSystemView.getFileSystemView().getDefaultDirectory();
        // When the home and default directories are the same, only one button is added for them.
        if (!desktop.equals(myDocuments))
        {
            instantiateDirectoryButton(new Directory(myDocuments));
        }

        // now add the client list
        for (final Iterator iterator = directories.iterator(); iterator.hasNext();)
        {
            // Every element of the list must be a Directory or the cast fails.
            final Directory directory = (Directory)iterator.next();
            instantiateDirectoryButton(directory);
        }
    }

    /**
     * Method instantiateDirectoryButton instantiates a single button
     *
     * @param directory The directory to navigate to
     *
     * @return BuilderButton The fully constructed button
     */
    private BuilderButton instantiateDirectoryButton(final Directory directory)
    {
        BuilderButton button = new BuilderButton(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The directory is captured by the action; the click uses the file held when the
                // button was built.
                navigation.goToLocation(directory.file);
            }
        });
        button.setIcon(directory.image);
        button.setToolTipText(directory.tooltip);
        button.setMargin(new Insets(1, 1, 1, 1));

        buttons.add(button);
        return button;
    }
}
