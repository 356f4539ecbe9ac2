package com.callazo.green.builder.common;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * File field with browse button and, when not editable, a delete button
 */
public class BuilderFileField extends JPanel
{
    /**
     * Reused as the selected file after the current directory is set, so the chooser never keeps a
     * stale or null selection.
     */
    private static final File emptyFile = new File("");

    /**
     * @return the component created to display the field typically a JLabel or JTextField
     */
    public Component getDisplayField()
    {
        return fileField;
    }

    /**
     * The file selection modes available are
     * Files only, Directories only or Files and directories
     * Files only is the default
     */
    public static enum FILE_SELECTION_MODE
    {
        FILES_ONLY(JFileChooser.FILES_ONLY),
        DIRECTORIES_ONLY(JFileChooser.DIRECTORIES_ONLY),
        FILES_AND_DIRECTORIES(JFileChooser.FILES_AND_DIRECTORIES);

        FILE_SELECTION_MODE(int fileSelectionMode)
        {
            this.fileSelectionMode = fileSelectionMode;
        }

        /**
         * The -1 is always overwritten by the constructor; every constant passes a JFileChooser
         * mode.
         */
        private int fileSelectionMode = -1;

        public int getFileSelectionMode()
        {
            return fileSelectionMode;
        }
    }

    private FILE_SELECTION_MODE fileSelectionMode = FILE_SELECTION_MODE.FILES_ONLY;


    /**
     * Buttons and field are separate children, so each has to be disabled explicitly; the delete
     * button exists only for non-editable fields.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        chooserButton.setEnabled(enabled);
        if (deleteButton != null)
        {
            deleteButton.setEnabled(enabled);
        }
        fileField.setEnabled(enabled);
    }

    /**
     * Passes document changes of the file field on to a wrapped action listener.
     */
    private class MyFileFieldDocumentListener implements DocumentListener
    {
        private ActionListener notifyMe;

        public MyFileFieldDocumentListener(ActionListener notifyMe)
        {
            this.notifyMe = notifyMe;
        }

        /**
         * Attribute changes leave the text alone, so only inserts and removals are forwarded.
         */
        public void changedUpdate(DocumentEvent event)
        {
            // do nothing
        }

        public void insertUpdate(DocumentEvent event)
        {
            // call our wrapped action listener with new ActionEvent() with our controls as the source
            notifyMe.actionPerformed(new ActionEvent(fileField, ActionEvent.ACTION_PERFORMED, null));
        }

        public void removeUpdate(DocumentEvent event)
        {
            // call our wrapped action listener with new ActionEvent() with our controls as the source
            notifyMe.actionPerformed(new ActionEvent(fileField, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    /**
     * Add a listener to the fileField we are wrapping.
     *
     * @param actionListener The ActionListener to add. It is informed of changes in the field's document or label text.
     */
    public void addActionListener(ActionListener actionListener)
    {
        // Editable fields report text edits through their document, read-only labels through the
        // "text" property; each listener added here is wrapped anew.
        if (fileField instanceof JTextField)
        {     // Register for notification of field text changes.
            MyFileFieldDocumentListener myFileFieldDocumentListener = new BuilderFileField.MyFileFieldDocumentListener(actionListener);
            ((JTextField) fileField).getDocument().addDocumentListener(myFileFieldDocumentListener);
        } else if (fileField instanceof JLabel)
        {        // Register for notification of label changes.
            fileField.addPropertyChangeListener("text", new MyFileFieldPropertyListener(actionListener));
        }
    }


    private class MyFileFieldPropertyListener implements PropertyChangeListener
    {
        private ActionListener notifyMe;

        public MyFileFieldPropertyListener(ActionListener notifyMe)
        {
            this.notifyMe = notifyMe;
        }

        public void propertyChange(PropertyChangeEvent evt)
        {
            // call our wrapped action listener with new ActionEvent() with our controls as the source
            notifyMe.actionPerformed(new ActionEvent(fileField, ActionEvent.ACTION_PERFORMED, null));
        }
    }


    @Override
    public synchronized void addFocusListener(FocusListener listener)
    {
        fileField.addFocusListener(listener);
    }

    @Override
    public synchronized void addKeyListener(KeyListener listener)
    {
        fileField.addKeyListener(listener);
    }

    private String internalValue = "";
    private ViewProvider viewProvider;
    private LanguageInfo languageInfo;
    private boolean isMultiSelect;
    private FileChooserAssistant fileChooserAssistant;

    public String getInternalValue()
    {
        return internalValue;
    }

    /**
     * @return the text displayed in this component
     */
    public String getDisplayValue()
    {
        if (fileField instanceof JTextField)
        {
            return ((JTextField) fileField).getText();
        } else if (fileField instanceof JLabel)
        {
            return ((JLabel) fileField).getText();
        }
        // Only reached if the field is neither a text field nor a label, which the constructors
        // never create.
        return null;
    }

    /**
     * @param text the name of the file
     */
    public void setInternalValue(String text)
    {
        internalValue = text;
        // Paths under the resources folder show only the file name, e.g. "resources/img/pump.png"
        // displays as "pump.png", while the full path stays the internal value. A null text throws
        // here.
        if (text.startsWith("resources"))
        {
            File file = new File(text);
            text = file.getName();
        }

        if (fileField instanceof JTextField)
        {
            ((JTextField) fileField).setText(text);
        } else if (fileField instanceof JLabel)
        {
            ((JLabel) fileField).setText(text);
        }
    }

    private List<FileFilter> fileFilters = new ArrayList<FileFilter>();
    private FileChooserEx fileChooser;


    /**
     * Constructor for a File Field
     *
     * @param fileFilters                a list of {@link javax.swing.filechooser.FileFilter}s for file types that this component may have as a value
     * @param isMultiSelect              {@code true} if multiple values can be selected, otherwise {@code false}
     * @param viewProvider               Provides the current working view if this component is part of a view - pass in {@code null} if not part of a View
     * @param languageInfo               The active language information object
     * @param fileSelectionMode          The default selection mode allowed for this field
     * @param isEditable                 {@code true} if the field is editable, {@code false} if this field can only be acted on through the browse and delete buttons.
     */
    public BuilderFileField(FileChooserAssistant fileChooserAssistant, List<FileFilter> fileFilters, boolean isMultiSelect, ViewProvider viewProvider, LanguageInfo languageInfo, FILE_SELECTION_MODE fileSelectionMode, boolean isEditable)
    {
        this.fileChooserAssistant = fileChooserAssistant;
        this.viewProvider = viewProvider;
        this.languageInfo = languageInfo;
        this.isMultiSelect = isMultiSelect;
        this.fileFilters = fileFilters;
        this.fileSelectionMode = fileSelectionMode;

        // Editable fields get a text field; otherwise a label with a text-field border, changed
        // only through the browse and delete buttons.
        if (isEditable)
        {
            fileField = new JTextField();
        } else
        {
            fileField = new JLabel();
            ((JLabel) fileField).setBorder(UIManager.getBorder("TextField.border"));
        }
       
        // Must run before setupUI because the field has to exist before listeners and sizes are
        // applied.
        initializeFileChooser();
        setupUI(isEditable);
    }

    public BuilderFileField(FileChooserAssistant fileChooserAssistant, List<FileFilter> fileFilters, boolean isMultiSelect, ViewProvider viewProvider, LanguageInfo languageInfo, boolean isEditable)
    {
        this(fileChooserAssistant, fileFilters, isMultiSelect, viewProvider, languageInfo, FILE_SELECTION_MODE.FILES_ONLY, isEditable);
    }

    public BuilderFileField(FileChooserAssistant fileChooserAssistant, List<FileFilter> fileFilters, boolean isMultiSelect, ViewProvider viewProvider, LanguageInfo languageInfo)
    {
        this(fileChooserAssistant, fileFilters, isMultiSelect, viewProvider, languageInfo, false);
    }

    /**
     * initialize the file chooser
     */
    private void initializeFileChooser()
    {
        // The accept-all filter is offered only when no filters are given; a null or empty list
        // leaves it on.
        boolean useDefaultFilter = true;

        fileChooser = new FileChooserEx(languageInfo, false, viewProvider);
        if (fileFilters != null)
        {
            for (FileFilter fileFilter : fileFilters)
            {
                useDefaultFilter = false;
                fileChooser.addChoosableFileFilter(fileFilter);
            }
        }
        fileChooser.setAcceptAllFileFilterUsed(useDefaultFilter);
    }

    /**
     * Set up the UI for this component
     *
     * @param isEditable {@code true} if the field is editable, {@code false} if this field can only be acted on through the browse and delete buttons.
     */
    private void setupUI(boolean isEditable)
    {
        // set the component size to be displayed properly
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.X_AXIS));

        // build the interior panel holding the field text

        JPanel fileFieldPanel = new JPanel();
        fileFieldPanel.setLayout(new BoxLayout(fileFieldPanel, BoxLayout.Y_AXIS));

        // Fixed height with unbounded width lets the field stretch horizontally in the BoxLayout
        // while keeping rows aligned.
        fileField.setMaximumSize(new Dimension(Integer.MAX_VALUE, STANDARD_HEIGHT_COMPONENT));
        fileField.setMinimumSize(new Dimension(0, STANDARD_HEIGHT_COMPONENT));
        fileField.setPreferredSize(new Dimension(10, STANDARD_HEIGHT_COMPONENT));

        fileFieldPanel.add(fileField);
        outerPanel.add(fileFieldPanel);

        outerPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        outerPanel.add(createChooserButton());
        if (!isEditable)
        {
            outerPanel.add(Box.createRigidArea(new Dimension(3, 0)));
            outerPanel.add(createDeleteButton());
        }

        outerPanel.add(Box.createRigidArea(new Dimension(5, 0)));

        add(outerPanel);
        // One-pixel gap below the row.
        add(Box.createRigidArea(new Dimension(0, 1)));

        class MyMouseListener extends MouseAdapter
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                // A double click opens the chooser just like the browse button.
                if (event.getClickCount() == 2)
                {
                    actionBrowseForFile();
                }
            }
        }
        fileField.addMouseListener(new MyMouseListener());
    }

    private JButton chooserButton;

    /**
     * Create a browse button to choose a file
     *
     * @return a browse button
     */
    private JButton createChooserButton()
    {
        chooserButton = new JButton();
        chooserButton.setIcon(new ImageIcon(VbImage.IMAGE_BROWSE_FOR_FILE.getImage()));
        chooserButton.setPreferredSize(new Dimension(22, 22));
        chooserButton.setMaximumSize(new Dimension(22, 22));
        chooserButton.setMinimumSize(new Dimension(22, 22));

        chooserButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                actionBrowseForFile();
            }
        });

        return chooserButton;
    }

    /**
     * Shows the file chooser and then notifies the field's focus listeners of a focus loss.
     */
    public void actionBrowseForFile()
    {
        // Focus listeners usually commit the value on focus loss, so a loss is sent after browsing
        // even if the dialog was cancelled.
        browseForFile();
        // Simulate a focus loss so the focus listeners see the change.
        FocusListener[] listeners = fileField.getFocusListeners();
        for (int index = 0; index < listeners.length; index++)
        {
            listeners[index].focusLost(new FocusEvent(fileField, FocusEvent.FOCUS_LOST));
        }
    }

    private JButton deleteButton;

    /**
     * Create a delete button for removing the file
     *
     * @return a delete button
     */
    private JComponent createDeleteButton()
    {
        deleteButton = new JButton();
        deleteButton.setContentAreaFilled(false);

        deleteButton.setIcon(VbImage.IMAGE_DELETE.getIcon());
        deleteButton.setPreferredSize(new Dimension(22, 22));
        deleteButton.setMaximumSize(new Dimension(22, 22));
        deleteButton.setMinimumSize(new Dimension(22, 22));
        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Clearing sets an empty internal value, and the simulated focus loss lets
                // listeners save it.
                setInternalValue("");
                // Simulate a focus loss so the focus listeners see the change.
                FocusListener[] listeners = fileField.getFocusListeners();
                for (int index = 0; index < listeners.length; index++)
                {
                    listeners[index].focusLost(new FocusEvent(fileField, FocusEvent.FOCUS_LOST));
                }
            }
        });

        return deleteButton;
    }

    /**
     * Shows the file chooser dialog.
     */
    private void browseForFile()
    {
        // With a view the chosen file is added as a view resource; without one the raw path is
        // stored.
        View view = (viewProvider != null)? viewProvider.getView() : null;
        initializeFileChooser(view);

        // The chooser is reconfigured on every open so it tracks the current value and view.
        int buttonChoice = fileChooser.showDialog(fileField, languageInfo.getText("general.select"));

        if (JFileChooser.APPROVE_OPTION == buttonChoice)
        {
            File selectedFile = fileChooser.getSelectedFile();
            if (fileChooserAssistant != null)
            {
                // The assistant is told the last directory before the null check, so it may
                // receive a null file.
                fileChooserAssistant.setLastVisitedDirectory(selectedFile, BuilderFileField.class);
            }
            if (selectedFile != null)
            {
                String selectedFilePath = selectedFile.getPath();
                if (view != null)
                {
                    // Assumes any view given by the provider is a ResourceDependentView; another
                    // type throws ClassCastException.
                    ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
                    String resourceName = resourceDirector.addResource(selectedFilePath, new File(selectedFilePath).getName(), false);
                    setInternalValue(resourceName);
                } else
                {
                    setInternalValue(selectedFilePath);
                }
            }
        }
    }

    /**
     * Initializes the file chooser.
     *
     * @param view The current view, or {@code null} if there is none
     */
    private void initializeFileChooser(View view)
    {

        fileChooser.setShowResourcesTab(view != null);
        // A value that resolves to an image path opens the chooser there; otherwise the assistant,
        // or failing that the working directory, picks the start folder.
        String linkedImagePath = ResourceDirector.getAbsoluteImagePath(getInternalValue());

        if (linkedImagePath != null)
        {
            fileChooser.setCurrentDirectory(new File(linkedImagePath));
        } else
        {

            if(fileChooserAssistant!=null)
            {   // if we have an assistant determine the current working directory in a shared manner.
                fileChooserAssistant.initializeFileChooser(fileChooser, BuilderFileField.class);
            }
            else
            {   // otherwise use the current working directory as a reasonable default.
                fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
            }
        }

        // Home points at the saved view's folder only for a named view with a file; otherwise it
        // falls back to the current directory chosen above.
        if (view != null && view.getFile() != null && view.isNamedView())
        {
            // Set the home button to point to the directory containing the saved view
            fileChooser.setHomeLocation(view.getFile().getParentFile());
        } else
        {
            // Set the home button to point to the current directory
            fileChooser.setHomeLocation(fileChooser.getCurrentDirectory());
        }

        fileChooser.setMultiSelectionEnabled(isMultiSelect);
        fileChooser.setFileSelectionMode(fileSelectionMode.getFileSelectionMode());

        // do this once the current directory is set
        // setting to current directory removes null selected file so we need to reset the selected file
        fileChooser.setSelectedFile(emptyFile);
    }

    private Component fileField;

    public static final int STANDARD_HEIGHT_COMPONENT = 22;
}
