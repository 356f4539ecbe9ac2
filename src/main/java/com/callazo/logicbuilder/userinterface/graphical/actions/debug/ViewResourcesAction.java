/*
 * Shows a modal Swing dialog that lists the current control program's resources and lets the user
 * add, remove and extract them. actionPerformed builds one ResourcesDialog on first use and reuses
 * it afterwards. Each show wraps the program's resource director in a new ResourceEditor and
 * passes the dialog in as its ResourceInteraction, so resourcesChanged can refill the list from
 * the editor. The side buttons hand editor calls anonymous interaction objects, which ask the user
 * through file choosers and option dialogs. Each chooser restores and saves its last directory
 * under its own preference key.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.resources.ResourceType;
import com.callazo.logicbuilder.foundation.services.ResourceEditor;
import com.callazo.logicbuilder.foundation.services.ResourceEditor.AddInteraction;
import com.callazo.logicbuilder.foundation.services.ResourceEditor.AddInteraction.DuplicationResult;
import com.callazo.logicbuilder.foundation.services.ResourceEditor.ExtractionInteraction;
import com.callazo.logicbuilder.foundation.services.ResourceEditor.ResourceInteraction;
import com.callazo.logicbuilder.foundation.services.ResourceEditor.WorkingResource;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class ViewResourcesAction extends InternationalizedAbstractAction
{
    /**
     * Owner of the modal dialog and the parent of every file chooser opened from it.
     */
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    /**
     * Created lazily on the first action and kept, so the layout is built once and only the list
     * contents change between openings.
     */
    private ResourcesDialog dialog;

    public ViewResourcesAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord)
    {
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "view-resources");
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
    }

    public void actionPerformed(ActionEvent e)
    {
        ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // With no program open the action does nothing, and the dialog is not created.
        if (currentControlProgram == null)
        {
            return;
        }

        if (dialog == null)
        {
            dialog = new ResourcesDialog(parent);
        }

        // The dialog is modal, so this call does not return until close() hides it.
        dialog.show(currentControlProgram);
    }

    /**
     * Holds the dialog's widgets and the editor for the program last shown, and acts as the
     * editor's callback so edits are reflected in the list.
     */
    private class ResourcesDialog implements ResourceInteraction
    {
        private JDialog dialog;

        private JList list;
        private DefaultListModel model;

        /**
         * Replaced on every show, so the add, remove and extract handlers always work on the most
         * recently shown program.
         */
        private ResourceEditor editor;

        public ResourcesDialog(JFrame parent)
        {
            setupUI(parent);
        }

        private void setupUI(JFrame parent)
        {
            dialog = new JDialog(parent, true);
            // Closing the window is routed through close(), the same path as the Close button. The
            // dialog is hidden rather than disposed, so it can be shown again.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    close();
                }
            });
            JPanel panel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(panel);

            // getListPanel creates the model and list fields, and populateList and
            // getSelectedResources depend on them, so it must run during setup.
            panel.add(getListPanel(), BorderLayout.CENTER);
            panel.add(getBottomPanel(), BorderLayout.SOUTH);
            panel.add(getSidePanel(), BorderLayout.EAST);

            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialog.setTitle("Resources");
            dialog.setSize(500, 500);
            dialog.setLocationRelativeTo(dialog.getParent());
        }

        private Component getListPanel()
        {
            JPanel panel = new JPanel(new BorderLayout());

            // Raw model holding WorkingResource objects directly; the list's default renderer
            // displays each one through its toString.
            model = new DefaultListModel();
            list = new JList(model);

            panel.add(new JScrollPane(list));
            return panel;
        }

        private Component getBottomPanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            JButton closeButton = new JButton(new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e)
                {
                    close();
                }
            });

            panel.add(Box.createHorizontalGlue());
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            return panel;
        }

        private Component getSidePanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

            JButton addButton = new InternationalizedBuilderButton(
                    new InternationalizedAbstractAction(languageInfo, null, "add.png", null, null, null)
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            add();
                        }
                    }, languageInfo, 2);

            JButton removeButton = new InternationalizedBuilderButton(
                    new InternationalizedAbstractAction(languageInfo, null, "remove.png", null, null, null)
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            remove();
                        }
                    }, languageInfo, 2);

            JButton extractButton = new InternationalizedBuilderButton(
                    new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/save.gif", null, null, null)
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            extract();
                        }
                    }, languageInfo, 2);

            // A 10-pixel strut separates add from remove, and a wider 20-pixel one sets extract
            // apart. The glue pushes all three buttons to the top.
            panel.add(addButton);
            panel.add(Box.createVerticalStrut(10));

            panel.add(removeButton);
            panel.add(Box.createVerticalStrut(20));

            panel.add(extractButton);

            panel.add(Box.createVerticalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            return panel;
        }

        public void show(ControlProgram controlProgram)
        {
            // A fresh editor is built for the given program, with this dialog as its interaction
            // callback.
            editor = new ResourceEditor(controlProgram.getResourceDirector(), controlProgram, this);

            // The list must be filled before setVisible, because on a modal dialog that call
            // blocks until the dialog is hidden.
            populateList();

            dialog.setVisible(true);
        }

        private void populateList()
        {
            // Clearing first keeps repeated refills from duplicating entries; the list is rebuilt
            // by editor index from 0 to getSize() - 1.
            model.clear();

            int count = editor.getSize();
            for (int index = 0; index < count; index++)
            {
                WorkingResource workingResource = editor.get(index);
                model.addElement(workingResource);
            }
        }

        /**
         * Called back through the ResourceInteraction interface; it rebuilds the whole list rather
         * than patching single entries.
         */
        public void resourcesChanged()
        {
            populateList();
        }

        /**
         * Returns true for every resource, so nothing is filtered out of this dialog.
         */
        public boolean accept(WorkingResource workingResource)
        {
            return true;
        }

        private void close()
        {
            dialog.setVisible(false);
        }

        private void extract()
        {
            // The editor pulls the selection and destinations through this interaction object as
            // it needs them.
            editor.extract(new ExtractionInteraction() {
                public List<WorkingResource> getResourcesToExtract()
                {
                    // Reads the selection when the editor asks, which gives an empty list if
                    // nothing is selected.
                    return getSelectedResources();
                }

                public File promptForDestinationDirectory()
                {
                    // Starts in the working directory, and then the saved preference for this key
                    // is restored onto the chooser.
                    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setMultiSelectionEnabled(false);

                    PreferencesAssistant.restoreSettings(chooser, EXTRACT_DIRECTORY_RESOURCE_PREF_ID, ViewResourcesAction.class);

                    int result = chooser.showSaveDialog(parent);

                    // Settings are saved whether the user approved or cancelled.
                    PreferencesAssistant.saveSettings(chooser, EXTRACT_DIRECTORY_RESOURCE_PREF_ID, ViewResourcesAction.class, false);

                    // Null tells the caller that no directory was chosen.
                    if (result != JFileChooser.APPROVE_OPTION)
                    {
                        return null;
                    }

                    return chooser.getSelectedFile();
                }

                public File promptForDestinationFile(String suggestedFileName)
                {
                    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setMultiSelectionEnabled(false);

                    PreferencesAssistant.restoreSettings(chooser, EXTRACT_FILE_RESOURCE_PREF_ID, ViewResourcesAction.class);

                    // Set after restoring, so the suggested name lands in the restored directory;
                    // for example, "help.txt" becomes help.txt inside whatever directory the
                    // chooser currently shows.
                    chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), suggestedFileName));

                    int result = chooser.showSaveDialog(parent);

                    // Saved under a key separate from the directory chooser's key, so the two
                    // prompts remember their own locations.
                    PreferencesAssistant.saveSettings(chooser, EXTRACT_FILE_RESOURCE_PREF_ID, ViewResourcesAction.class, true);

                    if (result != JFileChooser.APPROVE_OPTION)
                    {
                        return null;
                    }

                    return chooser.getSelectedFile();
                }
            });
        }

        private void add()
        {
            // The editor drives the add through these callbacks: file prompt, type lookup,
            // duplicate and language-overwrite questions.
            editor.add(new AddInteraction() {
                public List<File> promptForFiles()
                {
                    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    // Multi-selection lets one add bring in several files at once.
                    chooser.setMultiSelectionEnabled(true);

                    PreferencesAssistant.restoreSettings(chooser, ADD_RESOURCE_PREF_ID, ViewResourcesAction.class);

                    int result = chooser.showOpenDialog(parent);

                    PreferencesAssistant.saveSettings(chooser, ADD_RESOURCE_PREF_ID, ViewResourcesAction.class, true);

                    if (result != JFileChooser.APPROVE_OPTION)
                    {
                        // Null on cancel or error means no files were picked; an approved dialog
                        // returns the selected files instead.
                        return null;
                    }

                    File[] files = chooser.getSelectedFiles();

                    // Arrays.asList returns a fixed-size list backed by the chooser's array.
                    return Arrays.asList(files);
                }

                public ResourceType getResourceType(File file)
                {
                    // The type comes from the file name alone, through the editor's default
                    // mapping.
                    return ResourceEditor.getDefaultResourceType(file.getName());
                }

                public DuplicationResult promptForDuplicate()
                {
                    // Button order sets the result index: 0 is Overwrite, 1 is Create New and 2 is
                    // Cancel.
                    String[] options = new String[] {"Overwrite", "Create New", "Cancel"};
                    int result = JOptionPane.showOptionDialog(
                            dialog,
                            "File is already added.",
                            "Duplicate",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            options,
                            options[0]
                    );

                    // Any other result, including -1 when the dialog is closed without a choice,
                    // falls through to Cancel.
                    if (result == 0)
                    {
                        return DuplicationResult.ReplaceExisting;
                    }
                    else if (result == 1)
                    {
                        return DuplicationResult.AddDuplicate;
                    }
                    else
                    {
                        return DuplicationResult.Cancel;
                    }
                }

                public boolean confirmOverwriteLanguageResource(Locale locale)
                {
                    // The locale is named in the application's current language; for example, a
                    // French locale displays as "French" when the application runs in English.
                    String message =
                            "There is already a resource for the language '" + locale.getDisplayName(internationalizationLord.getCurrentApplicationLanguageInfo().getLocale()) + "'. Overwrite existing resource?";
                    int result = JOptionPane.showConfirmDialog(
                            dialog,
                            message,
                            "Overwrite Existing Language Resrouce",
                            JOptionPane.YES_NO_OPTION
                    );

                    // Closing the dialog counts as No, so the existing language resource is kept.
                    return result == JOptionPane.YES_OPTION;
                }

                public boolean areHidden()
                {
                    return true;
                }
            });
        }

        private void remove()
        {
            // The current selection is passed as is, so an empty selection hands the editor an
            // empty list.
            editor.remove(getSelectedResources());
        }

        private List<WorkingResource> getSelectedResources()
        {
            Object[] selectedValues = list.getSelectedValues();

            List<WorkingResource> resources = new ArrayList<WorkingResource>();
            for (int i = 0; i < selectedValues.length; i++)
            {
                // The cast holds because populateList only ever adds WorkingResource objects to
                // the model.
                WorkingResource workingResource = (WorkingResource) selectedValues[i];
                resources.add(workingResource);
            }

            return resources;
        }


        /**
         * Preference keys, one per chooser purpose, so the add, file-extract and directory-extract
         * prompts each reopen in their own last directory.
         */
        public static final String ADD_RESOURCE_PREF_ID  = "add-resource-last-directory";
        private static final String EXTRACT_FILE_RESOURCE_PREF_ID = "extract-file-directory-last-directory";
        private static final String EXTRACT_DIRECTORY_RESOURCE_PREF_ID = "extract-directory-last-directory";
    }
}
