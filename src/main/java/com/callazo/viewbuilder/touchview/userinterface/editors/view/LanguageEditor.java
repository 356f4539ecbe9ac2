/*
 * Builds a Swing editor panel for a touch view adapter's language settings. It has a checkbox list
 * of supported languages with import and export buttons, and a translation file list with add and
 * remove buttons, shown only for the PIC6 custom view type. load fills these controls from the
 * edited view and resets the session state. The button and checkbox listeners then change three
 * pieces of local state: the imported value maps keyed by language, the checked languages, and the
 * translation list model. saveWithNoUndoRedoToken writes all three to the properties actuator
 * inside one change set. load must run before any button is used, because the listeners and the
 * file filter read editedView.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.view;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList;
import com.callazo.green.common.ui.SpringLayoutUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TranslationFile;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageImportResponse;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueMap;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.userinterface.action.ExportActiveLanguageResourceAction;
import com.callazo.viewbuilder.touchview.userinterface.action.ImportLanguageResourcesAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

/**
 * save simply delegates to the no-token save, so both paths write the same three kinds of change.
 */
public class LanguageEditor extends BasicEditorAbstract implements NoTokenSaveEditor {
    /**
     * The touch view adapter being edited.
     */
    private TouchViewAdapter editedView;

    /**
     * The list of translations
     */
    private JList translationsList;
    /**
     * The scroll pane for the translations list
     */
    private JScrollPane translationsScrollPane;

    /**
     * The add translations button.
     */
    private JButton addTranslationsButton;

    /**
     * The remove translation button.
     */
    private JButton removeTranslationButton;

    /**
     * Used to get localized text.
     */
    private LanguageInfo languageInfo;

    /**
     * The file chooser
     */
    private JFileChooser fileChooser;

    /**
     * The builder UI
     */
    private BuilderUI builderUI;

    /**
     * The supported language list box
     */
    private JCheckBoxList languageListBox;

    /**
     * The scroll pane for the language list box
     */
    private JScrollPane languagesScrollPane;

    /**
     * The import button to import the language value maps
     */
    private JButton importButton;

    /**
     * The export button to export the active language resources
     */
    private JButton exportButton;

    /**
     * The translations panel, so we can change its visibility based on the view type.
     */
    private JComponent translationsPanel;

    /**
     * The import language resources action to use when choosing language maps to import
     */
    private ImportLanguageResourcesAction importLanguageResourcesAction;

    /**
     * The export active touch view resources action to use when choosing where to export to
     */
    private ExportActiveLanguageResourceAction exportActiveLanguageResourceAction;


    /**
     * Holds value maps imported during this editing session, one per language, so a second import
     * for the same language replaces the first. It is cleared on every load, pruned when a
     * language is unchecked, and written to the view on save in the map's key order.
     */
    private TreeMap<SupportedLanguage, LanguageValueMap> importedLanguageValueMaps = new TreeMap<SupportedLanguage, LanguageValueMap>();

    /**
     * Every change to the view goes through this actuator, and it also builds translation
     * resources from chosen files.
     */
    private TouchViewPropertiesActuator touchViewPropertiesActuator;


    public LanguageEditor(TouchViewPropertiesActuator touchViewPropertiesActuator,
                          BuilderUI builderUI,
                          LanguageInfo languageInfo) {
        // languageInfo must be assigned before createUI runs, because every panel builder reads
        // localized titles from it.
        this.touchViewPropertiesActuator = touchViewPropertiesActuator;
        this.builderUI = builderUI;
        this.languageInfo = languageInfo;
        // One chooser is shared by the import action, the export action and the add-translations
        // listener, so each user resets the filters it needs before showing it.
        fileChooser = new JFileChooser();
        // Hides the accept-all filter so the chooser lists only files that pass the filter set by
        // its current user.
        fileChooser.setAcceptAllFileFilterUsed(false);
        this.importLanguageResourcesAction = new ImportLanguageResourcesAction(touchViewPropertiesActuator, languageInfo, builderUI, fileChooser);
        this.exportActiveLanguageResourceAction = new ExportActiveLanguageResourceAction(languageInfo, builderUI, fileChooser);
        createUI();
    }

    private void createUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(createSupportedLanguagesPanel());
        add(Box.createRigidArea(new Dimension(0, 5)));
        // A reference is kept so load can show or hide the whole translations section depending on
        // the view type.
        translationsPanel = createTranslationsPanel();
        add(translationsPanel);
    }

    private JComponent createSupportedLanguagesPanel() {
        JPanel supportedLanguagesPanel = new JPanel();

        supportedLanguagesPanel.setLayout(new BoxLayout(supportedLanguagesPanel, BoxLayout.X_AXIS));
        Border titledBorder = BorderFactory.createTitledBorder(languageInfo.getText("configure.view-properties.supported-language-list-title"));
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);

        supportedLanguagesPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));
        supportedLanguagesPanel.add(createSupportedLanguagesListPanel());
        supportedLanguagesPanel.add(Box.createRigidArea(new Dimension(3, 0)));
        supportedLanguagesPanel.add(createSupportedLanguagesButtonPanel());

        return supportedLanguagesPanel;
    }

    private JComponent createSupportedLanguagesListPanel() {
        JPanel languagesPanel = new JPanel();

        languagesPanel.setLayout(new BoxLayout(languagesPanel, BoxLayout.X_AXIS));
        languagesPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        // The checkbox listener is attached here so unchecking a language can prune its imported
        // map right away.
        languageListBox = new JCheckBoxList(true);
        languageListBox.addCheckBoxListListener(new SupportedLanguagesListSelectionListener());
        // Starts with every language, sorted by display name; load replaces this with the
        // languages allowed for the edited touch view.
        languageListBox.setListData(sortSupportedLanguages(SupportedLanguage.values()));
        languagesScrollPane = new JScrollPane(languageListBox);
        languagesPanel.add(languagesScrollPane);

        return languagesPanel;
    }

    private JComponent createSupportedLanguagesButtonPanel() {
        JPanel buttonPanel = new JPanel();
        SpringLayout springLayout = new SpringLayout();
        buttonPanel.setLayout(springLayout);

        buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        importButton = BasicEditor.createIconButton(VbImage.IMPORT_LANGUAGE_MAP.getIcon(),
                VbImage.IMPORT_LANGUAGE_MAP_PRESSED.getIcon(),
                VbImage.IMPORT_LANGUAGE_MAP_DISABLED.getIcon(),
                languageInfo.getText("touchview.import-language-resources.title"),
                new ImportMapsActionListener());
        buttonPanel.add(importButton);

        exportButton = BasicEditor.createIconButton(VbImage.EXPORT_LANGUAGE_MAP.getIcon(),
                VbImage.EXPORT_LANGUAGE_MAP_PRESSED.getIcon(),
                VbImage.EXPORT_LANGUAGE_MAP_DISABLED.getIcon(),
                languageInfo.getText("touchview.export-active-language.title"),
                new ExportActiveLanguageActionListener());
        buttonPanel.add(exportButton);

        // Stacks the import and export buttons in a single column with a small vertical gap
        // between them.
        SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeVertically, buttonPanel, 2, 1, 0, 0, 0, 3);

        return buttonPanel;
    }

    /**
     * Copies the array into a new ArrayList so sorting neither reorders the caller's array nor
     * hits the fixed size of Arrays.asList. Sorting is by display name using case-sensitive
     * String.compareTo, so languages shown as "German" and "English" end up as English, German.
     */
    private List<SupportedLanguage> sortSupportedLanguages(SupportedLanguage[] languages) {
        List<SupportedLanguage> languageValues = new ArrayList<SupportedLanguage>(Arrays.asList(languages));

        Collections.sort(languageValues, new Comparator<SupportedLanguage>() {
            @Override
            public int compare(SupportedLanguage o1, SupportedLanguage o2) {
                return o1.displayLanguage().compareTo(o2.displayLanguage());
            }
        });

        return languageValues;
    }

    private JComponent createTranslationsPanel() {
        JPanel translationsPanel = new JPanel();
        translationsPanel.setLayout(new BoxLayout(translationsPanel, BoxLayout.X_AXIS));
        Border titledBorder = BorderFactory.createTitledBorder(languageInfo.getText("touchview.translations.title"));
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 5, 5);
        translationsPanel.setBorder(BorderFactory.createCompoundBorder(titledBorder, emptyBorder));

        translationsPanel.add(createTranslationsListPanel());
        translationsPanel.add(Box.createRigidArea(new Dimension(3, 0)));
        translationsPanel.add(createTranslationsButtonPanel());

        return translationsPanel;
    }

    private JComponent createTranslationsListPanel() {
        JPanel translationsListPanel = new JPanel();

        translationsListPanel.setLayout(new BoxLayout(translationsListPanel, BoxLayout.X_AXIS));
        translationsListPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        // The list must keep a TranslationsListModel, because getTranslationListModelFromList
        // casts the model to that type.
        translationsList = new JList<TranslationFile>(new TranslationsListModel());
        translationsScrollPane = new JScrollPane(translationsList);
        translationsListPanel.add(translationsScrollPane);

        return translationsListPanel;
    }

    private JComponent createTranslationsButtonPanel() {
        JPanel buttonPanel = new JPanel();
        SpringLayout springLayout = new SpringLayout();
        buttonPanel.setLayout(springLayout);

        buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        addTranslationsButton = BasicEditor.createIconButton(VbImage.IMAGE_ADD.getIcon(),
                VbImage.IMAGE_ADD_PRESSED.getIcon(),
                null,
                languageInfo.getText("editor.add"),
                new AddTranslationsActionListener());
        buttonPanel.add(addTranslationsButton);

        removeTranslationButton = BasicEditor.createIconButton(VbImage.IMAGE_REMOVE.getIcon(),
                VbImage.IMAGE_REMOVE_PRESSED.getIcon(),
                null,
                languageInfo.getText("editor.delete"),
                new RemoveTranslationActionListener());
        buttonPanel.add(removeTranslationButton);

        SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeVertically, buttonPanel, 2, 1, 0, 0, 0, 3);

        return buttonPanel;
    }

    /**
     * Checks the union of the languages already checked and the languages of imported maps, so
     * importing a map for an unchecked language also checks it. For example, checked {English}
     * plus imported {French, English} gives {English, French}; the TreeSet drops the duplicate.
     */
    private void selectAllCurrentlySupportedLanguages() {
        List<SupportedLanguage> currentlySelectedLanguages = getSupportedLanguages();
        Set<SupportedLanguage> languageValueMapLanguages = importedLanguageValueMaps.keySet();
        TreeSet<SupportedLanguage> allCurrentlySelectedLanguages = new TreeSet<SupportedLanguage>();

        allCurrentlySelectedLanguages.addAll(currentlySelectedLanguages);
        allCurrentlySelectedLanguages.addAll(languageValueMapLanguages);
        selectSupportedLanguages(allCurrentlySelectedLanguages);
    }

    /**
     * Sets every row's check state from membership in the collection. Rows not in the collection
     * are unchecked, and languages in the collection that have no row are ignored.
     */
    private void selectSupportedLanguages(Collection<SupportedLanguage> supportedLanguages) {
        for (int index = 0; index < languageListBox.getModel().getSize(); index++) {
            SupportedLanguage language = (SupportedLanguage)languageListBox.getElementAt(index);

            languageListBox.checkElement(index, supportedLanguages.contains(language));
        }
    }

    /**
     * Action to execute when the import button is clicked.
     */
    private class ImportMapsActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The import action runs its own chooser dialog against the edited view and returns
            // the maps it read.
            LanguageImportResponse languageImportResponse = importLanguageResourcesAction.actionPerformed(editedView);
            List<LanguageValueMap> languageValueMaps = languageImportResponse.getLanguageValueMaps();

            // An empty result, for example from a cancelled dialog, leaves the maps, the checks
            // and the display untouched.
            if (!languageValueMaps.isEmpty()) {
                for (LanguageValueMap languageValueMap : languageValueMaps) {
                    // Keys by the map's own language, so an existing map for that language is
                    // replaced rather than duplicated.
                    importedLanguageValueMaps.put(languageValueMap.getLanguage(), languageValueMap);
                }
                selectAllCurrentlySupportedLanguages();
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Action to execute when the export button is clicked.
     */
    private class ExportActiveLanguageActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Exports the edited view's active language; load puts that language's name in this
            // button's tooltip.
            exportActiveLanguageResourceAction.actionPerformed(editedView);
        }
    }

    private List<SupportedLanguage> getSupportedLanguages() {
        // Only items checked with Boolean.TRUE are read; the cast is unchecked because the
        // checkbox list returns a raw list.
        @SuppressWarnings("unchecked") List<SupportedLanguage> checkedItems = languageListBox.getCheckedItems(Boolean.TRUE);
        // Returns a fresh list, so callers may change it without affecting the checkbox list.
        List<SupportedLanguage> supportedLanguages = new ArrayList<SupportedLanguage>();

        for (SupportedLanguage checkedItem : checkedItems) {
            supportedLanguages.add(checkedItem);
        }

        return supportedLanguages;
    }

    /**
     * Action to execute when the add translation button is clicked.
     */
    private class AddTranslationsActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The shared chooser may still hold the filter, selection or mode left by the import
            // or export action, so each one is reset before showing the dialog.
            fileChooser.resetChoosableFileFilters();
            fileChooser.setSelectedFiles(null);
            fileChooser.setFileFilter(translationsFileFilter);
            // Multi-selection lets several translation files be added in one dialog, which is why
            // getSelectedFiles is read below.
            fileChooser.setMultiSelectionEnabled(true);
            fileChooser.setSelectedFile(new File(""));
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // Only the approve button continues; cancelling or closing the dialog leaves the
            // translation list unchanged.
            int buttonClicked = fileChooser.showDialog(builderUI.getParent(), languageInfo.getText("touchview.select.title"));
            if (buttonClicked == JFileChooser.APPROVE_OPTION) {
                File[] files = fileChooser.getSelectedFiles();
                // The actuator turns the chosen files into translation resources for the view's
                // touch view; these are then merged into the current list, and the merged list
                // replaces the model's data.
                Collection<TranslationFile> translationFiles = touchViewPropertiesActuator.createTranslationResources(files, editedView.getTouchView());
                List<TranslationFile> mergedTranslationFiles = mergeTranslationFiles(translationFiles);
                getTranslationListModelFromList().setListData(mergedTranslationFiles);
            }
        }
    }

    /**
     * Action to execute when the remove translation button is clicked.
     */
    private class RemoveTranslationActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int selectedIndex = translationsList.getSelectedIndex();
            // -1 means nothing is selected, so the click does nothing.
            if (selectedIndex > -1) {
                getTranslationListModelFromList().removeListData(selectedIndex);
                // After removal the same index points at the next item, so the selection moves
                // forward. If the last row was removed, the new last row is selected instead. For
                // example, with three rows, removing index 2 leaves size 2, so index 1 is
                // selected. Removing the only row leaves nothing selected, since 0 is neither
                // below size 0 nor above 0.
                if (selectedIndex < translationsList.getModel().getSize()) {
                    translationsList.setSelectedIndex(selectedIndex);
                } else if (selectedIndex > 0) {
                    translationsList.setSelectedIndex(--selectedIndex);
                }
            }
        }
    }

    /**
     * Listener for the supported languages list box to prune any unneeded value maps after a supported language
     * has changed.
     */
    private class SupportedLanguagesListSelectionListener implements JCheckBoxList.Listener {
        /**
         * Checking a language needs no change, because imported maps are only ever removed, never
         * created, by the checkbox list.
         */
        @Override
        public void itemChecked(Object data) {
        }

        @Override
        public void itemUnchecked(Object data) {
            List<SupportedLanguage> currentlySupportedLanguages = getSupportedLanguages();
            // The keys are copied first because removing entries while iterating the map's own key
            // set would fail.
            List<SupportedLanguage> mappedLanguages = new ArrayList<SupportedLanguage>(importedLanguageValueMaps.keySet());

            for (SupportedLanguage mappedLanguage : mappedLanguages) {
                // Drops any imported map whose language is no longer checked, so save never writes
                // maps for languages the view will not support.
                if (!currentlySupportedLanguages.contains(mappedLanguage)) {
                    importedLanguageValueMaps.remove(mappedLanguage);
                }
            }
        }
    }

    /**
     * Filter for .translation files
     */
    private class TranslationsFileFilter extends FileFilter {
        @Override
        public boolean accept(File file) {
            // Directories are accepted so the user can navigate into them.
            if (file.isDirectory()) {
                return true;
            }
            // Whether a file qualifies is decided by the actuator from its extension and the
            // edited touch view, so this filter relies on load having set editedView.
            if (TouchViewPropertiesActuator.isSupportedLanguageResourceFile(file, ".translation", editedView.getTouchView())) {
                return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            // This text is the filter's label in the chooser.
            return ".translation";
        }
    }

    /**
     * Field initializers run before the constructor body, so this filter exists before any
     * listener can use it.
     */
    private TranslationsFileFilter translationsFileFilter = new TranslationsFileFilter();

    /**
     * Merges a list of translation files with the translation files currently in the list. An equal existing
     * translation file is replaced, others are added.
     *
     * @param mergeTranslationFiles - the translation files to merge in
     * @return the merged translation files list
     */
    private List<TranslationFile> mergeTranslationFiles(Collection<TranslationFile> mergeTranslationFiles) {
        // getListData returns a copy, so the edits below do not reach the model until the caller
        // passes the result to setListData.
        List<TranslationFile> currentTranslationFiles = getTranslationListModelFromList().getListData();

        for (TranslationFile mergeTranslationFile : mergeTranslationFiles) {
            // Matching uses TranslationFile.equals. For example, merging b2, which equals b, and c
            // into [a, b] gives [a, b2, c] before sorting.
            int indexOf = currentTranslationFiles.indexOf(mergeTranslationFile);
            if (indexOf < 0) {
                currentTranslationFiles.add(mergeTranslationFile);
            } else {
                currentTranslationFiles.set(indexOf, mergeTranslationFile);
            }
        }

        return sortTranslationFiles(currentTranslationFiles);
    }

    /**
     * Sort the translation files by name.
     *
     * @param translationFiles the translation files we are sorting
     * @return the sorted translation files
     */
    private List<TranslationFile> sortTranslationFiles(List<TranslationFile> translationFiles) {
        // Sorts in place by name with case-sensitive String.compareTo and returns the same list
        // instance.
        Collections.sort(translationFiles, new Comparator<TranslationFile>() {
            @Override
            public int compare(TranslationFile o1, TranslationFile o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return translationFiles;
    }

    private TranslationsListModel getTranslationListModelFromList() {
        // Relies on the list having been built with a TranslationsListModel in
        // createTranslationsListPanel.
        return (TranslationsListModel)translationsList.getModel();
    }

    @Override
    public void initialize() {
    }

    @Override
    public Class getEditClass() {
        // load accepts any TouchViewAdapter, but this editor reports CustomTouchViewAdapter as its
        // edit class.
        return CustomTouchViewAdapter.class;
    }

    @Override
    public Object getEditedObject() {
        // This is null until load has received a TouchViewAdapter.
        return this.editedView;
    }

    @Override
    public void valuesChanged(Object source) {
    }

    @Override
    public boolean saveWithNoUndoRedoToken() {
        // Grouping the three updates in one change set applies them together; the result of
        // endChangeSet is the save result.
        touchViewPropertiesActuator.startChangeSet();
        // Writes imported maps before the supported languages; both are taken from this editor's
        // state at save time.
        touchViewPropertiesActuator.updateLanguageValueMaps(new ArrayList<LanguageValueMap>(importedLanguageValueMaps.values()), this.editedView);
        touchViewPropertiesActuator.updateSupportedLanguages(getSupportedLanguages(), this.editedView);
        // Translation resources exist only on custom adapters, so other adapters skip this step.
        if (this.editedView instanceof CustomTouchViewAdapter) {
            touchViewPropertiesActuator.setTranslationResources(getTranslationListModelFromList().getListData(), (CustomTouchViewAdapter)this.editedView);
        }
        return touchViewPropertiesActuator.endChangeSet();
    }

    @Override
    public void save() {
        // The success flag from the no-token save is discarded here.
        saveWithNoUndoRedoToken();
    }

    @Override
    public boolean load(Object editObject, View view, BasicEditor rootEditor) {
        // Any other object leaves the editor as it was; false is returned in both cases.
        if (editObject instanceof TouchViewAdapter) {
            // The translations section is hidden while the controls are refilled, then shown again
            // only if the view is of the PIC6 type.
            translationsPanel.setVisible(false);
            this.view = view;
            this.editedView = (TouchViewAdapter)editObject;
            // Clears maps imported for a previously loaded view, so they cannot be saved onto this
            // one.
            importedLanguageValueMaps.clear();
            // Limits the rows to the languages allowed for this touch view, sorted by name, then
            // checks the ones it already supports.
            languageListBox.setListData(sortSupportedLanguages(SupportedLanguage.filteredValues(editedView.getTouchView())));
            selectSupportedLanguages(this.editedView.getTouchView().getSupportedLanguages());
            translationsPanel.setVisible(CustomViewType.PIC6.isMyType(this.editedView));

            SupportedLanguage activeLanguage = this.editedView.getActiveLanguage();
            // The tooltip is the localized export title followed by the active language's display
            // name in parentheses, for example the title then " (German)".
            String toolTipText = languageInfo.getText("touchview.export-active-language.title") + " (" + activeLanguage.displayLanguage() + ")";
            exportButton.setToolTipText(toolTipText);

            if (this.editedView instanceof CustomTouchViewAdapter) {
                CustomTouchView customTouchView = (CustomTouchView) editedView.getTouchView();
                // The resources are copied so add and remove edits do not touch the view's own
                // collection until save.
                List<TranslationFile> translationFiles = new ArrayList<TranslationFile>(customTouchView.getTranslationResources());
                ((TranslationsListModel)translationsList.getModel()).setListData(translationFiles);
            }
        }

        return false;
    }

    @Override
    public String getTitleResourceKey() {
        // This key resolves to the editor's localized title.
        return "touchview.languages.title";
    }

    /**
     * Backs the translations JList with a plain list.
     */
    private class TranslationsListModel extends AbstractListModel {
        private List<TranslationFile> translationFiles = new ArrayList<TranslationFile>();

        @Override
        public int getSize() {
            return translationFiles.size();
        }

        @Override
        public Object getElementAt(int index) {
            return translationFiles.get(index);
        }

        public void setListData(List<TranslationFile> translationFiles) {
            // The passed list is stored without copying; the callers in this editor pass lists
            // they do not use afterwards.
            this.translationFiles = translationFiles;
            // Notifies the JList that its contents changed so it redraws its rows.
            fireContentsChanged(this, 0, this.translationFiles.size());
        }

        public List<TranslationFile> getListData() {
            // Returns a copy, so callers can sort or edit it freely.
            return new ArrayList<TranslationFile>(translationFiles);
        }

        public void removeListData(int index) {
            // Out-of-range indexes, including -1, are ignored with no change and no event.
            boolean isValidIndex = index > -1 && index < translationFiles.size();
            if (isValidIndex) {
                translationFiles.remove(index);
                // Fires a one-row removal so the JList updates its rows and selection before the
                // listener reselects.
                fireIntervalRemoved(this, index, index);
            }
        }
    }
}
