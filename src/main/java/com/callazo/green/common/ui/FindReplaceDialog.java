package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * A dialog in which the user can select items to be found or find and replace.
 *
 * This class uses a callback interface that must be implemented by client classes.
 */
public class FindReplaceDialog<FoundObject> implements InternationalizationObserver {

    /**
     * Keys looked up through LanguageInfo.getText, not display text; renaming one breaks the
     * lookup in every language.
     */
    private static final String FIND_REPLACE_TITLE = "find-replace-title";
    private static final String FIND_ONLY_TITLE = "find-only-title";
    private static final String CASE_SENSITIVE = "find-replace-case-sensitive";
    private static final String SEARCH_ENTIRE_TEXT = "find-replace-match-entire-text";
    private static final String FIND_WHAT = "find-replace-what";
    private static final String REPLACE_WITH = "find-replace-with";
    private static final String FOUND_ITEMS = "find-replace-found-items";
    private static final String CHECK_ALL = "find-replace-check-all";
    private static final String UNCHECK_ALL = "find-replace-uncheck-all";
    private static final String CLOSE = "general-close";
    private static final String FIND_BUTTON = "find-replace-find-button";
    private static final String REPLACE_BUTTON = "find-replace-replace-button";
    private static final String FOUND_NO_ITEMS = "find-replace-search-complete-found-no-items";
    private static final String FOUND_ONE_ITEM = "find-replace-search-complete-found-one-item";
    private static final String FOUND_MANY_ITEMS = "find-replace-search-complete-found-many-items";
    private static final String REPLACE_COMPLETE = "find-replace-replace-complete";

    private JDialog dialog;
    private Window parent = null;
    private FindReplaceDialogInteraction<FoundObject> interaction;
    
    private boolean allowReplace;
    private boolean allowHelp;
    private LanguageInfo applicationLanguageInfo;
    private Class preferencesClass;

    private JCheckBoxList2<MyFoundItem> checkBoxList;
    private JComboBox findWhat;
    private JComboBox replaceWith;
    private JCheckBox caseSensitiveCheckBox;
    private JCheckBox matchEntireTextCheckBox;
    private JLabel foundItemsLabel;
    private JButton closeButton;
    private JButton findButton;

    private JLabel findWhatHeaderLabel;
    private JLabel replaceWithHeaderLabel;
    private JButton helpButton;
    private JLabel statusLabel;
    private JButton checkAllButton;
    private JButton uncheckAllButton;
    private JButton replaceButton;

    // if this is set before show, it will be placed in the options panel of this dialog
    private JPanel extraFindPanel = null;

    /**
     * Null means no search has run since the last reset, so the status bar stays blank. When the
     * search is case-insensitive this holds the lower-cased text, and that form is also what
     * replace passes on as the text to replace.
     */
    private String lastSearchedForText = null;
    private boolean isSearchCaseSensitive = false;

    private boolean matchEntireText = false;
    private boolean isMatchEntireTextOptionAvailable = false;
    private boolean isCancelOptionAvailable = false;

    /**
     * Busy flag shared by search and replace. While it is true, search and replace return at once
     * and closeOrCancel only records a cancel request.
     */
    private boolean isCurrentlySearching = false;
    /**
     * Set by closeOrCancel during a running operation and cleared when a new one starts; the
     * client polls it through hasCanceled().
     */
    private boolean hasCanceled = false;

    /**
     * Checked only in enableButtonsAppropriately, so a change takes effect the next time button
     * states are recomputed.
     */
    private boolean disableReplace = false;

    // the maximum number of elements to keep in the combo box
    private static final int MAXIMUM_COMBO_BOX_SIZE = 20;

    /**
     * Defines the interaction with the FindReplaceDialog object.
     */
    public static interface FindReplaceDialogInteraction<FoundObject> {
        /**
         * The client can do anything necessary to fill the list (this may take some time).
         * <p>
         * However, long running searches should take place in an SwingWorker thread, and
         * matches should be added via the FindReplaceDialog's foundAMatch() method.  When
         * the search is complete, the client must call the FindReplaceDialog's searchComplete() method.
         * @param searchText
         * @param caseSensitive
         * @param matchEntireText
         */
        public void performSearch(String searchText, boolean caseSensitive, boolean matchEntireText);

        /**
         * The client can do anything necessary to do the replace.  This may take some time.
         *
         * @param itemsToReplace may not be null. These are the actual objects found in the search that are currently
         * checked.
         *
         * @param replaceWhat
         * @param replaceWithWhat
         * @param caseSensitive a flag that can be used to indicate whether a replace should respect case
         *
         * @return the items whose replacement failed, mapped to an error message; empty if all succeeded
         */
        public Map<FoundObject,String> performReplace(List<FoundObject> itemsToReplace, String replaceWhat, String replaceWithWhat, boolean caseSensitive);

        /**
         * The client can do anything necessary when one of the results is selected.
         * @param foundObject
         *            the selected item.  Could be null.
         */
        public void resultsSelected(FoundObject foundObject);

        /**
         * The client can do anything necessary when one of the results is double-clicked.
         * @param foundObject
         *            the double-clicked item.  Could be null.
         */
        public void resultsDoubleClicked(FoundObject foundObject);

        /**
         * The client can do any cleanup (call dispose(), etc) after the window closes.
         */
        public void closed();

        /**
         * The client is supposed to display help.
         * @param parentWindow the parent of the window to be displayed
         */
        public void displayHelp(Window parentWindow);
    }

    /**
     * Wrapper for the objects being searched for.
     */
    private class MyFoundItem {
        // the object we are actually looking for
        private FoundObject foundObject;

        // the text shown in the list
        private String text;

        /**
         * Text may be null; the list then shows whatever a null toString result renders as.
         */
        public MyFoundItem(FoundObject foundObject, String text) {
            this.foundObject = foundObject;
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Constructor for the dialog.
     *
     * @param parent
     *            Window holding the dialog.
     * @param isMatchEntireTextOptionAvailable
     *            if true, show the match-entire-text option
     * @param allowReplace
     *            set to true if you want the replace panel to be added
     * @param allowHelp
     *            if true, display a help button
     * @param isCancelOptionAvailable
     *            if true show a cancel option instead of a close option when searches are in progress
     * @param applicationLanguageInfo
     * 			The LanguageInfo for this application
     * @param preferencesClass
     *            used to store user options -- the clients class is usually the best to use here
     */
    public FindReplaceDialog(Window parent, boolean isMatchEntireTextOptionAvailable, boolean allowReplace, boolean allowHelp, boolean isCancelOptionAvailable, LanguageInfo applicationLanguageInfo, Class preferencesClass) {
        this.parent = parent;
        this.isMatchEntireTextOptionAvailable = isMatchEntireTextOptionAvailable;
        this.allowReplace = allowReplace;
        this.allowHelp = allowHelp;
        this.isCancelOptionAvailable = isCancelOptionAvailable;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.preferencesClass = preferencesClass;
    }

    /**
     * Call this method before show to place the specified panel in the dialog between the "Find what" and "Found items" panels.
     * The panel should be the same width as the find/replace components.
     *
     * @param extraFindPanel the panel to place inside this dialog, or null for none
     */
    public void setExtraFindPanel(JPanel extraFindPanel) {
        this.extraFindPanel = extraFindPanel;
    }

    /**
     * Restores the saved options and window bounds, but only on the first show.
     */
    public void show(FindReplaceDialogInteraction<FoundObject> interaction) {
        show(interaction, true);
    }

    /**
     * Shows the dialog.
     */
    public void show(FindReplaceDialogInteraction<FoundObject> interaction, boolean restoreLastOptions) {
        // The interaction is replaced on every show, while setupUI builds the components only
        // once, so later calls just reset the results and reuse the dialog.
        this.interaction = interaction;
        setupUI(restoreLastOptions);
        // Clears results from the previous session and disables the replace controls until new
        // results arrive.
        reset();
        dialog.setVisible(true);
        // Runs after setVisible so the editor is showing when it takes focus; the previous search
        // text is preselected so typing overwrites it.
        findWhat.getEditor().selectAll();
        findWhat.requestFocus();
    }

    /**
     * Idempotent: once the dialog exists this returns at once, so restoreLastOptions only has an
     * effect on the first call.
     */
    private void setupUI(boolean restoreLastOptions) {
        if (dialog != null) {
        	return;
        }
        JPanel outterPanel = new JPanel(new BorderLayout());
        JPanel mainPanel = new JPanel(new BorderLayout());

        // Modeless so the client window stays usable while results are browsed. The placeholder
        // title is replaced in languageInfoChanged.
        dialog = new JDialog(parent, "Need a title!", Dialog.ModalityType.MODELESS);

        dialog.setSize(550, 500);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.getContentPane().add(outterPanel);

        mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.EAST);

        outterPanel.add(mainPanel, BorderLayout.CENTER);
        outterPanel.add(getStatusBarPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));
        // With Find as the default button, Enter in the dialog starts a search. The search() guard
        // on isCurrentlySearching keeps this and the editor key listener from starting two
        // searches.
        dialog.getRootPane().setDefaultButton(findButton);

        // intercept window close and process as close button press
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeOrCancel();
            }
        });

        // add Esc key
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                closeOrCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // restore the options before applying the language texts
        if (restoreLastOptions)
            restoreUserOptions();

        // Sets every label and the title, so the UI has no text until this runs.
        languageInfoChanged(applicationLanguageInfo);
    }


    /**
     * Invoked by the framework when the language changes
     *
     * @param languageInfo
     *            the new languageInfo that will be used
     */
    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Also called by the framework at any time after setup. It assumes every component exists,
        // so it must not run before setupUI.
        applicationLanguageInfo = languageInfo;

        // need to do this to add glyphs to the UI
        checkBoxList.setFont(languageInfo.getFont());
        findWhat.setFont(languageInfo.getFont());

        caseSensitiveCheckBox.setText(applicationLanguageInfo.getText(CASE_SENSITIVE));
        caseSensitiveCheckBox.setFont(languageInfo.getFont());
        caseSensitiveCheckBox.setMnemonic('c');

        matchEntireTextCheckBox.setText(applicationLanguageInfo.getText(SEARCH_ENTIRE_TEXT));
        matchEntireTextCheckBox.setFont(languageInfo.getFont());
        matchEntireTextCheckBox.setMnemonic('f');

        closeButton.setText(applicationLanguageInfo.getText(CLOSE));
        closeButton.setFont(languageInfo.getFont());

        findButton.setText(applicationLanguageInfo.getText(FIND_BUTTON));
        findButton.setFont(languageInfo.getFont());

        foundItemsLabel.setText(applicationLanguageInfo.getText(FOUND_ITEMS));
        foundItemsLabel.setFont(languageInfo.getFont());

        findWhatHeaderLabel.setText(applicationLanguageInfo.getText(FIND_WHAT));
        findWhatHeaderLabel.setFont(languageInfo.getFont());

        statusLabel.setFont(languageInfo.getFont());

        // The replace widgets are created only when allowReplace is set, so touching them outside
        // this check would hit null fields.
        if (allowReplace) {
            replaceWith.setFont(languageInfo.getFont());

            replaceButton.setText(applicationLanguageInfo.getText(REPLACE_BUTTON));
            replaceButton.setFont(languageInfo.getFont());

            replaceWithHeaderLabel.setText(applicationLanguageInfo.getText(REPLACE_WITH));
            replaceWithHeaderLabel.setFont(languageInfo.getFont());

            checkAllButton.setText(applicationLanguageInfo.getText(CHECK_ALL));
            checkAllButton.setFont(languageInfo.getFont());

            uncheckAllButton.setText(applicationLanguageInfo.getText(UNCHECK_ALL));
            uncheckAllButton.setFont(languageInfo.getFont());

            dialog.setTitle(languageInfo.getText(FIND_REPLACE_TITLE));
        } else {
            dialog.setTitle(languageInfo.getText(FIND_ONLY_TITLE));
        }

        // to make sure the buttons are properly enabled/disabled (because the text in the boxes may have changed),
        // just pretend like a search was just completed when the information changed
        searchComplete();
    }

    /**
     * Creates the panel to show in the center of the dialog.
     *
     * @return the created JPanel
     */
    private JPanel getCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(getOptionsPanel(), BorderLayout.NORTH);
        panel.add(getFoundListPanel(), BorderLayout.CENTER);
        if (allowReplace) {
            panel.add(getReplacePanel(), BorderLayout.SOUTH);
        }

        return panel;
    }

    private JPanel getStatusBarPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // A single space instead of an empty string keeps the label, and so the status bar, at
        // full text height while no status is shown.
        statusLabel = new JLabel(" ");

        // space between the left side and the text
        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(statusLabel);
        // space between the right side of the panel and the text
        panel.add(Box.createRigidArea(new Dimension(5, 0)));

        // push the text to the very left
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Height is capped so the status bar does not grow vertically when the dialog is resized.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));        

        return panel;
    }

    /**
     * Creates the panel containing the combo box and checkbox.
     *
     * @return the created JPanel
     */
    private JPanel getOptionsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        findWhat = new JComboBox();
        findWhat.setEditable(true);
        caseSensitiveCheckBox = new JCheckBox();
        matchEntireTextCheckBox = new JCheckBox();

        findWhatHeaderLabel = new JLabel();
        // The combo box must exist before this call, because the header panel also caps its
        // height.
        panel.add(getComponentWithHeaderPanel(findWhat, findWhatHeaderLabel));
        panel.add(Box.createVerticalStrut(5));

        JPanel leftAlignmentPanel = new JPanel();
        leftAlignmentPanel.setLayout(new BoxLayout(leftAlignmentPanel, BoxLayout.X_AXIS));
        leftAlignmentPanel.add(caseSensitiveCheckBox);
        // When the option is hidden the check box is still created, so code reading its state runs
        // either way; it simply reports the restored or default value.
        if (isMatchEntireTextOptionAvailable) {
            leftAlignmentPanel.add(Box.createHorizontalStrut(10));
            leftAlignmentPanel.add(matchEntireTextCheckBox);
        }
        leftAlignmentPanel.add(Box.createHorizontalGlue());
        panel.add(leftAlignmentPanel);

        // Read only here, during the one-time setup, so setExtraFindPanel has no effect after the
        // first show.
        if (extraFindPanel != null) {
            panel.add(extraFindPanel);
        }

        panel.add(Box.createVerticalStrut(10));

        // The listener goes on the editor's text component, because key events go there and not to
        // the combo box itself. keyReleased is used, so the search starts after Enter is released.
        findWhat.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    search();
                }
            }
        });

        return panel;
    }

    /**
     * Creates the panel containing the replace combo box.
     *
     * @return the created JPanel
     */
    private JPanel getReplacePanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        replaceWith = new JComboBox();
        replaceWith.setEditable(true);

        replaceWithHeaderLabel = new JLabel();
        panel.add(Box.createVerticalStrut(10));
        panel.add(getComponentWithHeaderPanel(replaceWith, replaceWithHeaderLabel));

        panel.add(Box.createVerticalStrut(10));

        // Enter in the replace text triggers a replace; replace() ignores it while an operation is
        // running.
        replaceWith.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    replace();
                }
            }
        });

        return panel;
    }

    /**
     * Creates the panel containing the list of results.
     *
     * @return the created JPanel
     */
    private JPanel getFoundListPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // Check boxes are shown only in replace mode, where checking chooses the items to replace.
        checkBoxList = new JCheckBoxList2<MyFoundItem>(allowReplace);
        JScrollPane scroll = new JScrollPane(checkBoxList);

        foundItemsLabel = new JLabel();
        panel.add(foundItemsLabel, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        if (allowReplace) {
            panel.add(getCheckAllPanel(), BorderLayout.SOUTH);
        }

        checkBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        checkBoxList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Waits until the selection settles so the client gets one resultsSelected call
                // per change, not one per intermediate drag step.
                if (e.getValueIsAdjusting()) {
                    // only necessary when the adjustment has stopped
                    return;
                }
                selectItemFromListInView();
            }
        });
        checkBoxList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int index = checkBoxList.locationToIndex(e.getPoint());
                    // locationToIndex returns -1 only for an empty list; a click below the last
                    // row maps to the last row.
                    if (index == -1) {
                        return;
                    }
                    MyFoundItem foundItem = checkBoxList.getElementAt(index);
                    interaction.resultsDoubleClicked(foundItem.foundObject);
                }
            }
        });
        // Checking or unchecking an item changes whether Replace may be enabled.
        checkBoxList.addCheckedStatusChangedListener(new JCheckBoxList2.CheckedStatusChangeListener() {
            public void checkedStatusChanged(int indexOfItem) {
                enableButtonsAppropriately();
            }
        });
        return panel;
    }

    private JPanel getCheckAllPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        checkAllButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                checkAll();
            }
        });
        uncheckAllButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                uncheckAll();
            }
        });
        checkAllButton.setMargin(new Insets(0, 2, 0, 2));
        uncheckAllButton.setMargin(new Insets(0, 2, 0, 2));


        panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        panel.add(checkAllButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(uncheckAllButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Signals to the calling class that an element has been selected.  However, only pass back
     * a single item to the client.
     */
    private void selectItemFromListInView() {
        // only send a single object to the client
        MyFoundItem foundItem = checkBoxList.getSelectedValue();
        selectItem(foundItem);
    }

    /**
     * Selects one item in the list and only if it is not null.
     * @param foundItem an item in the list
     */
    private void selectItem(MyFoundItem foundItem) {
        if (foundItem == null) {
            return;
        }
        interaction.resultsSelected(foundItem.foundObject);
    }

    /**
     * Creates the panel containing the buttons.
     *
     * @return the created JPanel
     */
    private JPanel getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        closeButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeOrCancel();
            }
        });
        findButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });
        // This label is fixed and is not replaced when the language changes.
        helpButton = new JButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
                displayHelp();
            }
        });
        replaceButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                replace();
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        panel.add(findButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(closeButton);
        if (allowHelp) {
            panel.add(Box.createVerticalStrut(10));
            panel.add(helpButton);
        }
        // Glue separates Find/Close/Help at the top from Replace at the bottom.
        panel.add(Box.createVerticalGlue());

        if (allowReplace) {
            panel.add(replaceButton);
            panel.add(Box.createVerticalStrut(10));
        }

        return panel;
    }

    /**
     * Order matters: lastSearchedForText is cleared before updateStatusText so the status bar goes
     * blank instead of reporting zero results.
     */
    private void reset() {
        lastSearchedForText = null;
        checkBoxList.clear();
        updateStatusText();
        findButton.setEnabled(true);
        if (allowReplace) {
            replaceButton.setEnabled(false);
            replaceWith.setEditable(false);
            replaceWith.setEnabled(false);
            checkAllButton.setEnabled(false);
            uncheckAllButton.setEnabled(false);
        }
    }

    /**
     * Executes the search.
     */
    private void search() {
        // Guards against a second search starting from Enter in the editor and the default button,
        // or while a replace is running.
        if (isCurrentlySearching) {
            return;
        }
        isCurrentlySearching = true;
        hasCanceled = false;
        findButton.setEnabled(false);
        replaceButton.setEnabled(false);
        // Also moves the text to the top of the history; an empty selection yields "".
        lastSearchedForText = getSelectedValueFromComboBoxAndStoreResult(findWhat);

        // Options and window bounds are saved on every search, not only when the dialog closes.
        saveUserOptions();
        // Cleared before performSearch, because the client may add matches through foundAMatch
        // before the call returns.
        checkBoxList.clear();

        if (isCancelOptionAvailable) {
            // This key is looked up as a literal, not through the key constants above.
            closeButton.setText(applicationLanguageInfo.getText("cancelButtonText"));
        }

        isSearchCaseSensitive = caseSensitiveCheckBox.isSelected();

        // case insensitive currently has to be performed by the client
        if (!isSearchCaseSensitive) {
            // Lower-casing uses the default locale. The client is still told the search is
            // case-insensitive and must do the folding on its side; the status messages show the
            // lower-cased text.
            lastSearchedForText = lastSearchedForText.toLowerCase();
        }

        if (matchEntireTextCheckBox != null) {
            matchEntireText = matchEntireTextCheckBox.isSelected();
        } else {
            matchEntireText = false;
        }

        // May return before the search ends; the client must call searchComplete itself, or the
        // dialog stays busy with Find disabled.
        interaction.performSearch(lastSearchedForText, isSearchCaseSensitive, matchEntireText);
    }

    /**
     * Indicates that the client's search is complete.
     */
    public void searchComplete() {
        if (!isCurrentlySearching) {
            return;
        }
        isCurrentlySearching = false;
        findButton.setEnabled(true);
        // Undoes the Cancel label that search() may have set.
        closeButton.setText(applicationLanguageInfo.getText(CLOSE));
        closeButton.setEnabled(true);
        
        enableButtonsAppropriately();
        updateStatusText();
    }

    private void updateStatusText() {
        String statusTextPattern;
        Object[] arguments;

        // update the status text label
        if (lastSearchedForText == null) {
            statusLabel.setText(" ");
        } else {
            // The counts come from the list, so matches added through foundAMatch are counted and
            // any added after this call are not.
            int size = checkBoxList.getModel().getSize();
            switch (size) {
                case 0:
                    statusTextPattern = FOUND_NO_ITEMS;
                    arguments = new Object[]{lastSearchedForText};
                    break;
                case 1:
                    statusTextPattern = FOUND_ONE_ITEM;
                    arguments = new Object[]{lastSearchedForText};
                    // With exactly one match, it is selected and the client gets resultsSelected
                    // for it, since no user click will follow.
                    checkBoxList.setSelectedIndex(0);
                    selectItem(checkBoxList.getElementAt(0));
                    break;
                default:
                    statusTextPattern = FOUND_MANY_ITEMS;
                    // Only the many-items message takes a second argument, the count; for example
                    // {"abc", 7}.
                    arguments = new Object[]{lastSearchedForText, size};
                    break;
            }

            // set the status and for the first one, select the result in the view
            String formattedStatusText = MessageFormat.format(applicationLanguageInfo.getText(statusTextPattern), arguments);
            statusLabel.setText(formattedStatusText);
        }
    }

    private void enableButtonsAppropriately() {
        // search button is enabled anytime something is not being searched
        findButton.setEnabled(!isCurrentlySearching);
        if (!allowReplace) {
            return;
        }
        boolean foundThings = checkBoxList.getModel().getSize() > 0;
        // The exact meaning of the two flags belongs to JCheckBoxList2. Replace needs at least one
        // checked item, while check-all and uncheck-all need only one enabled item.
        boolean selectedThings = checkBoxList.getCheckedItemCount(true, true) > 0;
        boolean enabledThings = checkBoxList.getItemCount(true) > 0;

        replaceButton.setEnabled(foundThings && selectedThings && !disableReplace);
        replaceWith.setEditable(foundThings && selectedThings && !disableReplace);
        replaceWith.setEnabled(foundThings && selectedThings && !disableReplace);
        checkAllButton.setEnabled(foundThings && enabledThings);
        uncheckAllButton.setEnabled(foundThings && enabledThings);
    }

    /**
     * Keeps the combo box as a most-recent-first history and returns the chosen text. With the
     * list [a, b, c], choosing "c" removes it from index 2 and inserts it at 0, giving [c, a, b].
     * Text already at index 0 leaves the list unchanged.
     */
    private String getSelectedValueFromComboBoxAndStoreResult(JComboBox comboBox) {
        Object o = comboBox.getSelectedItem();

        if (o == null) {
            return "";
        }

        String text = o.toString();
        // Items are matched by their toString text, and the first match wins.
        int index = getItemIndex(comboBox, text);

        if (index != 0) {
            // item is not at the zero so let's remove it if it exists elsewhere
            if (index != -1) {
                ((DefaultComboBoxModel) comboBox.getModel()).removeElementAt(index);
            } else {
                // you have way too many elements so remove the one at the end
                if (comboBox.getItemCount() > MAXIMUM_COMBO_BOX_SIZE) {
                    ((DefaultComboBoxModel) comboBox.getModel()).removeElementAt(MAXIMUM_COMBO_BOX_SIZE);
                }
            }

            // now add it back to the combo box
            comboBox.insertItemAt(text, 0);
            comboBox.setSelectedIndex(0);
        }

        return text;
    }

    /**
     * Returns the index of the first item whose toString equals the text exactly (case-sensitive),
     * or -1.
     */
    private int getItemIndex(JComboBox comboBox, String soughtText) {
        int index = 0;
        int count = comboBox.getItemCount();
        boolean foundAMatch = false;
        while (index < count && !foundAMatch) {
            Object o = comboBox.getItemAt(index);
            if (o != null && o.toString().equals(soughtText)) {
                foundAMatch = true;
            } else {
                index++;
            }
        }

        if (foundAMatch) {
            return index;
        }

        return -1;
    }

    /**
     * Runs synchronously on the calling thread. The busy flag is set only for its length, so
     * closeOrCancel during performReplace records a cancel instead of closing.
     */
    private void replace() {
        // don't handle multiple replaces at one time
        if (isCurrentlySearching) {
            return;
        }

        isCurrentlySearching = true;
        hasCanceled = false;
        findButton.setEnabled(false);
        replaceButton.setEnabled(false);

        String replaceWithText = getSelectedValueFromComboBoxAndStoreResult(replaceWith);
        saveUserOptions();

        // Collected before the call, and passed on as the list that updateListPostReplace later
        // walks.
        List<FoundObject> itemsToReplace = getCheckedItems();
        // do the replace
        Map<FoundObject,String> failedReplacements = interaction.performReplace(itemsToReplace, lastSearchedForText, replaceWithText, isSearchCaseSensitive);

        // inform the User that the replace has completed
        String statusText = MessageFormat.format(applicationLanguageInfo.getText(REPLACE_COMPLETE), new String[]{lastSearchedForText, replaceWithText});
        statusLabel.setText(statusText);

        // Errors are shown before the list is updated.
        handleErrors(failedReplacements);

        // update the list to remove replaced items and uncheck failed items
        updateListPostReplace(itemsToReplace, failedReplacements);

        // enable the buttons correctly
        isCurrentlySearching = false;
        enableButtonsAppropriately();
    }

    /**
     * A null map value counts as success: the item is removed. Any non-null message leaves the
     * item in the list and unchecks it.
     */
    private void updateListPostReplace(List<FoundObject> itemsToReplace, Map<FoundObject, String> failedReplacements) {
        for (FoundObject itemToReplace : itemsToReplace) {
            if (failedReplacements.get(itemToReplace) == null)
                removeSearchResult(itemToReplace);
            else
                uncheckSearchResult(itemToReplace);
        }
    }

    private void handleErrors(Map<FoundObject, String> failedReplacements) {
        if (failedReplacements.isEmpty())
            return;

        FindReplaceErrorsDialog errorsDialog = new FindReplaceErrorsDialog(dialog, applicationLanguageInfo);
        errorsDialog.show(failedReplacements);
    }

    /**
     * Matches by identity (==), not equals, so the client must pass back the same instances it
     * gave to foundAMatch.
     */
    private MyFoundItem getFoundItem(FoundObject foundObject) {
        for (int index = 0; index < checkBoxList.getModel().getSize(); index ++) {
            MyFoundItem matchingItem = checkBoxList.getElementAt(index);
            if (matchingItem.foundObject == foundObject) {
                return matchingItem;
            }
        }

        return null;
    }

    private void uncheckSearchResult(FoundObject foundObject) {
        MyFoundItem foundItem = getFoundItem(foundObject);
        if (foundItem != null) {
            checkBoxList.checkElements(Collections.singletonList(foundItem), false);
        }
    }

    /**
     * Removes only the first element whose object is identical; the loop stops once matchingItem
     * stays non-null.
     */
    private void removeSearchResult(FoundObject foundObject) {
        MyFoundItem matchingItem = null;

        for (int index = 0; index < checkBoxList.getModel().getSize() && matchingItem == null; index ++) {
            matchingItem = checkBoxList.getElementAt(index);
            if (matchingItem.foundObject == foundObject) {
                checkBoxList.removeElement(index);
            } else {
                matchingItem = null;
            }
        }
    }

    private List<FoundObject> getCheckedItems() {
        List<FoundObject> list = new ArrayList<FoundObject>();
        for (MyFoundItem myFoundItem : checkBoxList.getCheckedItems(true)) {
            list.add(myFoundItem.foundObject);
        }

        return list;
    }

    /**
     * If the search is currently going on, this signals that a search should be canceled.
     * If it is not in progress, the dialog is closed.
     */
    public void closeOrCancel() {
        if (isCurrentlySearching) {
            hasCanceled = true;
            closeButton.setEnabled(false);
        } else {
            dialog.setVisible(false);
            interaction.closed();
        }
    }

    /**
     * A mechanism for adding results as one is found
     *
     * @param foundObject the object that was found by the client
     * @param text the text to be presented to the client, may be null and presentation is up to the implementing class
     * @param selectAfterAdding selects the item after adding it to the list
     */
    public void foundAMatch(FoundObject foundObject, String text, boolean selectAfterAdding) {
        // The new item is added and then enabled; its index is the last position, size - 1.
        checkBoxList.addElement(new MyFoundItem(foundObject, text), true);
        checkBoxList.enableElement(checkBoxList.getModel().getSize() - 1, true);
        // Selecting it fires the selection listener, so the client also receives resultsSelected.
        if (selectAfterAdding) {
            int lastIndex = checkBoxList.getModel().getSize() - 1;
            checkBoxList.setSelectedIndex(lastIndex);
        }
    }

    private void checkAll() {
        checkBoxList.checkAllItems(true);
    }

    private void uncheckAll() {
        checkBoxList.checkAllItems(false);
    }

    /**
     * An editable combo box that forwards key listeners to its editor component.
     */
    public class EditableComboBox extends JComboBox {

        /**
         * JComboBox's constructor can call addKeyListener before this field is assigned, which is
         * why both overrides check for null.
         */
        private EditableComboBoxEditor m_Editor = new EditableComboBoxEditor();
        public EditableComboBox() {
            super();
            setEditable(true);
            setEditor(m_Editor);
        }

        @Override
        public void addKeyListener(KeyListener keyListener) {
            // Listeners go to the editor's text field, not to the combo box.
            if (m_Editor != null)
                m_Editor.addKeyListener(keyListener);
        }

        @Override
        public void removeKeyListener(KeyListener keyListener) {
            if (m_Editor != null)
                m_Editor.removeKeyListener(keyListener);
        }

        private class EditableComboBoxEditor extends BasicComboBoxEditor {

            public void addKeyListener(KeyListener keyListener) {
                // BasicComboBoxEditor's editor field is its text field.
                editor.addKeyListener(keyListener);
            }

            public void removeKeyListener(KeyListener keyListener) {
                editor.removeKeyListener(keyListener);
            }
        }
    }

    /**
     * Restores user options via the users preferences
     */
    private void restoreUserOptions() {
        // Keys are prefixed with the class's simple name, so two clients in the same package keep
        // separate settings.
        Preferences prefs = Preferences.userNodeForPackage(preferencesClass);
        String prefix = preferencesClass.getSimpleName() + "-";

        restoreComboBoxOption(prefs, findWhat, prefix + "find-what");
        if (allowReplace) {
            restoreComboBoxOption(prefs, replaceWith, prefix + "replace-with");
        }
        caseSensitiveCheckBox.setSelected(prefs.getBoolean(prefix + "case-sensitive", false));
        matchEntireTextCheckBox.setSelected(prefs.getBoolean(prefix + "match-entirely", false));

        int x = prefs.getInt(prefix + "find-replace window x", -1);
        int y = prefs.getInt(prefix + "find-replace window y", -1);
        int width = prefs.getInt(prefix + "find-replace window width", -1);
        int height = prefs.getInt(prefix + "find-replace window height", -1);

        // one of the window values were bad
        if (x == -1 || y == -1 || width == -1 || height == -1) {
            return;
        }

        dialog.setLocation(x, y);
        dialog.setSize(width, height);
    }

    /**
     * Restores a combo box option from the users preferences
     *
     * @param prefs the preferences to be used
     * @param comboBox the combo used to restore the options
     * @param preferencesName the preference name
     */
    private void restoreComboBoxOption(Preferences prefs, JComboBox comboBox, String preferencesName) {
        // Size 0 when nothing is saved. Missing entries inside the range are skipped, so the box
        // can end up with fewer items than saved.
        int size = prefs.getInt(preferencesName + "-size", 0);
        for (int index = 0; index < size; index++) {
            String value = prefs.get(preferencesName + "-" + index, null);
            if (value != null) {
                comboBox.addItem(value);
            }
        }

        String currentChoice = prefs.get(preferencesName + "-current-choice", null);
        // set the current choice
        if (currentChoice != null && !currentChoice.trim().equals("")) {
            comboBox.setSelectedItem(currentChoice);
        }
    }

    /**
     * Saves user options to the users preferences
     */
    private void saveUserOptions() {
        Preferences prefs = Preferences.userNodeForPackage(preferencesClass);
        String prefix = preferencesClass.getSimpleName() + "-";

        saveComboBoxOption(prefs, findWhat, prefix + "find-what");
        if (allowReplace) {
            saveComboBoxOption(prefs, replaceWith, prefix + "replace-with");
        }
        prefs.putBoolean(prefix + "case-sensitive", caseSensitiveCheckBox.isSelected());
        prefs.putBoolean(prefix + "match-entirely", matchEntireTextCheckBox.isSelected());

        Point p = dialog.getLocation();
        Dimension size = dialog.getSize();
        prefs.putInt(prefix + "find-replace window x", p.x);
        prefs.putInt(prefix + "find-replace window y", p.y);
        prefs.putInt(prefix + "find-replace window width", size.width);
        prefs.putInt(prefix + "find-replace window height", size.height);
    }

    /**
     * Saves a combo box option to the users preferences
     *
     * @param prefs the preferences to be used
     * @param comboBox the combo used to save the options
     * @param preferencesName the preference name
     */
    private void saveComboBoxOption(Preferences prefs, JComboBox comboBox, String preferencesName) {
        int size = comboBox.getItemCount();
        // Saved entries beyond the new size stay in the preferences, but restore reads only as
        // many as the stored size.
        prefs.putInt(preferencesName + "-size", size);
        for (int index = 0; index < size; index++) {
            Object value = comboBox.getItemAt(index);
            if (value != null) {
                prefs.put(preferencesName + "-" + index, value.toString());
            }
        }
        // keep track of the current choice
        Object currentChoice = comboBox.getSelectedItem();
        if (currentChoice != null) {
            prefs.put(preferencesName + "-current-choice", currentChoice.toString());
        }
    }

    private JPanel getComponentWithHeaderPanel(JComponent component, JLabel header) {
        JPanel mainPanel = new JPanel();
        JPanel leftAlignmentPanel = new JPanel();

        leftAlignmentPanel.setLayout(new BoxLayout(leftAlignmentPanel, BoxLayout.X_AXIS));
        leftAlignmentPanel.add(header);
        leftAlignmentPanel.add(Box.createHorizontalGlue());

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(leftAlignmentPanel);
        mainPanel.add(component);
        // Caps the height so BoxLayout stretches the component horizontally only.
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));

        return mainPanel;
    }

    /**
     * Displays help for this UI.
     */
    private void displayHelp() {
        interaction.displayHelp(dialog);
    }

    /**
     * Returns how many items were presented to the user via the dialog interface
     *
     * @return the number of items that were found as a result of the search
     */
    public int getFoundItemCount() {
        // Counts every listed result, including ones added after searchComplete.
        return checkBoxList.getModel().getSize();
    }

    public Rectangle getScreenBounds() {
        return dialog.getBounds();
    }

    public void setStatusText(String status) {
        statusLabel.setText(status);
    }


    /**
     * Returns a value that indicates whether the user has canceled or not
     * @return true if the user canceled, false otherwise
     */
    public boolean hasCanceled() {
        return hasCanceled;
    }


    /**
     * Allows the client to disable the replace button
     * @param disableReplace true disables the replace button, false enables it
     */
    public void disableReplace(boolean disableReplace) {
        // Not applied until the next enableButtonsAppropriately call, for example after a check
        // change, search completion or replace.
        this.disableReplace = disableReplace;
    }
}
