/*
 * Stands in for one of several concrete tool boxes, picked by the view class given to the
 * constructor, and can delay building it. Until loading completes it shows one placeholder
 * DynamicTool and keeps any tool-change observers and changed view it is handed. A caller first
 * runs the preLoad method that matches the view class, so load has the collaborators it needs. On
 * a lazy instance, the first call to getToolsCollection or getToolBoxTabbedPane starts a
 * SwingWorker that builds the real tool box, registers it with the Foundation and replays what was
 * kept. From COMPLETE on, most calls go to that tool box; before then they fall back to
 * ToolAbstract behaviour through the superclass.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.statusbar.StatusBar;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.Bacview1ToolBox;
import com.callazo.green.builder.userinterface.graphical.tools.epxress.ExpressAreaToolBox;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.userinterface.TouchViewMenuFacility;
import com.callazo.viewbuilder.touchview.userinterface.tool.EquipmentTouchViewToolBox;
import com.callazo.viewbuilder.touchview.userinterface.tool.SystemTouchViewToolBox;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Wrapper whose behaviour switches on loadingState. Every delegating method reads that field,
 * which the worker thread writes, so a call made during loading still gets the placeholder
 * behaviour.
 */
public class DynamicToolBox extends ToolBoxAbstract {

    /**
     * When false, isLazyLoaded is always false, so the tab-pane and tools getters never start a
     * worker. Loading then happens only through an explicit loadNow.
     */
    private boolean shouldLazyLoad;
    private Foundation foundation;
    /**
     * Null until load builds it. repopulate guards on null for this reason.
     */
    private ToolBoxAbstract toolBoxImplementation;
    /**
     * Matched by identity against view classes in load, so a subclass of a listed view class
     * selects no branch. Also returned as the view class key.
     */
    private Class toolBoxClass;
    /**
     * Placeholder that is the only tool, and the active one, before loading completes.
     */
    private DynamicTool dynamicTool;

    // fields to hold references for use in the lazy-loading.
    private ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;
    private Artist artist;
    private ActionsDirector actionsDirector;
    private ControlFactory controlLibrarian;
    /**
     * Declared as the base factory type so that either the equipment or the system touch preLoad
     * method can fill it.
     */
    private TouchViewControlFactory touchViewControlFactory;
    private LanguageInfo languageInfo;
    private CustomControlEditorDirector customControlEditorDirector;
    private StatusBar status;
    private MenuFacility menuFacility;
    private TouchViewMenuFacility touchViewMenuFacility;
    private PreferencesContainer preferences;
    private CreationEditorDirector creationEditorDirector;
    private ModificationObservable modificationObservable;
    private BuilderUI builderUI;
    /**
     * Only one pending observer is held, so a second add before completion replaces the first. It
     * is handed to the implementation during load.
     */
    private ToolChangeObserver toolChangeObserver;
    /**
     * Latest view reported before completion. replayChangedView replays it once.
     */
    private View changedView;
    /**
     * Applied after the pending add and the replay. If the same observer was both added and
     * removed before loading, it ends up removed.
     */
    private ToolChangeObserver removeToolChangeObserver;
    /**
     * Used after a background load to read and switch the active tool box.
     */
    private DynamicToolBoxChangeObserver dynamicToolBoxChangeObserver;
    /**
     * Placeholder pane handed out before loading. The worker from getToolsCollection copies its
     * change listeners onto the real pane.
     */
    private JTabbedPane toolBoxTabbedPane;

    /**
     * Registers the placeholder as both the tool list and the active tool, so the superclass
     * getters have something to show before any load. foundation must not be null because its view
     * director is read here.
     */
    public DynamicToolBox(
            Class toolBoxClass,
            Foundation foundation,
            boolean shouldLazyLoad) {
        this.toolBoxClass = toolBoxClass;
        this.foundation = foundation;
        this.shouldLazyLoad = shouldLazyLoad;
        dynamicTool = new DynamicTool(foundation.getViewDirector(), this);
        tools.add(dynamicTool);
        activeTool = dynamicTool;

       }

    /**
     * Stores the collaborators that load passes to GraphicToolBox. It must run before loading
     * starts, because load reads only these fields.
     */
    public void preLoadGraphicToolBox(
           ActuatorsDirector actuatorsDirector,
           ViewDirector viewDirector,
           Artist artist,
           ActionsDirector actionsDirector,
           ControlFactory controlLibrarian,
           LanguageInfo languageInfo,
           CustomControlEditorDirector customControlEditorDirector,
           StatusBar status,
           MenuFacility menuFacility,
           PreferencesContainer preferences,
           CreationEditorDirector creationEditorDirector,
           ModificationObservable modificationObservable,
           BuilderUI builderUI) {

        // hold references to ready for when we lazy load.
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.artist = artist;
        this.actionsDirector = actionsDirector;
        this.controlLibrarian = controlLibrarian;
        this.languageInfo = languageInfo;
        this.customControlEditorDirector = customControlEditorDirector;
        this.status = status;
        this.menuFacility = menuFacility;
        this.preferences = preferences;
        this.creationEditorDirector = creationEditorDirector;
        this.modificationObservable = modificationObservable;
        this.builderUI = builderUI;
    }

    /**
     * Supplies the smaller set of fields read by both the BacviewView1 and the BacviewView2
     * branches of load.
     */
    public void preLoadBacviewToolBox(
            ActuatorsDirector actuatorsDirector,
            ViewDirector viewDirector,
            Artist artist,
            ControlFactory controlLibrarian,
            LanguageInfo languageInfo,
            CustomControlEditorDirector customControlEditorDirector,
            StatusBar status,
            MenuFacility menuFacility,
            CreationEditorDirector creationEditorDirector) {

        // hold references to ready for when we lazy load.
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.artist = artist;
        this.controlLibrarian = controlLibrarian;
        this.languageInfo = languageInfo;
        this.customControlEditorDirector = customControlEditorDirector;
        this.status = status;
        this.menuFacility = menuFacility;
        this.creationEditorDirector = creationEditorDirector;
    }

    /**
     * Supplies the fields load passes to ExpressAreaToolBox, which takes the same set as the
     * graphic tool box.
     */
    public void preLoadExpressArea(
           ActuatorsDirector actuatorsDirector,
           ViewDirector viewDirector,
           Artist artist,
           ActionsDirector actionsDirector,
           ControlFactory controlLibrarian,
           LanguageInfo languageInfo,
           CustomControlEditorDirector customControlEditorDirector,
           StatusBar status,
           MenuFacility menuFacility,
           PreferencesContainer preferences,
           CreationEditorDirector creationEditorDirector,
           ModificationObservable modificationObservable,
           BuilderUI builderUI) {

        // hold references to ready for when we lazy load.
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.artist = artist;
        this.actionsDirector = actionsDirector;
        this.controlLibrarian = controlLibrarian;
        this.languageInfo = languageInfo;
        this.customControlEditorDirector = customControlEditorDirector;
        this.status = status;
        this.menuFacility = menuFacility;
        this.preferences = preferences;
        this.creationEditorDirector = creationEditorDirector;
        this.modificationObservable = modificationObservable;
        this.builderUI = builderUI;
    }

    /**
     * Supplies the fields for the equipment touch-view branch. The factory and menu facility go
     * into the touch-specific fields, not controlLibrarian or menuFacility.
     */
    public void preLoadTouchViewToolBox(
            ActuatorsDirector actuatorsDirector,
            ViewDirector viewDirector,
            Artist artist,
            ActionsDirector actionsDirector,
            EquipmentTouchViewControlFactory touchViewControlFactory,
            LanguageInfo languageInfo,
            CustomControlEditorDirector customControlEditorDirector,
            StatusBar status,
            TouchViewMenuFacility touchViewMenuFacility,
            PreferencesContainer preferences,
            CreationEditorDirector creationEditorDirector,
            ModificationObservable modificationObservable) {

        // hold references to ready for when we lazy load.
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.artist = artist;
        this.actionsDirector = actionsDirector;
        this.touchViewControlFactory = touchViewControlFactory;
        this.languageInfo = languageInfo;
        this.customControlEditorDirector = customControlEditorDirector;
        this.status = status;
        this.touchViewMenuFacility = touchViewMenuFacility;
        this.preferences = preferences;
        this.creationEditorDirector = creationEditorDirector;
        this.modificationObservable = modificationObservable;

     }

    /**
     * Same as the equipment variant, but stores a system touch-view control factory for the
     * SystemTouchViewAdapter branch.
     */
    public void preLoadSystemTouchViewToolBox(
            ActuatorsDirector actuatorsDirector,
            ViewDirector viewDirector,
            Artist artist,
            ActionsDirector actionsDirector,
            SystemTouchViewControlFactory touchViewControlFactory,
            LanguageInfo languageInfo,
            CustomControlEditorDirector customControlEditorDirector,
            StatusBar status,
            TouchViewMenuFacility touchViewMenuFacility,
            PreferencesContainer preferences,
            CreationEditorDirector creationEditorDirector,
            ModificationObservable modificationObservable) {

        // hold references to ready for when we lazy load.
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.artist = artist;
        this.actionsDirector = actionsDirector;
        this.touchViewControlFactory = touchViewControlFactory;
        this.languageInfo = languageInfo;
        this.customControlEditorDirector = customControlEditorDirector;
        this.status = status;
        this.touchViewMenuFacility = touchViewMenuFacility;
        this.preferences = preferences;
        this.creationEditorDirector = creationEditorDirector;
        this.modificationObservable = modificationObservable;

     }

    private enum LoadingState { NOT_LOADED, LOADING, UNLOADING, COMPLETE}
    /**
     * Shared between the event thread and the loading worker. It moves from NOT_LOADED to LOADING
     * to COMPLETE.
     */
    private LoadingState loadingState = LoadingState.NOT_LOADED;

    /**
     * True only while lazy loading is on and no load has begun. Both lazy getters set LOADING
     * before starting a worker, so later calls see false and at most one worker is started.
     */
    public boolean isLazyLoaded() {
        return shouldLazyLoad && loadingState == LoadingState.NOT_LOADED;
    }

    /**
     * Setting LOADING first makes isLazyLoaded false, so load does not return early. It runs on
     * the calling thread and must not be called on the event thread, because load uses
     * SwingUtilities.invokeAndWait, which throws an Error there.
     */
    public void loadNow() {
        loadingState = LoadingState.LOADING;
        load();
    }

    private void load() {
        // if lazyLoaded then return and don't load because we will just use
        // the dynamicTool instead.
        if(isLazyLoaded()) {
            return;
        }
        // Also set here so that a non-lazy box reaching load directly is marked LOADING while it
        // builds.
        loadingState = LoadingState.LOADING;
        // Each branch passes its own subset of the stored collaborators, so the matching preLoad
        // method must have filled them. For example, BacviewView2 uses nine fields and no
        // actionsDirector.
        if(toolBoxClass == GraphicView.class) {
            toolBoxImplementation = new GraphicToolBox(
                    actuatorsDirector,
                    viewDirector,
                    artist,
                    actionsDirector,
                    controlLibrarian,
                    languageInfo,
                    customControlEditorDirector,
                    status,
                    menuFacility,
                    preferences,
                    creationEditorDirector,
                    modificationObservable,
                    builderUI);
        } else if(toolBoxClass == BacviewView2.class) {
            toolBoxImplementation = new Bacview2ToolBox(
                    actuatorsDirector,
                    viewDirector,
                    artist,
                    controlLibrarian,
                    languageInfo,
                    customControlEditorDirector,
                    status,
                    menuFacility,
                    creationEditorDirector);
        } else if(toolBoxClass == BacviewView1.class) {
            toolBoxImplementation = new Bacview1ToolBox(
                    actuatorsDirector,
                    viewDirector,
                    artist,
                    controlLibrarian,
                    languageInfo,
                    customControlEditorDirector,
                    status,
                    menuFacility,
                    creationEditorDirector);
        } else if(toolBoxClass == ExpressAreaView.class) {
            toolBoxImplementation =  new ExpressAreaToolBox(
                    actuatorsDirector,
                    viewDirector,
                    artist,
                    actionsDirector,
                    controlLibrarian,
                    languageInfo,
                    customControlEditorDirector,
                    status,
                    menuFacility,
                    preferences,
                    creationEditorDirector,
                    modificationObservable,
                    builderUI);
        } else if(toolBoxClass == EquipmentTouchViewAdapter.class) {
            toolBoxImplementation = new EquipmentTouchViewToolBox(
                    actuatorsDirector,
                    viewDirector,
                    artist,
                    actionsDirector,
                    touchViewControlFactory,
                    languageInfo,
                    customControlEditorDirector,
                    status,
                    touchViewMenuFacility,
                    preferences,
                    creationEditorDirector,
                    modificationObservable);
        } else if(toolBoxClass == SystemTouchViewAdapter.class) {
            toolBoxImplementation = new SystemTouchViewToolBox(
                    actuatorsDirector,
                    viewDirector,
                    artist,
                    actionsDirector,
                    touchViewControlFactory,
                    languageInfo,
                    customControlEditorDirector,
                    status,
                    touchViewMenuFacility,
                    preferences,
                    creationEditorDirector,
                    modificationObservable);
        }
        // Registers the real tool box for foundation events. This wrapper's own startup and
        // shutdown methods forward only once loading is COMPLETE.
        foundation.addFoundationObserver(toolBoxImplementation);
        // Hands over the observer that was kept while the implementation did not exist.
        if(toolChangeObserver != null) {
            toolBoxImplementation.addToolChangeObserver(toolChangeObserver);
        }
        // The replay reaches the windows on show, so it runs on the event thread while this
        // worker waits for it.
        try {
            SwingUtilities.invokeAndWait(this::replayChangedView);
        } catch (InterruptedException | InvocationTargetException e) {
            // Wraps either failure as an unchecked exception so it leaves construct.
            throw new IllegalStateException(e);
        }
        if(removeToolChangeObserver != null) {
            toolBoxImplementation.removeToolChangeObserver(removeToolChangeObserver);
        }
        // Set last, so the delegating methods switch over only after the implementation is built,
        // registered and has received the replayed view.
        loadingState = LoadingState.COMPLETE;
    }

    /**
     * Replays the kept view only if it is still the active view. For example, if view A was
     * reported but the user moved to view B before loading ended, active is B, the check fails and
     * nothing is sent.
     */
    private void replayChangedView() {
        if(changedView != null) {
            View activeView = foundation.getViewDirector().getActiveView();
            if(activeView == changedView) {
                // Order matters: first the tool box, then each of its tools, then the view
                // director is asked to make the same view active again. Each tool is cast to
                // ToolAbstract, so a tool of any other type throws ClassCastException here.
                toolBoxImplementation.changedView(changedView);
                Tool[] tools = toolBoxImplementation.getTools();
                for (int i = 0, toolsLength = tools.length; i < toolsLength; i++) {
                    Tool tool = tools[i];
                    ToolAbstract toolAbstract = (ToolAbstract) tool;
                    toolAbstract.activeViewChanged(changedView);
                }
                foundation.getViewDirector().changeActiveView(changedView);
            }
        }
    }

    @Override
    public Class getViewClassKey() {
        return toolBoxClass;
    }

    @Override
    public Tool getDefaultTool() {
        // Before completion the placeholder is the default tool, so callers always get a non-null
        // tool.
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.getDefaultTool();
        }
        return dynamicTool;
    }

    @Override
    public Collection getToolsCollection() {
        // The first call on a lazy box starts the background load and marks LOADING. It then falls
        // through to the superclass list, which holds only the placeholder, because COMPLETE is
        // not yet set.
        if(isLazyLoaded()) {
            loadingState = LoadingState.LOADING;
            getToolsCollectionLater();
        }
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.getToolsCollection();
        }
        return super.getToolsCollection();
    }

    /**
     * Loads in the background through loadNow, then moves listeners and the active selection over
     * to the real tool box once construct returns.
     */
    private void getToolsCollectionLater() {
        SwingWorker worker = new SwingWorker() {

            public Object construct() {
                loadNow();
                return Boolean.FALSE;
            }

            public void finished() {
                // toolBoxTabbedPane is set only if getToolBoxTabbedPane was called earlier. In
                // that case, listeners attached to the placeholder pane are copied so they also
                // hear the real pane.
                if(toolBoxTabbedPane != null) {
                    JTabbedPane myTabPane = toolBoxImplementation.getToolBoxTabbedPane();
                    ChangeListener[] changeListeners = toolBoxTabbedPane.getChangeListeners();
                    for (int i = 0; i < changeListeners.length; i++) {
                        myTabPane.addChangeListener(changeListeners[i]);
                    }
                }
                if(dynamicToolBoxChangeObserver != null) {
                    // we need to see if user had clicked on this tab and as our toolbox
                    // has started loading the next toolbox may have kicked in
                    ToolBox activeToolBox = dynamicToolBoxChangeObserver.getActiveToolBox();
                    if(activeToolBox != null) {
                        Class activeToolBoxClass = activeToolBox.getViewClassKey();
                        // Both checks are needed: the active box must still be a dynamic one, and
                        // it must carry this view class key. Otherwise another tab's selection
                        // would be overwritten.
                        if(activeToolBox.isDynamicToolBox() && activeToolBoxClass == getViewClassKey()) {
                        dynamicToolBoxChangeObserver.setActiveToolBox(toolBoxImplementation);
                        }
                    }
                }
            }
        };
        worker.start();
    }

    @Override
    public Tool getActiveTool() {
        // Before completion the superclass active tool is the placeholder set in the constructor.
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.getActiveTool();
        }
        return super.getActiveTool();
    }

    @Override
    public JTabbedPane getToolBoxTabbedPane() {
        // Starts the same one-time background load as getToolsCollection. Whichever of the two
        // getters runs first wins, because the state is already LOADING for the other.
        if(isLazyLoaded()) {
            loadingState = LoadingState.LOADING;
            getToolBoxTabbedPaneLater();
        }
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.getToolBoxTabbedPane();
        }
        // Remembers the placeholder pane so that a later worker can copy its listeners onto the
        // real pane.
        toolBoxTabbedPane = super.getToolBoxTabbedPane();
        return toolBoxTabbedPane;
    }

    /**
     * Same flow as getToolsCollectionLater. The difference is that listeners are read from the
     * inherited tabPane field, with no null check on the remembered placeholder.
     */
    private void getToolBoxTabbedPaneLater() {
        SwingWorker worker = new SwingWorker() {

            public Object construct() {
                loadNow();
                return Boolean.FALSE;
            }

            public void finished() {
                JTabbedPane myTabPane = toolBoxImplementation.getToolBoxTabbedPane();
                // Every change listener found is added to the loaded pane, and the pane's own
                // listeners are kept.
                ChangeListener[] changeListeners = tabPane.getChangeListeners();
                if(changeListeners.length > 0) {
                    for (int i = 0; i < changeListeners.length; i++) {
                        ChangeListener changeListener = changeListeners[i];
                        myTabPane.addChangeListener(changeListener);
                    }
                }
                if(dynamicToolBoxChangeObserver != null) {
                    // we need to see if user had clicked on this tab and as our toolbox
                    // has started loading the next toolbox may have kicked in
                    ToolBox activeToolBox = dynamicToolBoxChangeObserver.getActiveToolBox();
                    if(activeToolBox != null) {
                        Class activeToolBoxClass = activeToolBox.getViewClassKey();
                        if(activeToolBox.isDynamicToolBox() && activeToolBoxClass == getViewClassKey()) {
                            dynamicToolBoxChangeObserver.setActiveToolBox(toolBoxImplementation);
                        }
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Holds a single observer. A later call replaces the earlier one.
     */
    public void addDynamicToolBoxChangeObserver(DynamicToolBoxChangeObserver observer) {
        this.dynamicToolBoxChangeObserver = observer;
    }

    /**
     * Before completion the observer is only kept, and load hands it over.
     */
    public void addToolChangeObserver(ToolChangeObserver observer) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.addToolChangeObserver(observer);
        } else {
            this.toolChangeObserver = observer;
        }
    }

    /**
     * Before completion the observer is only kept. load removes it after the pending add and the
     * replay.
     */
    public void removeToolChangeObserver(ToolChangeObserver observer) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.removeToolChangeObserver(observer);
        } else {
            this.removeToolChangeObserver = observer;
        }
    }

    /**
     * Before completion only the most recent view is kept. Earlier ones are overwritten and never
     * replayed.
     */
    public void changedView(View view) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.changedView(view);
        } else {
            this.changedView = view;
        }
    }

    /**
     * When complete, the real tool box and the superclass state are both updated. Before that,
     * only the superclass is.
     */
    public void turnOffTools(Tool[] tools) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.turnOffTools(tools);
        }
        super.turnOffTools(tools);
    }

    /**
     * Like turnOffTools, this always updates the superclass state and also forwards to the
     * implementation once loading is complete.
     */
    public void toolChanged(Tool tool) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.toolChanged(tool);
        }
        super.toolChanged(tool);
    }

    /**
     * When complete, the tool is added to both the implementation and this wrapper's own list. The
     * returned tool comes from the superclass call.
     */
    protected Tool addTool(Tool tool, ToolPropertiesPanel propertiesPanel, ToolAssistant toolAssistant) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.addTool(tool, propertiesPanel, toolAssistant);
        }
        return super.addTool(tool, propertiesPanel, toolAssistant);
    }

    /**
     * Unlike addTool, this goes to exactly one of the two lists, chosen by the loading state.
     */
    protected Tool removeTool(Tool tool) {
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.removeTool(tool);
        }
        return super.removeTool(tool);
    }

    /**
     * Before completion this returns the placeholder list built in the constructor.
     */
    public Tool[] getTools() {
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.getTools();
        }
        return super.getTools();
    }

    public Tool getTool(Class toolClass) {
        if(loadingState == LoadingState.COMPLETE) {
            return toolBoxImplementation.getTool(toolClass);
        }
        return super.getTool(toolClass);
    }

    /**
     * This and the following lifecycle callbacks go to exactly one target: the implementation once
     * complete, otherwise the superclass.
     */
    public void reportStartupError(
            String errorMessage, FoundationObserver.ErrorType type) {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.reportStartupError(errorMessage, type);
        } else {
            super.reportStartupError(errorMessage, type);
        }
    }

    public void startUpComplete() {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.startUpComplete();
        } else {
           super.startUpComplete();
        }
    }

    public void aboutToShutDown() {
         if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.aboutToShutDown();
        } else {
            super.aboutToShutDown();
        }
    }

    public void shutdownComplete() {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.shutdownComplete();
        } else {
            super.shutdownComplete();
        }
    }

    /**
     * Forwards to the real tool box once loaded, otherwise builds the superclass pane.
     */
    protected void initToolBoxTabbedPane() {
        if(loadingState == LoadingState.COMPLETE) {
            toolBoxImplementation.initToolBoxTabbedPane();
        } else {
            super.initToolBoxTabbedPane();
        }
    }

    /**
     * Read by the worker's finished step to decide whether the active tool box is still a
     * placeholder.
     */
    public boolean isDynamicToolBox() {
        return true;
    }

    /**
     * Does nothing until load has assigned the implementation. The check is on null, not on
     * loadingState.
     */
    public void repopulate() {
        if(toolBoxImplementation != null) {
            toolBoxImplementation.repopulate();
        }
    }
}
