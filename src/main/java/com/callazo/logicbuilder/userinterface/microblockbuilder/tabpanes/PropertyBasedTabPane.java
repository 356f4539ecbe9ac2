/*
 * Shows a shared properties pane on the left of a split pane and a tabbed set of property-related
 * sub-tabs on the right, and acts as the error reporter for them. The constructor builds one
 * properties pane, hands it to each sub-tab, keeps only the sub-tabs allowed in the current mode,
 * then builds the UI and fills the tabbed pane in list order. Editor changes, visibility and
 * cleanup are forwarded to every kept sub-tab. A sub-tab reporting an error gets an icon on its
 * tab, and the parent reporter is told whenever the worst level across all sub-tabs changes.
 * Changing the selected tab hides the previously selected sub-tab and shows the new one.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.CurrentMicroblockDefinitionEditorObserverable;
import com.callazo.logicbuilder.userinterface.microblockbuilder.DefinitionActionLord;
import com.callazo.logicbuilder.userinterface.microblockbuilder.ErrorReporter;
import com.callazo.logicbuilder.userinterface.microblockbuilder.TabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PropertyBasedTabPane implements TabPane, ErrorReporter
{
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JTabbedPane propertiesTabbedPane;
    private PropertiesPane propertiesPane;

    /**
     * Kept sub-tabs in the same order as their tabs, so a tab index from propertiesTabbedPane can
     * be used directly as an index into this list.
     */
    private List<TabPane> propertyTabbedPanes = new ArrayList<TabPane>();

    /**
     * Sub-tab last shown by the selection listener; null until the first selection, so there is
     * nothing to hide the first time.
     */
    private TabPane lastSelectedTabPane;

    /**
     * Key under which the split pane settings are saved in performCleanup and restored in setupUI.
     */
    private static final String SPLITTER_PREF_ID = "microblockbuilder-splitPane";
    private JSplitPane splitPane;
    private boolean isAdvancedMode;
    private ErrorReporter parentErrorReporter;
    private LanguageInfo languageInfo;
    /**
     * Cached worst level across the sub-tabs, kept so setErrorLevel can tell whether the overall
     * level actually changed.
     */
    private ErrorLevel currentErrorLevelOfSubTabs = ErrorLevel.NONE;

    public PropertyBasedTabPane(JFrame frame, Foundation foundation,
                                CurrentMicroblockDefinitionEditorObserverable currentMicroblockDefinitionEditorObserverable,
                                LanguageInfo languageInfo, boolean isReadOnly, boolean isAdvancedMode,
                                FrameParentHTMLViewer frameParentHTMLViewer, DefinitionActionLord definitionActionLord,
                                ErrorReporter parentErrorReporter)
    {
        this.languageInfo = languageInfo;
        this.isAdvancedMode = isAdvancedMode;
        this.parentErrorReporter = parentErrorReporter;

        // Passing this pane as the reporter routes every sub-tab's and the properties pane's
        // errors through setErrorLevel below.
        ErrorReporter errorReporter = this;

        ChoicesFilterLord choicesFilterLord = foundation.getChoicesFilterLord();

        // One properties pane is shared by the left side of the split pane and by every sub-tab
        // built below.
        propertiesPane = new PropertiesPane(frame, currentMicroblockDefinitionEditorObserverable, languageInfo,
                                            definitionActionLord, errorReporter, isReadOnly);

        addTabbedPane(propertyTabbedPanes, new PropertyEditorTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                     isAdvancedMode, errorReporter, languageInfo,
                                                                     isReadOnly, choicesFilterLord,
                                                                     frameParentHTMLViewer, propertiesPane));

        addTabbedPane(propertyTabbedPanes, new VisiblePropertyTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                      languageInfo, errorReporter, isReadOnly,
                                                                      isAdvancedMode, propertiesPane));

        addTabbedPane(propertyTabbedPanes, new WellKnownPropertiesTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                          languageInfo, errorReporter, isReadOnly,
                                                                          isAdvancedMode, propertiesPane));

        addTabbedPane(propertyTabbedPanes, new PathTranslationPropertyTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                              languageInfo, errorReporter, isReadOnly,
                                                                              isAdvancedMode, propertiesPane));

        addTabbedPane(propertyTabbedPanes, new PropertyAssociationsTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                           languageInfo, errorReporter, isReadOnly,
                                                                           isAdvancedMode, propertiesPane));

        addTabbedPane(propertyTabbedPanes, new CompiledPropertiesTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                         languageInfo, errorReporter, isReadOnly,
                                                                         isAdvancedMode, propertiesPane));
        
        addTabbedPane(propertyTabbedPanes, new EditOrderTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                languageInfo, errorReporter, isReadOnly,
                                                                isAdvancedMode, propertiesPane));

        addTabbedPane(propertyTabbedPanes, new MetricPropertiesTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                         languageInfo, errorReporter, isReadOnly,
                                                                         isAdvancedMode, propertiesPane));
        
        // Comparable Properties tab
        //
        addTabbedPane(propertyTabbedPanes, new ComparablePropertiesTabPane(frame, currentMicroblockDefinitionEditorObserverable,
                                                                           languageInfo, errorReporter, isReadOnly,
                                                                           isAdvancedMode, propertiesPane));

        // Protocol property mapping tab
        //
        addTabbedPane(propertyTabbedPanes, new ProtocolMappablePropertiesTabPane(frame, 
        																		 currentMicroblockDefinitionEditorObserverable,
                                                                                 languageInfo, 
                                                                                 errorReporter, 
                                                                                 isReadOnly,
                                                                                 isAdvancedMode, 
                                                                                 propertiesPane));
        
        // Takes the starting levels of the sub-tabs; the parent is not notified here.
        currentErrorLevelOfSubTabs = determineMostSeverErrorLevel();

        // setupUI must run first because it creates propertiesTabbedPane, which populateTabbedPane
        // fills.
        setupUI();
        populateTabbedPane(propertiesTabbedPane, propertyTabbedPanes);
    }

    /**
     * A pane is kept when advanced mode is on or the pane is not advanced-only, so in normal mode
     * an advanced-only pane is dropped and never gets editor changes, visibility calls, cleanup or
     * an error check.
     */
    private void addTabbedPane(List<TabPane> destinationList, TabPane tabPane)
    {
        if(isAdvancedMode || ! tabPane.isOnlyForAdvancedUsers())
        {
            destinationList.add(tabPane);
        }
    }

    public String getName()
    {
        return "Property-Based";
    }

    public Component getComponent()
    {
        return mainPanel;
    }

    public boolean isOnlyForAdvancedUsers()
    {
        return false;  // This is the default NORMAL
    }

    /**
     * Saves the divider position before cleaning up each sub-tab and then the properties pane.
     */
    public void performCleanup()
    {
        PreferencesAssistant.saveSettings(splitPane, SPLITTER_PREF_ID, getClass());

        for (TabPane tabPane : propertyTabbedPanes)
        {
            tabPane.performCleanup();
        }

        propertiesPane.performCleanup();
    }

    /**
     * Forwards to every kept sub-tab, not only the selected one; the properties pane is not
     * touched.
     */
    public void setVisible(boolean isVisible)
    {
        for (TabPane tabPane : propertyTabbedPanes)
        {
            tabPane.setVisible(isVisible);
        }
    }

    /**
     * Sub-tabs are updated before the properties pane, then the worst level is recomputed.
     */
    public void editorChanged(MicroblockDefinitionEditor microblockDefinitionEditor)
    {
        for (TabPane tabPane : propertyTabbedPanes)
        {
            tabPane.editorChanged(microblockDefinitionEditor);
        }

        propertiesPane.editorChanged(microblockDefinitionEditor);
        // Recomputed without notifying the parent, so the parent only hears of level changes
        // through setErrorLevel.
        currentErrorLevelOfSubTabs = determineMostSeverErrorLevel();
    }

    private void setupUI()
    {
        splitPane = new JSplitPane();

        propertiesTabbedPane = new JTabbedPane();

        mainPanel.add(splitPane, BorderLayout.CENTER);


        splitPane.setLeftComponent(propertiesPane.getComponent());
        splitPane.setRightComponent(propertiesTabbedPane);
        // Default divider position and size; restoreSettings later in this method may replace them
        // with saved values.
        splitPane.setDividerLocation(400);
        splitPane.setDividerSize(10);
        splitPane.setContinuousLayout(true);


        propertiesTabbedPane.getModel().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The selected index maps straight into propertyTabbedPanes because
                // populateTabbedPane adds tabs in list order.
                int newIndex = propertiesTabbedPane.getSelectedIndex();

                TabPane newlySelectedPane = null;
                // getSelectedIndex returns -1 when no tab is selected, in which case no pane is
                // shown.
                if (newIndex >= 0)
                {
                    newlySelectedPane = propertyTabbedPanes.get(newIndex);
                }

                // Only hide a previous pane if one was shown; on the first selection
                // lastSelectedTabPane is still null.
                boolean isTabChanging = (lastSelectedTabPane != null);
                if (isTabChanging)
                {
                    lastSelectedTabPane.setVisible(false);
                }

                if (newlySelectedPane != null)
                {
                    newlySelectedPane.setVisible(true);
                }
                lastSelectedTabPane = newlySelectedPane;
            }
        });

        Dimension minimumSize = new Dimension(100, 50);
        propertiesTabbedPane.setMinimumSize(minimumSize);

        // Restored after the defaults above, so a saved divider position takes precedence.
        PreferencesAssistant.restoreSettings(splitPane, SPLITTER_PREF_ID, getClass());

    }

    /**
     * Marks the reporting tab, then passes the change up only if the worst level across sub-tabs
     * moved. Example: sub-tabs at NONE and WARNING, one reports FATAL, the worst goes from WARNING
     * to FATAL and the parent is told; a further WARNING while FATAL still stands leaves the worst
     * at FATAL and the parent is not called.
     */
    public void setErrorLevel(TabPane tabPane, ErrorLevel errorLevel)
    {
        highlightError(propertiesTabbedPane, errorLevel, tabPane, languageInfo);

        ErrorLevel lastErrorLevelOfSubTabs = currentErrorLevelOfSubTabs;
        currentErrorLevelOfSubTabs = determineMostSeverErrorLevel();

        if (lastErrorLevelOfSubTabs != currentErrorLevelOfSubTabs)
        {
            parentErrorReporter.setErrorLevel(this, currentErrorLevelOfSubTabs);
        }
    }

    /**
     * Folds all kept sub-tabs through getMostSevereErrorLevel starting from NONE, so an empty list
     * gives NONE.
     */
    private ErrorLevel determineMostSeverErrorLevel()
    {
        ErrorLevel errorLevel = ErrorLevel.NONE;


        for (TabPane tabPane : propertyTabbedPanes)
        {
            errorLevel = ErrorLevel.getMostSevereErrorLevel(errorLevel, tabPane.getErrorLevel());
        }

        return errorLevel;
    }

    public ErrorLevel getErrorLevel()
    {
        return currentErrorLevelOfSubTabs;
    }

    /**
     * Returns false and sets no icon when the pane's component is not a tab of tabbedPane;
     * otherwise sets the icon and returns true.
     */
    static boolean highlightError(JTabbedPane tabbedPane, ErrorLevel errorLevel, TabPane tabPane, LanguageInfo languageInfo)
    {
        int tabPaneIndex = getTabPaneIndex(tabbedPane, tabPane);
        if (tabPaneIndex == -1)
        {
            return false;
        }

        setErrorOnTab(tabbedPane, errorLevel, tabPaneIndex, languageInfo);
        return true;
    }

    /**
     * FATAL gets the error icon and WARNING the warning icon; any other level sets a null icon,
     * clearing an earlier one.
     */
    public static void setErrorOnTab(JTabbedPane tabbedPane, ErrorLevel errorLevel, int tabPaneIndex, LanguageInfo languageInfo)
    {
        ImageIcon icon = null;
        if(errorLevel == ErrorLevel.FATAL)
        {
            icon = languageInfo.getImageIcon("resources/general/error.png");
        }
        else if(errorLevel == ErrorLevel.WARNING)
        {
            icon = languageInfo.getImageIcon("resources/general/warning.gif");
        }

        tabbedPane.setIconAt(tabPaneIndex, icon);
    }

    /**
     * Matches by identity of the pane's component, not by equals or title, and returns -1 when no
     * tab holds it.
     */
    public static int getTabPaneIndex(JTabbedPane tabbedPane, TabPane soughtPane)
    {


        int matchingIndex = -1;

        // The matchingIndex check stops the loop at the first match.
        for (int currentIndex=0; currentIndex < tabbedPane.getComponentCount() && matchingIndex == -1;currentIndex++)
        {
            Component currentJComponent = tabbedPane.getComponentAt(currentIndex);
            if (currentJComponent == soughtPane.getComponent())
            {
                matchingIndex = currentIndex;
            }
        }


        return matchingIndex;
    }


    /**
     * Rebuilds the tabs from scratch in list order, titled with each pane's name.
     */
    private static void populateTabbedPane(JTabbedPane tabbedPane, List<TabPane> tabbedPanes)
    {
        // In the constructor the tabbed pane is still empty, so this is null and no selection is
        // restored.
        Component selectedComponent = tabbedPane.getSelectedComponent();

        tabbedPane.removeAll();

        for (TabPane tabPane : tabbedPanes)
        {
            tabbedPane.add(tabPane.getName(), tabPane.getComponent());
        }

        // Restore to old selection.
        if(selectedComponent != null)
        {
            tabbedPane.setSelectedComponent(selectedComponent);
        }
    }


}
