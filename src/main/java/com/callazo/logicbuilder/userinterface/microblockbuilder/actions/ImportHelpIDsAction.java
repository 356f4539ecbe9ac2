/*
 * Menu action that runs the help-ID import service on a SwingWorker. It hands the service the
 * librarian, the HTML viewer holder, the full list of help IDs, the default value-set identifier
 * and an inner interaction object. The interaction closes the open definition by clearing the
 * current editor and asks for a source directory with a chooser that always runs on the event
 * thread. It also switches a wait cursor on and off around the import, and reports errors and
 * completion in dialogs. The last chosen location is kept in user preferences under this class's
 * package node.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ImportHelpIDsAction extends AbstractAction {
    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    public ImportHelpIDsAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super("Import Help IDs...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e) {
        // A new interaction is created for each run. It is an inner class so it can reach this
        // action's frame and current-editor holder.
        SwingWorker worker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                MicroblockDefinitionEditorService.importHelpIDFromDefinitionFiles(librarian, frameParentHTMLViewer, new ImportHelpIDInteraction(), allHelpIDs, defaultValueSetIdentifier);
                return null;
            }
        };

        worker.execute();
    }

    private class ImportHelpIDInteraction implements MicroblockDefinitionEditorService.ImportHelpIDInteraction {
        /**
         * This is a preference key. The node comes from userNodeForPackage, so any class in this
         * package that uses the same call shares it.
         */
        private static final String LAST_DIRECTORY = "last-directory";

        public void closeAllDefinitions() {
            // Setting the current editor to null is how the open definition is closed before the
            // import.
            currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(null);
        }

        public File getDirectoryOfSourceDefinitions() {
            Preferences prefs = Preferences.userNodeForPackage(getClass());
            // Falls back to the working directory when no location has been stored yet.
            final String lastDirectory = prefs.get(LAST_DIRECTORY, System.getProperty("user.dir"));

            // One-element arrays let the Runnable pass the chooser and its result back, because
            // locals captured by an anonymous class must be final.
            final JFileChooser[] chooserHolder = new JFileChooser[1];
            final int[] resultHolder = new int[1];
            Runnable showChooser = new Runnable() {
                public void run() {
                    JFileChooser chooser = new JFileChooser(lastDirectory);
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    chooser.setMultiSelectionEnabled(false);
                    chooserHolder[0] = chooser;
                    resultHolder[0] = chooser.showOpenDialog(parent);
                }
            };
            // Swing dialogs must be created and shown on the event dispatch thread. From the
            // worker, invokeAndWait blocks until the chooser closes. On the event thread the
            // Runnable runs directly, because invokeAndWait may not be called from that thread.
            if (SwingUtilities.isEventDispatchThread()) {
                showChooser.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(showChooser);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and returns no directory, the same outcome as a
                    // cancelled chooser.
                    Thread.currentThread().interrupt();
                    return null;
                } catch (InvocationTargetException ex) {
                    // An exception thrown inside the chooser code is rethrown unchecked with its
                    // original cause.
                    throw new RuntimeException(ex.getCause());
                }
            }
            JFileChooser chooser = chooserHolder[0];
            int result = resultHolder[0];
            if (result != JFileChooser.APPROVE_OPTION) {
                return null;
            }

            File selectedFile = chooser.getSelectedFile();
            // The parent of the chosen directory is stored, so choosing /a/b saves /a and the next
            // chooser opens one level above the previous choice.
            prefs.put(LAST_DIRECTORY, selectedFile.getParentFile().getAbsolutePath());

            return selectedFile;
        }

        public void reportError(String error) {
            JOptionPane.showMessageDialog(parent, error);
        }

        public void startingImport() {
            // The cursor change is queued onto the event thread because this callback may come
            // from the worker thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            });
        }

        public void importComplete() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });

            JOptionPane.showMessageDialog(parent, "Import Complete.", "Import Help IDs", JOptionPane.PLAIN_MESSAGE);
        }
    }
}
