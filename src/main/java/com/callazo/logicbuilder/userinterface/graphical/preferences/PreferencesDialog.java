/*
 * A modal preferences dialog whose tabs are PreferencesPanel objects. The constructor only stores
 * collaborators, creates the empty modal dialog and registers for language changes. The tabs and
 * buttons are built once, on the first show(). Each show() creates a fresh ChoiceEditor, hands it
 * to the alarm-schedule and Rnet tag panels, and calls preDisplay on every panel before the dialog
 * becomes visible. Every way of closing goes through close(save), which stores window settings,
 * calls postDisplay(save) on each panel and saves the editor only on OK. Language changes retitle
 * the dialog, and once it is built they also relabel the buttons, the tab titles and each panel.
 */
package com.callazo.logicbuilder.userinterface.graphical.preferences;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperMode;
import com.callazo.logicbuilder.userinterface.graphical.PermissionsMarkerHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class PreferencesDialog implements InternationalizationObserver {
    private JDialog dialog;
    private JTabbedPane tabbedPane;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Set on the first setupUI so the build runs only once. languageInfoChanged also reads it to
     * skip buttons and tabs that do not exist yet.
     */
    private boolean isInitialized = false;
    /**
     * Key under which PreferencesAssistant stores and restores this dialog's window settings.
     */
    private static final String PREFERENCES_ID = "preferences-dialog";

    // Values used for dialog initialization
    private LanguageInfo currentApplicationLanguageInfo;
    private JFrame parent;
    private InternationalizationLord internationalizationLord;
    /**
     * Null until setupUI runs. The list order equals the tab order, and languageInfoChanged relies
     * on this when it maps list index i to tab index i.
     */
    private List<PreferencesPanel> preferencesPanels;
    private ChoiceLord choiceLord;
    private ChoicesFilterLord choicesFilterLord;
    private Librarian librarian;
    private HTMLViewer htmlViewer;
    private ActionLord actionLord;
    private ServiceDirector serviceDirector;
    private PermissionsMarkerHolder permissionsMarkerHolder;
    private Foundation.ApplicationContext applicationContext;
    private Source source;
    private DefaultFormatVersion defaultFormatVersion;

    // To edit category choice file while editing preferences.
    private ChoiceEditor choiceEditor;

    /**
     * Used both as the starting size in setupUI and as the floor enforced by the resize listener.
     */
    private static final int MINIMUM_WIDTH = 600;
    private static final int MINIMUM_HEIGHT = 500;
    /**
     * Stays null when the alarm-schedule feature is unsupported, which is why show() checks it.
     * The Rnet panel is always created by instantiateTabs.
     */
    private AlarmScheduleChoicesPreferencesPanel alarmScheduleChoicesPreferencesPanel;
    private RnetTagPreferencesPanel rnetTagPreferencesPanel;

    /**
     * Building is deferred to show(), so none of the panels exists after the constructor returns.
     */
    public PreferencesDialog(JFrame parent, InternationalizationLord internationalizationLord, ChoiceLord choiceLord,
                             ChoicesFilterLord choicesFilterLord, Librarian librarian, HTMLViewer htmlViewer,
                             ActionLord actionLord, ServiceDirector serviceDirector, PermissionsMarkerHolder permissionsMarkerHolder,
                             Foundation.ApplicationContext applicationContext, Source source, DefaultFormatVersion defaultFormatVersion) {
        // Store values used for dialog initialization
        this.parent = parent;
        this.internationalizationLord = internationalizationLord;
        this.choiceLord = choiceLord;
        this.choicesFilterLord = choicesFilterLord;
        this.librarian = librarian;
        this.htmlViewer = htmlViewer;
        this.actionLord = actionLord;
        this.serviceDirector = serviceDirector;
        this.permissionsMarkerHolder = permissionsMarkerHolder;
        this.applicationContext = applicationContext;
        this.source = source;
        this.defaultFormatVersion = defaultFormatVersion;

        // The dialog must exist before registering as an observer, because languageInfoChanged
        // always sets the dialog title.
        instantiateBasicElements(parent);
        internationalizationLord.addInternationalizationObserver(this, true);
        currentApplicationLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    private void instantiateBasicElements(JFrame parent) {
        dialog = new JDialog(parent, true);
    }

    /**
     * Steps run in this order: build once, create a new editor, hand it to the panels that edit
     * choices, then preDisplay. The Rnet panel's preDisplay passes its editor on to its
     * sub-panels, so it must already hold the editor. Because the dialog is modal,
     * setVisible(true) blocks until close() hides it.
     */
    public void show() {
        setupUI();
        // A new choice editor is created every time the dialog is opened.
        ChoiceService choiceService = serviceDirector.getService(ChoiceService.class);
        choiceEditor = choiceService.createChoiceEditor(choiceLord);
        if (alarmScheduleChoicesPreferencesPanel != null) {
            alarmScheduleChoicesPreferencesPanel.setChoiceEditor(choiceEditor);
        }
        // No null check is needed here, because setupUI has already run instantiateTabs, which
        // always creates this panel.
        rnetTagPreferencesPanel.setChoiceEditor(choiceEditor);
        for (PreferencesPanel preferencesPanel : preferencesPanels) {
            preferencesPanel.preDisplay();
        }
        dialog.setVisible(true);
    }

    private void setupUI() {
        if (isInitialized) {
            return;
        }
        isInitialized = true;
        // Without this, the window's close box would just hide the dialog and skip postDisplay on
        // the panels. The listener routes it through close(false) instead.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
        dialog.addComponentListener(new ComponentAdapter() {
            // Disallow small size of the dialog.
            @Override
            public void componentResized(ComponentEvent e) {
                // Clamps each dimension separately. For example, a drag to 450x700 becomes
                // 600x700.
                Dimension size = dialog.getSize();
                if (size.width < MINIMUM_WIDTH)
                    size.width = MINIMUM_WIDTH;
                if (size.height < MINIMUM_HEIGHT)
                    size.height = MINIMUM_HEIGHT;
                dialog.setSize(size);
            }
        });

        dialog.getContentPane().add(setupTabs());
        // Sets the starting size and position before PreferencesAssistant applies any stored
        // settings at the end of setupUI.
        dialog.setSize(MINIMUM_WIDTH, MINIMUM_HEIGHT);
        dialog.setLocationRelativeTo(dialog.getParent());
        // Pressing Enter in the dialog triggers OK, which saves.
        dialog.getRootPane().setDefaultButton(okButton);
        // Pressing ESCAPE will close the dialog without saving
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // isInitialized is already true at this point, so this call gives the OK and Cancel
        // buttons their text, since they are created without labels. It also titles every tab.
        languageInfoChanged(currentApplicationLanguageInfo);
        PreferencesAssistant.restoreSettings(dialog, PREFERENCES_ID, getClass());
    }

    /**
     * The button panel is built before the tabs so okButton exists for setDefaultButton. Tabs are
     * added in preferencesPanels order.
     */
    private JPanel setupTabs() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tabbedPane = new JTabbedPane();
        panel.add(tabbedPane, BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);
        instantiateTabs();
        for (PreferencesPanel  preferencesPanel : preferencesPanels) {
            tabbedPane.add(preferencesPanel.getComponent());
        }
        return panel;
    }

    /**
     * OK and Cancel are plain JButtons that get their text in languageInfoChanged. Help is an
     * InternationalizedButton that takes its texts from the resource keys given here.
     */
    private JPanel getButtonPanel() {
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        okButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });
        cancelButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });
        InternationalizedButton helpButton = new InternationalizedButton(new InternationalizedAbstractAction(
                languageInfo, "help-button", null, "help-mnemonic", "logicbuilder-help-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                displayHelp();
            }
        }, languageInfo);
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Shows nothing when no tab is selected or the selected panel returns a null help ID.
     * Otherwise the help page is opened over the parent frame.
     */
    private void displayHelp() {
        PreferencesPanel preferencesPanel = getSelectedPanel();
        System.out.println("Pref panel: " + preferencesPanel);
        if (preferencesPanel == null)
            return;
        String helpID = preferencesPanel.getHelpID();
        System.out.println("Help id " + helpID);
        if (helpID == null) {
            return;
        }
        htmlViewer.displayPageUnderPrefixAddress(helpID, parent);
    }



    /**
     * Window settings are stored before hiding. Every panel sees postDisplay(save) before the
     * shared editor is saved, so Cancel still lets each panel clean up.
     */
    private void close(boolean saveSettings) {
        PreferencesAssistant.saveSettings(dialog, PREFERENCES_ID, getClass());
        for (PreferencesPanel preferencesPanel : preferencesPanels) {
            preferencesPanel.postDisplay(saveSettings);
        }
        if (saveSettings) {
            choiceEditor.save();
        }
        dialog.setVisible(false);
    }

    /**
     * Tabs in order: general, alarm schedule (only if the feature is supported), Rnet tags, choice
     * filter, permissions (only if the product supports editing them), and language font
     * (developer mode only). That gives three to six tabs.
     */
    private void instantiateTabs() {
        preferencesPanels = new ArrayList<PreferencesPanel>();
        preferencesPanels.add(new GeneralPreferencesPanel(currentApplicationLanguageInfo));
        if (Feature.EditAlarmScheduleCategoriesChoices.isSupported()) {
            alarmScheduleChoicesPreferencesPanel = new AlarmScheduleChoicesPreferencesPanel(dialog, actionLord,
                    choiceLord, serviceDirector, internationalizationLord);
            preferencesPanels.add(alarmScheduleChoicesPreferencesPanel);
        }
        rnetTagPreferencesPanel = new RnetTagPreferencesPanel(dialog, choiceLord, serviceDirector, internationalizationLord);
        preferencesPanels.add(rnetTagPreferencesPanel);
        preferencesPanels.add(new ChoiceFilterPreferencesPanel(internationalizationLord, choiceLord, choicesFilterLord,
                librarian, serviceDirector, applicationContext));
        if (CJProduct.doesSupportEditingPermissions())
            preferencesPanels.add(new PermissionsPreferencesPanel(permissionsMarkerHolder, currentApplicationLanguageInfo, defaultFormatVersion));
        if (DeveloperMode.getInstance().isDeveloperModeEnabled()) {
            preferencesPanels.add(new LogicBuilderLanguageFontPanel(internationalizationLord));
        }
    }

    /**
     * Before the first show, only the dialog title is updated. If a tab's title key has no text,
     * the raw key is printed and used as the title; for example, the Rnet tab would read
     * "edit-rnet-tags".
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        currentApplicationLanguageInfo = languageInfo;
        dialog.setTitle(languageInfo.getText("preferences-title"));
        if (!isInitialized)
            return;
        cancelButton.setText(languageInfo.getText("cancelButtonText"));
        okButton.setText(languageInfo.getText("OK"));
        cancelButton.setFont(languageInfo.getFont());
        okButton.setFont(languageInfo.getFont());
        for (int index = 0; index < preferencesPanels.size(); index++) {
            PreferencesPanel preferencesPanel = preferencesPanels.get(index);
            String text = currentApplicationLanguageInfo.getText(preferencesPanel.getTabNameResourceKey());
            if (text == null) {
                System.out.println("No resource for " + preferencesPanel.getTabNameResourceKey());
                text = preferencesPanel.getTabNameResourceKey();
            }
            tabbedPane.setTitleAt(index, text);
            preferencesPanel.languageInfoChanged(languageInfo);
        }
        tabbedPane.setFont(languageInfo.getFont());
    }

    /**
     * Matches panels by component identity against the selected tab. Returns null when no tab is
     * selected or no panel owns the component.
     */
    private PreferencesPanel getSelectedPanel() {
        Component selectedComponent = tabbedPane.getSelectedComponent();
        if (selectedComponent == null) {
            return null;
        }
        for (PreferencesPanel preferencesPanel : preferencesPanels) {
            if (selectedComponent == preferencesPanel.getComponent()) {
                return preferencesPanel;
            }
        }

        return  null;
    }

    /**
     * Contract for a tab: getComponent is added once as the tab body. preDisplay runs before each
     * showing and postDisplay(save) after each close. getTabNameResourceKey gives the title key,
     * and a null getHelpID disables help for the tab.
     */
    public interface PreferencesPanel extends InternationalizationObserver {
        public void preDisplay();
        public Component getComponent();
        public String getTabNameResourceKey();
        public void postDisplay(boolean save);
        public String getHelpID();
    }


}
