/*
 * Runs a modal dialog in which the user picks a microblock definition, either from a sortable list
 * with a type-ahead name field or from a palette view, and returns the pick from show. The first
 * show builds the components; every show then restores the saved tab and sort choice, refills the
 * list, applies any preselection and blocks in setVisible until close hides the dialog. The
 * chosenDefinition field is shared state: the list selection listener and the palette callback
 * write it, cancelling clears it, and show returns it. Each close writes the tab and sort choice
 * back to the package preference node.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionInstance;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.SpacerPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MicroblockDefinitionSelectionDialog
{
    /**
     * Key under which PreferencesAssistant saves and restores the dialog's own settings.
     */
    private static final String PREF_ID = "microblock-definition-selection-dialog";
    /**
     * Key in the package preference node for the last selected tab index.
     */
    private static final String LAST_TAB_PREF_ID = "last-tab";
    private static final String WAS_SORTED_BY_DEFINITION_NAME_LAST_PREF_ID = "was-sorted-by-definition-name";

    /**
     * Created modal, so setVisible(true) in show does not return until close hides the dialog.
     */
    private JDialog dialog;
    private DefaultListModel model;
    private JList list;
    /**
     * Result of show: set by list selection and by palette picks, reset to null at the start of
     * each show and on cancel.
     */
    private MicroblockDefinition chosenDefinition = null;
    private Librarian librarian;
    private LanguageInfo languageInfo;
    /**
     * Passed through unchanged to the service that builds the sorted list.
     */
    private boolean isAdvancedMode;
    private JTextField nameField;
    private JRadioButton sortByDisplayNameButton;
    private JRadioButton sortByDefinitionNameButton;
    private JTabbedPane tabbedPane;

    /**
     * Modal dialog owned by a frame; no components are built until show is called.
     */
    public MicroblockDefinitionSelectionDialog(JFrame parent, Librarian librarian, LanguageInfo languageInfo, boolean isAdvancedMode)
    {
        dialog = new JDialog(parent, true);
        initialize(librarian, languageInfo, isAdvancedMode);
    }

    /**
     * Same as the frame constructor, but owned by another dialog, so it can be opened from a
     * dialog that is itself modal.
     */
    public MicroblockDefinitionSelectionDialog(JDialog parent, Librarian librarian, LanguageInfo languageInfo, boolean isAdvancedMode)
    {
        dialog = new JDialog(parent, true);
        initialize(librarian, languageInfo, isAdvancedMode);
    }

    /**
     * Only stores the collaborators; setupUI builds the components lazily on the first show.
     */
    private void initialize(Librarian librarian, LanguageInfo languageInfo, boolean isAdvancedMode)
    {
        this.librarian = librarian;
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
    }

    /**
     * Returns the selected definition after the user accepts with OK, Enter, a double-click or a
     * palette pick; returns null on cancel or if nothing is selected at close time.
     */
    public MicroblockDefinition show(MicroblockDefinition initiallySelectedDefinition)
    {
        chosenDefinition = null;
        setupUI();
        if (initiallySelectedDefinition == null)
        {
            // On a repeated show the model still holds the previous entries, so this selects the
            // first one and populateList keeps it selected after refilling.
            list.setSelectedIndex(0);
        }
        dialog.setTitle("Select Microblock");
        dialog.setSize(600, 600);
        // Centres on the owner first; restoreSettings runs afterwards, so whatever it restores is
        // applied last.
        dialog.setLocationRelativeTo(dialog.getParent());
        // Must come before populateList, which reads the restored sort radio button to pick the
        // order.
        restoreSettings();
        populateList();
        if (initiallySelectedDefinition != null)
        {
            // This selection is made after populateList, so the model is already filled and the
            // preselection can be found.
            list.setSelectedValue(initiallySelectedDefinition, true);
        }
        // Clearing the text fires the document listener, but selectClosestMatch returns early on
        // empty text, so the preselection above survives.
        nameField.setText("");
        // Deferred because setVisible blocks for a modal dialog; the queued request runs once the
        // window is up and can take focus.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                nameField.requestFocus();
            }
        });
        dialog.setVisible(true);
        return chosenDefinition;
    }

    /**
     * With no stored value the sort defaults to definition name and the tab to index 0.
     */
    private void restoreSettings()
    {
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
        // now restore the button selection
        Preferences pref = Preferences.userNodeForPackage(getClass());
        boolean wasSortedByDefinition = pref.getBoolean(WAS_SORTED_BY_DEFINITION_NAME_LAST_PREF_ID, true);
        if (wasSortedByDefinition)
        {
            sortByDefinitionNameButton.setSelected(true);
        }
        else
        {
            sortByDisplayNameButton.setSelected(true);
        }
        int selectedIndex = pref.getInt(LAST_TAB_PREF_ID, 0);
        // A stored index outside the current tabs is ignored, e.g. a stored 2 with only two tabs
        // leaves the default tab selected.
        if (selectedIndex < tabbedPane.getTabCount())
        {
            tabbedPane.setSelectedIndex(selectedIndex);
        }
    }

    /**
     * Runs on every show but builds only once; a non-null model marks the components as built, so
     * later shows reuse them.
     */
    private void setupUI()
    {
        if (model != null)
        {
            return;
        }
        JPanel mainPanel = new JPanel(new BorderLayout());
        tabbedPane = new JTabbedPane();
        tabbedPane.add("From List", getListPanel());
        tabbedPane.add("From Palette", getMenuPanel());
        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
        // Clicking the "From List" tab (index 0) puts focus back in the name field;
        // tabForCoordinate gives -1 when the click misses every tab.
        tabbedPane.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {
                int tab = tabbedPane.getUI().tabForCoordinate(tabbedPane, e.getX(), e.getY());
                if (tab == 0)
                {
                   // Deferred so the tab switch completes before focus moves.
                   SwingUtilities.invokeLater(new Runnable()
                   {
                       public void run()
                       {
                           nameField.requestFocus();
                       }
                   });
                }
            }
        });
    }

    /**
     * Creates the model and list that populateList, selectClosestMatch and the renderer all use.
     */
    private Component getListPanel()
    {
        model = new DefaultListModel();
        list = new JList(model);
        // The renderer reads colours from the list in its constructor, so the list must be
        // assigned first.
        list.setCellRenderer(new MicroblockDefinitionCellRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click accepts the current selection, which the first click has already
                // set.
                if (e.getClickCount() == 2)
                {
                    close(true);
                }
            }
        });
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Only settled selections update the result, so intermediate states during a drag
                // or an update are not recorded.
                if (!e.getValueIsAdjusting())
                {
                    chosenDefinition = (MicroblockDefinitionInstance)list.getSelectedValue();
                }
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(getListOptionsPanel(), BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    /**
     * Vertical box that currently holds only the OK/Cancel row.
     */
    private Component getBottomPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(getButtonPanel());
        return panel;
    }

    private Component getListOptionsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Both sort buttons refill the list in their order; populateList keeps the current
        // selection across the refill.
        sortByDefinitionNameButton = new JRadioButton(new AbstractAction("Sort by definition name")
        {
            public void actionPerformed(ActionEvent e)
            {
                populateList();
            }
        });
        sortByDisplayNameButton = new JRadioButton(new AbstractAction("Sort by display name")
        {
            public void actionPerformed(ActionEvent e)
            {
                populateList();
            }
        });
        nameField = new JTextField();
        // Groups the radio buttons so exactly one sort order is active once restoreSettings has
        // selected one.
        ButtonGroup group = new ButtonGroup();
        group.add(sortByDefinitionNameButton);
        group.add(sortByDisplayNameButton);
        panel.add(sortByDefinitionNameButton);
        panel.add(sortByDisplayNameButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(new JLabel("Definition:"));
        panel.add(nameField);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // Every edit to the name field, including the clear in show, re-runs the type-ahead
        // selection.
        nameField.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                update();
            }

            public void insertUpdate(DocumentEvent e)
            {
                update();
            }

            public void removeUpdate(DocumentEvent e)
            {
                update();
            }

            private void update()
            {
                selectClosestMatch();
            }
        });
        nameField.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
            }

            public void keyPressed(KeyEvent e)
            {
                // Enter in the name field accepts whatever the type-ahead has selected.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    close(true);
                }
            }

            public void keyReleased(KeyEvent e)
            {
            }
        });
        return panel;
    }


    /**
     * Type-ahead: the field turns white again on each edit and pink when no definition matches; a
     * miss leaves the previous list selection unchanged, e.g. typing "zzz" keeps the last match
     * selected.
     */
    private void selectClosestMatch()
    {
        String text = nameField.getText();
        nameField.setBackground(Color.white);
        if (text == null || text.equals(""))
        {
            return;
        }
        MicroblockDefinition definition = getClosestMatch(text);
        if (definition == null)
        {
            nameField.setBackground(Color.pink);
            return;
        }
        // Selects the match and scrolls it into view.
        list.setSelectedValue(definition, true);
    }

    /**
     * Case-insensitive prefix match in two passes over the librarian's own order, not the list's
     * sort order: definition names are tried first, then display names, so a definition-name match
     * always wins even if an earlier item's display name also matches.
     */
    private MicroblockDefinition getClosestMatch(String text)
    {
        MicroblockDefinition definition;
        text = text.toLowerCase();
        List allMicroblocks = librarian.getAllMicroblocks();
        definition = null;
        // The loop condition stops at the first hit; a miss sets definition back to null so the
        // loop continues.
        for (Iterator iterator = allMicroblocks.iterator(); iterator.hasNext() && definition == null;)
        {
            definition = (MicroblockDefinition)iterator.next();
            if (!definition.getDefinitionName().toLowerCase().startsWith(text))
            {
                definition = null;
            }
        }

        if (definition != null)
        {
            return definition;
        }
        // Reached only when no definition name matched, so definition is null and this pass starts
        // clean.
        for (Iterator iterator = allMicroblocks.iterator(); iterator.hasNext() && definition == null;)
        {
            definition = (MicroblockDefinition)iterator.next();
            String displayName = languageInfo.getText(definition.getDisplayNameResourceKey());
            // Definitions whose display-name key has no text are skipped.
            if (displayName == null || !displayName.toLowerCase().startsWith(text))
            {
                definition = null;
            }
        }

        return definition;
    }

    /**
     * Glue on both sides centres the OK/Cancel pair with a 5-pixel gap between them.
     */
    private Component getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });
        JButton cancelButton = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    /**
     * The flag is true when the user accepts and false on cancel, where the choice is dropped; the
     * tab and sort preferences are saved in both cases.
     */
    private void close(boolean saveSettings)
    {
        if (!saveSettings)
        {
            chosenDefinition = null;
        }
        saveSettings();
        dialog.setVisible(false);
    }

    /**
     * Saves what restoreSettings reads back: the dialog settings via PreferencesAssistant, the tab
     * index and whether definition-name sorting was selected.
     */
    private void saveSettings()
    {
        PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
        Preferences pref = Preferences.userNodeForPackage(getClass());
        pref.putInt(LAST_TAB_PREF_ID, tabbedPane.getSelectedIndex());
        boolean wasSortedByDefinition = sortByDefinitionNameButton.isSelected();
        pref.putBoolean(WAS_SORTED_BY_DEFINITION_NAME_LAST_PREF_ID, wasSortedByDefinition);
    }

    /**
     * Called from show and from both sort buttons; it remembers the selection, refills the model
     * in the chosen order and reselects the same object so a re-sort does not lose the user's
     * pick.
     */
    private void populateList()
    {
        Definition lastSelectedDefinition = (Definition)list.getSelectedValue();
        // Definition-name order unless the display-name button is selected.
        MicroblockDefinitionEditorService.SortOrder sortOrder = MicroblockDefinitionEditorService.SortOrder.ByDefinitionName;
        if (sortByDisplayNameButton.isSelected())
        {
            sortOrder = MicroblockDefinitionEditorService.SortOrder.ByDisplayName;
        }
        List<MicroblockDefinition> definitions = MicroblockDefinitionEditorService.getAllMicroblockDefinitionsSorted(this.librarian, this.languageInfo, isAdvancedMode, sortOrder);
        model.clear();
        for (Iterator iterator = definitions.iterator(); iterator.hasNext();)
        {
            MicroblockDefinition microblockDefinition = (MicroblockDefinition)iterator.next();
            model.addElement(microblockDefinition);
        }
        if (lastSelectedDefinition != null)
        {
            // Scrolls so the reselected item stays visible after the reorder.
            list.setSelectedValue(lastSelectedDefinition, true);
        }
    }

    /**
     * Draws each entry as a large preview image with its display name, definition name and menu
     * image stacked to its right; the same panel is reused for every cell, so each call must reset
     * every label, colour and border.
     */
    private class MicroblockDefinitionCellRenderer implements ListCellRenderer
    {
        private JPanel mainPanel = new JPanel();
        private JLabel mainPreviewLabel;
        private JLabel menuPreviewLabel;
        private JLabel definitionName;
        private JLabel definitionInternalName;
        private Border notFocusedBorder;
        private Border focusedBorder;
        /**
         * Background for odd rows that are not selected, giving alternating stripes.
         */
        private Color alternateColor = new Color(0xEEEEEE);

        public MicroblockDefinitionCellRenderer()
        {
            // Both borders are one pixel wide, so focused and unfocused cells keep the same size;
            // the unfocused one matches the list background and stays invisible.
            focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);
            setupUI();
        }

        private void setupUI()
        {
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
            JPanel downwardPanel = new JPanel();
            downwardPanel.setLayout(new BoxLayout(downwardPanel, BoxLayout.Y_AXIS));
            JPanel previewPanel = new JPanel(new BorderLayout());
            mainPreviewLabel = new JLabel();
            menuPreviewLabel = new JLabel();
            definitionName = new JLabel();
            definitionInternalName = new JLabel();
            mainPanel.add(previewPanel);
            mainPanel.add(Box.createHorizontalStrut(10));
            mainPanel.add(downwardPanel);
            mainPanel.add(Box.createHorizontalGlue());
            downwardPanel.add(definitionName);
            downwardPanel.add(Box.createVerticalStrut(10));
            downwardPanel.add(definitionInternalName);
            downwardPanel.add(Box.createVerticalStrut(10));
            downwardPanel.add(menuPreviewLabel);
            downwardPanel.add(Box.createVerticalGlue());
            previewPanel.add(mainPreviewLabel, BorderLayout.CENTER);
            // A fixed 150x150 preview area keeps the text column aligned whatever the image size.
            Dimension size = new Dimension(150, 150);
            previewPanel.setSize(size);
            previewPanel.setPreferredSize(size);
            previewPanel.setMinimumSize(size);
            previewPanel.setMaximumSize(size);
            mainPreviewLabel.setVerticalAlignment(SwingConstants.CENTER);
            mainPreviewLabel.setVerticalTextPosition(SwingConstants.CENTER);
            mainPreviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
            mainPreviewLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            // Transparent so the stripe or selection colour set on mainPanel shows through behind
            // the labels.
            downwardPanel.setOpaque(false);
            mainPreviewLabel.setOpaque(false);
            previewPanel.setOpaque(false);
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            MicroblockDefinition definition = (MicroblockDefinition)value;
            mainPreviewLabel.setIcon(languageInfo.getImageIcon(definition.getPreviewImageResourceKey()));
            menuPreviewLabel.setIcon(languageInfo.getImageIcon(definition.getMenuImageResourceKey()));
            definitionName.setText(languageInfo.getText(definition.getDisplayNameResourceKey()));
            definitionInternalName.setText(definition.getDefinitionName());
            if (isSelected)
            {
                mainPanel.setBackground(list.getSelectionBackground());
            }
            else
            {
                // Example: an unselected row at index 3 is odd and gets the light grey, while
                // index 2 gets the list background.
                if (index % 2 == 0)
                {
                    mainPanel.setBackground(list.getBackground());
                }
                else
                {
                    mainPanel.setBackground(alternateColor);
                }
            }
            if (cellHasFocus)
            {
                mainPanel.setBorder(focusedBorder);
            }
            else
            {
                mainPanel.setBorder(notFocusedBorder);
            }
            return mainPanel;
        }
    }

    /**
     * Palette tab: a FullPalettePanel restricted by MyDefinitionFilter, where picking a microblock
     * item sets the result and closes the dialog at once, bypassing the list selection.
     */
    private Component getMenuPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        FullPalettePanel fullPalettePanel = new FullPalettePanel(librarian, languageInfo, new MyDefinitionFilter(),
                                                                 new FullPalettePanel.FullPaletteInteraction()
                                                                 {
                                                                     public void definitionItemSelected(DefinitionPaletteItemDescriptor item)
                                                                     {
                                                                         Definition definition = item.getDefinition();
                                                                         // Picks of any other kind of definition are ignored
                                                                         // and leave the dialog open.
                                                                         if (definition instanceof MicroblockDefinition)
                                                                         {
                                                                             chosenDefinition = (MicroblockDefinition)definition;
                                                                             close(true);
                                                                         }
                                                                     }
                                                                 });
        panel.add(new JScrollPane(fullPalettePanel.getMainPanel()), BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    /**
     * Keeps spacers so the palette layout is preserved, keeps definition items only when their
     * definition is a microblock, and drops everything else.
     */
    private class MyDefinitionFilter implements FullPalettePanel.DefinitionFilter
    {
        public boolean accept(PaletteItemDescriptor paletteItemDescriptor)
        {
            if (paletteItemDescriptor instanceof SpacerPaletteItemDescriptor)
            {
                return true;
            }
            if (!(paletteItemDescriptor instanceof DefinitionPaletteItemDescriptor))
            {
                return false;
            }
            return ((DefinitionPaletteItemDescriptor)paletteItemDescriptor).getDefinition() instanceof MicroblockDefinition;
        }
    }
}
