/*
 * Builds the touch view toolbox and decides which tool is active. The constructor registers a
 * default selection tool, a simulation tool, a text entry tool, a table screen tool and two drag
 * tools along with their property panels. getDefaultTool chooses among the table screen,
 * simulation and default tools based on the active view's control container. screensChanged and
 * changedView repeat that choice and enable the component panel only when a container is active.
 * The inner ComponentToolInteraction creates a preview control for the component panel, follows
 * the drag and adds the control on drop.
 */
package com.callazo.viewbuilder.touchview.userinterface.tool;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.ViewScreensChangeListener;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.DragTool;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.AddTouchViewControlActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.userinterface.TouchViewMenuFacility;
import com.callazo.viewbuilder.touchview.userinterface.tool.controlselection.ControlSelectionToolPanel;
import com.callazo.viewbuilder.touchview.userinterface.tool.support.CursorFactory;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;

public abstract class TouchViewToolBoxBase extends ToolBoxAbstract implements ViewScreensChangeListener {

    /**
     * Set in init; getDefaultTool returns it when neither the table case nor the simulation case
     * applies.
     */
    private Tool defaultTool = null;
    private TableScreenTool tableScreenTool;
    private SimulationTool simulationTool;
    private ViewDirector viewDirector;
    /**
     * The touch view whose screen changes this toolbox listens to; changedView replaces it.
     */
    private TouchViewAdapter currentTouchViewAdapter;
    private ControlsToolProperties componentProperties;

    protected TouchViewToolBoxBase(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant, ActionsDirector actions,
                                   TouchViewControlFactory touchViewControlFactory, LanguageInfo lookup,
                                   CustomControlEditorDirector customEntityEditorDirector,
                                   CursorInformationObserver cursorInformationObserver,
                                   TouchViewMenuFacility menuFacility, PreferencesContainer preferences,
                                   CreationEditorDirector creationEditorDirector,
                                   ModificationObservable modificationObservable) {

        this.viewDirector = viewDirector;

        // init tools
        init(actuatorsDirector,
             viewDirector,
             toolAssistant,
             actions,
             touchViewControlFactory,
             lookup,
             customEntityEditorDirector,
             cursorInformationObserver,
             menuFacility,
             preferences,
             creationEditorDirector,
             modificationObservable);

        // init tool box tabbed pane
        initToolBoxTabbedPane();
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant, ActionsDirector actions, TouchViewControlFactory touchViewControlFactory, LanguageInfo lookup, CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver, TouchViewMenuFacility menuFacility, PreferencesContainer preferences, CreationEditorDirector creationEditorDirector, ModificationObservable modificationObservable) {
        // Selection tool
        ToolPropertiesPanel toolPropertiesPanel =
                new TouchViewToolPanel(
                        actuatorsDirector,
                        viewDirector,
                        toolAssistant,
                        lookup
                );

        // The default tool and the table screen tool share one cursor factory.
        CursorFactory cursorFactory = new CursorFactory();

        defaultTool =
                new TouchViewTool(
                        actuatorsDirector,
                        viewDirector,
                        this,
                        cursorFactory,
                        cursorInformationObserver,
                        menuFacility.getPopupMenu()
                );

        addTool(defaultTool, toolPropertiesPanel, toolAssistant);
        // The default tool starts out active without a toolChanged call.
        activeTool = defaultTool;

        // Simulation tool
        simulationTool = new SimulationTool(viewDirector, this, lookup);
        // The simulation, text entry and table screen tools are added without a properties panel.
        addTool(simulationTool, null, toolAssistant);

        // TextEntry tool
        TextEntryTool textEntryTool = new TextEntryTool(viewDirector, actuatorsDirector, this);
        addTool(textEntryTool, null, toolAssistant);

        // TableScreen tool
        tableScreenTool = new TableScreenTool(
                actuatorsDirector,
                viewDirector,
                this,
                cursorFactory,
                cursorInformationObserver,
                menuFacility.getTablePopupMenu()
        );
        addTool(tableScreenTool, null, toolAssistant);

        // Component tool
        componentProperties =
                new ControlsToolProperties(
                        touchViewControlFactory,
                        actions,
                        lookup,
                        new ComponentToolInteraction(
                                touchViewControlFactory,
                                (AddTouchViewControlActuator) actuatorsDirector.getActuator(AddTouchViewControlActuator.class),
                                creationEditorDirector));
        // The component panel observes view changes and tool changes, and it serves as the
        // properties panel of the add-controls drag tool.
        viewDirector.addViewObserver(componentProperties);
        addToolChangeObserver(componentProperties);
        addTool(new DragTool(viewDirector, this, VbImage.ADD_CONTROLS_TOUCHVIEW.getIcon()), componentProperties, toolAssistant);

        // Control Selection tool
        ControlSelectionToolPanel controlSelectionToolPanel =
                new ControlSelectionToolPanel(actuatorsDirector, viewDirector, toolAssistant, lookup, modificationObservable);

        addToolChangeObserver(componentProperties);
        addTool(new DragTool(viewDirector, this, VbImage.CONTROL_SELECTION_TOUCHVIEW.getIcon()), controlSelectionToolPanel, toolAssistant);
    }

    @Override
    public Class getViewClassKey() {
        return TouchViewAdapter.class;
    }

    /**
     * The checks run in order. An active table container comes first, and in that case the table
     * tool is also activated on that container. Next, the simulation tool is chosen. Otherwise the
     * selection tool is returned. Beyond the table check, this method reads
     * currentTouchViewAdapter, which only changedView sets.
     */
    @Override
    public Tool getDefaultTool() {

        ControlContainer activeContainer = fetchActiveContainer();

        if (isTouchViewTableScreenActive(activeContainer)) {
            tableScreenTool.activateTool((TableScreen) activeContainer);
            return tableScreenTool;
        }

        // Because && binds tighter than ||, simulation is chosen either when the view is
        // simulating and the simulation key is down, or when no container is active and the
        // container is not a viewport. For example, a touch view with no active container gives
        // false and false, and so the simulation tool is chosen.
        if (currentTouchViewAdapter.getTouchView().inSimulation() && simulationTool.isSimulationKeyDown() ||
                !isActiveScreenEditable() && !isViewPortScreenActive()) {

            return simulationTool;
        }

        return defaultTool;
    }

    private boolean isTouchViewTableScreenActive(ControlContainer activeContainer) {
        return ControlContainerType.isTable(activeContainer);
    }

    /**
     * Returns null when the active view is not a TouchViewAdapter.
     */
    private ControlContainer fetchActiveContainer() {

        View activeView = viewDirector.getActiveView();
        if (activeView instanceof TouchViewAdapter) {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) activeView;
            ControlContainer activeContainer = touchViewAdapter.activeControlContainer();
            return activeContainer;
        }

        return null;
    }

    private boolean isViewPortScreenActive() {

        View activeView = viewDirector.getActiveView();

        if (activeView instanceof TouchViewAdapter) {

            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) activeView;
            ControlContainer activeContainer = touchViewAdapter.activeControlContainer();

            return ControlContainerType.isViewPort(activeContainer);
        }

        return false;
    }
    /**
     * A screen counts as editable whenever the active touch view has an active container; a view
     * that is not a touch view is never editable.
     */
    private boolean isActiveScreenEditable() {
        View activeView = viewDirector.getActiveView();

        if (activeView instanceof TouchViewAdapter) {
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) activeView;
            ControlContainer activeContainer = touchViewAdapter.activeControlContainer();

            return activeContainer != null;
        }

        return false;
    }

    /**
     * Whenever the screens of the watched view change, this reselects the tool and enables or
     * disables the component panel.
     */
    @Override
    public void screensChanged(View view) {
        toolChanged(getDefaultTool());
        componentProperties.setEnabled(isActiveScreenEditable());
    }

    /**
     * Moves the screens listener from the previous touch view to the new one, so only the current
     * view reports to this toolbox, and then reselects the tool. Views that are not touch views
     * are ignored and leave the old listener in place.
     */
    @Override
    public void changedView(View view) {

        if (view instanceof TouchViewAdapter) {

            if (currentTouchViewAdapter != null) {
                currentTouchViewAdapter.removeScreensChangeListener(this);
            }

            currentTouchViewAdapter = (TouchViewAdapter) view;
            currentTouchViewAdapter.addScreensChangeListener(this);
            toolChanged(getDefaultTool());

            componentProperties.setEnabled(isActiveScreenEditable());
        }
    }

    @Override
    public boolean isDynamicToolBox() {
        return false;
    }

    /**
     * Keeps one pending control between startup and drop. A null dragHelper means there is nothing
     * to drag, and update, paint, drop and stop all check for it first.
     */
    protected class ComponentToolInteraction implements ControlsToolProperties.ComponentToolInteraction {

        private TouchViewControlFactory touchViewControlFactory;
        private DragHelper dragHelper;
        private View view;
        private TouchViewControlAdapter newControl;
        private AddTouchViewControlActuator addTouchViewControlActuator;
        private CreationEditorDirector creationEditorDirector;

        public ComponentToolInteraction(TouchViewControlFactory touchViewControlFactory,
                                        AddTouchViewControlActuator addTouchViewControlActuator,
                                        CreationEditorDirector creationEditorDirector) {
            this.touchViewControlFactory = touchViewControlFactory;
            this.addTouchViewControlActuator = addTouchViewControlActuator;
            this.creationEditorDirector = creationEditorDirector;
        }

        @Override
        public void startup(View view, Class controlClass) {

            // Clears the earlier state first, so a missing view or a cancelled creation leaves no
            // old control or helper behind.
            this.view = view;
            this.dragHelper = null;
            this.newControl = null;

            if (view != null) {

                // This is null when the creation editor cancels, and in that case no drag helper
                // is set.
                newControl = getControlInstance(controlClass, this.view);

                if (newControl != null) {
                    dragHelper = view.getDragHelper(newControl);
                }
            }
        }

        @Override
        public void paint(Graphics2D g2, DragHelperInfo dragHelperInfo) {

            if (dragHelper != null) {
                Composite oldComposite = g2.getComposite();
                // The preview is drawn at 50% opacity, and the previous composite is then restored
                // so that later painting is opaque again.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                dragHelper.drawDrag(g2, dragHelperInfo);
                g2.setComposite(oldComposite);
            }
        }

        @Override
        public boolean update(Point relativePoint) {

            // With nothing to drag, every point is reported as a legal drop.
            if (dragHelper == null) {
                return true;
            }

            dragHelper.update(relativePoint);

            return dragHelper.isLegalDrop();
        }

        @Override
        public void drop(DragHelperInfo dragHelperInfo, Point relativePoint, boolean droppingMultipleControls) {

            if (dragHelper == null) {
                return;
            }

            // The creation editor, if there is one, is asked again at drop time. Only a CANCELED
            // answer skips adding the control, and when there is no editor the default is treated
            // as chosen.
            CreationEditor creationEditor = creationEditorDirector.getCreationEditor(newControl.getControlClass());
            CreationEditor.CreationResponse editResponse = CreationEditor.CreationResponse.DEFAULT_CHOSEN;

            if (creationEditor != null) {
                editResponse = creationEditor.edit();
            }

            if (editResponse != CreationEditor.CreationResponse.CANCELED) {
                addTouchViewControlActuator.add(newControl, view, dragHelper, this);
            }

            // When several controls are being dropped, a fresh control of the same class is
            // prepared for the next drop in the stored view. Otherwise the helper is cleared, so
            // later updates and drops do nothing.
            if (droppingMultipleControls) {
                startup(view, newControl.getControlClass());
            } else {
                dragHelper = null;
            }
        }

        @Override
        public void stop() {

            // Only a pending drag has a helper to restore.
            if (dragHelper != null) {
                dragHelper.restore();
            }
        }

        /**
         * Creates the control through the factory for the view's touch view, so the view must be a
         * TouchViewAdapter. A creation editor may apply edits to the control, or it may cancel, in
         * which case null is returned. Otherwise the control renders its preview in the view.
         */
        private TouchViewControlAdapter getControlInstance(Class controlClass, View view) {

            TouchViewControlAdapter newControlAdapter =
                    (TouchViewControlAdapter) touchViewControlFactory.getAppliedControlInstance(
                            controlClass,
                            ((TouchViewAdapter) view).getTouchView()
                    );

            CreationEditor creationEditor = creationEditorDirector.getCreationEditor(controlClass);

            if (creationEditor != null) {
                CreationEditor.CreationResponse editResponse = creationEditor.applyEdits(newControlAdapter);

                if (editResponse == CreationEditor.CreationResponse.CANCELED) {
                    return null;
                }
            }

            newControlAdapter.renderPreview(view);

            return newControlAdapter;

        }
    }
}
