/*
 * Lets the user paste free text naming several microblock definitions and then step through them
 * in editors. The action shows a modal text prompt and turns the text into definitions with
 * AddMicroblocksAction.parseDefinitions and the librarian. It then opens a modeless list window of
 * those definitions. The list window registers as an observer of the current editor, so its
 * selection follows whichever definition is being edited. Previous, Next and double-click open
 * definitions through MicroblockDefinitionEditorService, and Close disposes the window and
 * unregisters the observer.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.AddMicroblocksAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.MicroblockDefinitionEditorChangeObserver;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class EditMultipleDefinitionsAction extends AbstractAction {

    private JFrame parent;
    private Librarian librarian;
    private CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable;
    private LanguageInfo languageInfo;
    private boolean isAdvancedMode;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    /**
     * Passed unchanged, with the value-set identifier below, to each editDefinition call.
     */
    private List<String> allHelpIDs;
    private ValueSetIdentifier defaultValueSetIdentifier;

    /**
     * Holds the most recently opened list window; replacing it does not close an earlier one,
     * which stays open and registered until its own Close.
     */
    private MicroblockDefinitionDialog definitionDialog;

    public EditMultipleDefinitionsAction(JFrame parent, Librarian librarian, CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable, LanguageInfo languageInfo, boolean isAdvancedMode, FrameParentHTMLViewer frameParentHTMLViewer, List<String> allHelpIDs, ValueSetIdentifier defaultValueSetIdentifier) {
        super("Edit Multiple Definitions...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
        this.librarian = librarian;
        this.currentMicroblockDefinitionEditorObserverable = currentMicroblockDefinitionEditorObserverable;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.allHelpIDs = allHelpIDs;
        this.defaultValueSetIdentifier = defaultValueSetIdentifier;
    }


    public void actionPerformed(ActionEvent e) {
        List<MicroblockDefinition> definitions = promptForDefinitionsToEdit();

        // Null means the prompt was cancelled, and empty means nothing parsed. Skipping both also
        // keeps the list window from opening on an empty list, where Previous and Next would index
        // into nothing.
        if (definitions == null || definitions.isEmpty()) {
            return;
        }

        definitionDialog = new MicroblockDefinitionDialog(definitions);
    }


    private List<MicroblockDefinition> promptForDefinitionsToEdit() {
        JPanel panel = new JPanel(new BorderLayout());

        // 20 rows by 30 columns sets the preferred size of the input area inside the option
        // dialog.
        final JTextArea textArea = new JTextArea(20, 30);
        textArea.setFont(languageInfo.getFont());

        MultilineLabel label = new MultilineLabel(
                "This will add 1 or more microblocks you specify and ensure that all their inputs are connected\n" +
                        "so that a control program can be compiled using the specified microblocks.\n" +
                        "Enter in a comma-delimited or newline-delimited list of microblock definition names.\n" +
                        "You can also enter full paths to microblocks or multiple lines of sentences if each\n" +
                        "line begins with a microblock definition followed by a space. This is meant to use error\n" +
                        "messages and lists of microblocks for input. It will safely ignore things it doesn't\n" +
                        "understand (opposed to throwing exceptions).\n" +
                        "\n" +
                        "Examples on single line:\n" +
                        "\"m$baix1, m$rsf, m$ccnalm\"\n" +
                        "\"C:\\development\\definitions\\m$baix1.xml, C:\\development\\definitions\\m$rsf.xml\"\n" +
                        "\n" +
                        "Examples on multiple lines:\n" +
                        "\"m$baix1 has failed validation\n" +
                        "C:\\development\\definitions\\m$rsf.xml has also failed validation\"\n" +
                        "\n" +
                        "\n" +
                        "You can then navigate those definitions to edit them."

        );

        panel.add(label, BorderLayout.NORTH);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);

        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        textArea.setBorder(BorderFactory.createLoweredBevelBorder());

        // Queued because showOptionDialog blocks until the dialog closes; the request runs from
        // the modal dialog's event loop once the text area is showing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textArea.requestFocus();
            }
        });

        // Null options and initial value give the standard OK and Cancel buttons; closing the
        // window returns CLOSED_OPTION, which the next check treats like Cancel.
        int result = JOptionPane.showOptionDialog(parent, panel, "Edit Multiple Definitions", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        if (result != JOptionPane.OK_OPTION) {
            return null;
        }

        // The order of the returned list becomes the display and navigation order of the list
        // window.
        return AddMicroblocksAction.parseDefinitions(textArea.getText(), librarian);
    }

    private class MicroblockDefinitionDialog implements MicroblockDefinitionEditorChangeObserver {

        private JDialog dialog;
        private JList list;
        private DefaultListModel model;
        private List<MicroblockDefinition> microblockDefinitions;

        /**
         * setupUI must run before populateList because getList creates the model that populateList
         * fills.
         */
        public MicroblockDefinitionDialog(List<MicroblockDefinition> microblockDefinitions) {
            this.microblockDefinitions = microblockDefinitions;
            setupUI();
            populateList(microblockDefinitions);

            // Registered before the window is shown, so editor changes made from this window
            // update its selection.
            currentMicroblockDefinitionEditorObserverable.addMicroblockDefinitionEditorChangeObserver(this, true);

            //show list until user closes
            dialog.setVisible(true);
        }

        private void setupUI() {
            // The false flag makes the window modeless, so setVisible returns at once and the user
            // can work in editors while the list stays open.
            dialog = new JDialog(parent, "Edit Multiple Definitions", false);
            dialog.setSize(300, 300);
            dialog.setLocationRelativeTo(dialog.getParent());

            // Closing from the title bar is routed through close() so the observer is also
            // removed, not just the window hidden.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });

            JPanel panel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(panel);

            panel.add(getList(), BorderLayout.CENTER);
            panel.add(getButtonPanel(), BorderLayout.SOUTH);

            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        private Component getList() {
            model = new DefaultListModel();
            list = new JList(model);
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A double-click opens whatever row the click selected; single clicks only
                    // change the selection.
                    if (e.getClickCount() == 2) {
                        editSelectedDefinition();
                    }
                }
            });
            return new JScrollPane(list);
        }

        private Component getButtonPanel() {
            JPanel panel = new JPanel();

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));


            JButton previousButton = new JButton(new AbstractAction("Previous") {
                public void actionPerformed(ActionEvent e) {
                    editPrevious();
                }
            });

            JButton nextButton = new JButton(new AbstractAction("Next") {
                public void actionPerformed(ActionEvent e) {
                    editNext();
                }
            });

            JButton closeButton = new JButton(new AbstractAction("Close") {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });

            panel.add(Box.createHorizontalGlue());
            panel.add(previousButton);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(nextButton);
            panel.add(Box.createHorizontalStrut(20));
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());

            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            return panel;
        }

        private void close() {
            // Disposing alone would leave this object registered, and the observable would keep
            // calling editorChanged on a list that is gone.
            dialog.dispose();
            currentMicroblockDefinitionEditorObserverable.removeMicroblockDefinitionEditorChangeObserver(this);
        }

        /**
         * Steps back one entry and wraps around. With 3 entries and the current one at index 0,
         * index becomes -1 and wraps to 2. When the current editor's definition is not in the
         * list, getDefinition gives null, indexOf gives -1, and the decrement to -2 also wraps to
         * the last entry.
         */
        private void editPrevious() {
            MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();

            if (editor == null) {
                //no current definitions, edit the last one in the list
                editDefinition(microblockDefinitions.get(microblockDefinitions.size() - 1));
            } else {
                MicroblockDefinition definition = getDefinition(editor.getDefinitionName());
                int index = microblockDefinitions.indexOf(definition);
                --index;

                //if we're at the start, swing to the end
                if (index < 0) {
                    index = microblockDefinitions.size() - 1;
                }
                editDefinition(microblockDefinitions.get(index));
            }
        }

        /**
         * Steps forward one entry and wraps around. With 3 entries and the current one at index 2,
         * index becomes 3, which is not less than the size, so the first entry opens.
         */
        private void editNext() {
            MicroblockDefinitionEditor editor = currentMicroblockDefinitionEditorObserverable.getCurrentMicroblockDefinitionEditor();

            if (editor == null) {
                //no current definitions, edit the first one
                editDefinition(microblockDefinitions.get(0));
            } else {
                MicroblockDefinition definition = getDefinition(editor.getDefinitionName());
                int index = microblockDefinitions.indexOf(definition);

                if (index == -1) {
                    index = 0;
                }

                ++index;

                //see if we're at the end and swing to the beginning
                if (index >= microblockDefinitions.size()) {
                    index = 0;
                }
                editDefinition(microblockDefinitions.get(index));
            }
        }

        /**
         * A row index maps straight into microblockDefinitions because populateList added the
         * model elements in the same order.
         */
        private void editSelectedDefinition() {
            int selectedIndex = list.getSelectedIndex();

            if (selectedIndex == -1) {
                return;
            }

            MicroblockDefinition microblockDefinition = microblockDefinitions.get(selectedIndex);
            editDefinition(microblockDefinition);
        }

        /**
         * Linear search by exact name. The loop condition stops at the first match, and the method
         * returns null when no entry has that name, which callers turn into index -1 through
         * indexOf.
         */
        private MicroblockDefinition getDefinition(String definitionName) {
            MicroblockDefinition microblockDefinition = null;
            for (Iterator iterator = microblockDefinitions.iterator(); iterator.hasNext() && microblockDefinition == null;) {
                microblockDefinition = (MicroblockDefinition) iterator.next();

                if (!microblockDefinition.getDefinitionName().equals(definitionName)) {
                    microblockDefinition = null;
                }
            }
            return microblockDefinition;
        }

        /**
         * The interaction handed to the service routes the editor it makes current into the
         * observable. That is the path by which editorChanged later moves this list's selection.
         */
        private void editDefinition(MicroblockDefinition definition) {

            MicroblockDefinitionEditorService.EditDefinitionInteraction interaction = new MicroblockDefinitionEditorService.EditDefinitionInteraction() {
                public void makeEditorCurrent(MicroblockDefinitionEditor editor) {
                    currentMicroblockDefinitionEditorObserverable.setCurrentMicroblockDefinitionEditor(editor);
                }
            };

            MicroblockDefinitionEditorService.editDefinition(interaction, definition, librarian, isAdvancedMode, null, frameParentHTMLViewer, allHelpIDs, defaultValueSetIdentifier);

        }

        private void populateList(List<MicroblockDefinition> microblockDefinitions) {
            // Cleared first so the model holds exactly this list, position for position, which
            // editSelectedDefinition and editorChanged rely on.
            model.clear();

            MicroblockDefinition microblockDefinition;
            for (Iterator<MicroblockDefinition> iterator = microblockDefinitions.iterator(); iterator.hasNext();) {
                microblockDefinition = iterator.next();
                model.addElement(microblockDefinition);
            }
        }


        /**
         * Keeps the row selection matching the current editor. No editor, or an editor for a
         * definition that is not in this list, clears the selection. Otherwise the matching row is
         * selected and scrolled into view.
         */
        public void editorChanged(MicroblockDefinitionEditor editor) {

            if (editor == null) {
                list.clearSelection();
            } else {
                MicroblockDefinition definition = getDefinition(editor.getDefinitionName());
                int index = microblockDefinitions.indexOf(definition);

                if (index != -1) {
                    list.setSelectedIndex(index);
                    list.ensureIndexIsVisible(index);
                } else {
                    list.clearSelection();
                }
            }
        }

    }

}
