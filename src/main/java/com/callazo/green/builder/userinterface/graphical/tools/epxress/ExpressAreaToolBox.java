/*
 * Builds the tool box for express area views: init creates each tool with an optional properties
 * panel and registers it through addTool, then builds the tabbed pane and makes the selection tool
 * active. The component tool's panel is driven by the inner ComponentToolInteraction, which
 * prepares a drag helper around a styled preview control in startup, paints it half transparent,
 * reports whether the current point is a legal drop, and on drop may run a creation editor before
 * adding a new control through the add-graphic-control actuator. That same panel observes view and
 * tool changes, and repopulate is forwarded to it.
 */
package com.callazo.green.builder.userinterface.graphical.tools.epxress;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.tools.ComponentToolProperties;
import com.callazo.green.builder.userinterface.graphical.tools.CustomControlEditorDirector;
import com.callazo.green.builder.userinterface.graphical.tools.DragTool;
import com.callazo.green.builder.userinterface.graphical.tools.DrawingTool;
import com.callazo.green.builder.userinterface.graphical.tools.EditDrawingTool;
import com.callazo.green.builder.userinterface.graphical.tools.EditFlowControlTool;
import com.callazo.green.builder.userinterface.graphical.tools.ImageTool;
import com.callazo.green.builder.userinterface.graphical.tools.ImageToolProperties;
import com.callazo.green.builder.userinterface.graphical.tools.SelectionTool;
import com.callazo.green.builder.userinterface.graphical.tools.SelectionToolProperties;
import com.callazo.green.builder.userinterface.graphical.tools.SwingAddImageInteraction;
import com.callazo.green.builder.userinterface.graphical.tools.SwingSymbolSerializeInInteraction;
import com.callazo.green.builder.userinterface.graphical.tools.SymbolTool;
import com.callazo.green.builder.userinterface.graphical.tools.SymbolToolProperties;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.builder.userinterface.graphical.tools.ToolBoxAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanel;
import com.callazo.green.builder.userinterface.graphical.tools.layers.LayersTool;
import com.callazo.green.builder.userinterface.graphical.tools.layers.LayersToolProperties;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;

public class ExpressAreaToolBox extends ToolBoxAbstract
{
    /**
     * Assigned the SelectionTool in init, which the constructor runs, so it is null only while
     * construction is under way.
     */
    private Tool defaultTool = null;

    /**
     * Kept as a field so repopulate can forward to the component tool's panel after init has built
     * it.
     */
    private ComponentToolProperties componentProperties;

    @Override
    public Tool getDefaultTool()
    {
        return defaultTool;
    }

    public ExpressAreaToolBox(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                              ActionsDirector actions, ControlFactory controlLibrarian, LanguageInfo lookup,
                              CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                              MenuFacility menuFacility, PreferencesContainer preferences, CreationEditorDirector creationEditorDirector,
                              ModificationObservable modificationObservable, BuilderUI builderUI)
    {
        init(actuatorsDirector, viewDirector, toolAssistant, actions, controlLibrarian, lookup, customEntityEditorDirector, cursorInformationObserver, menuFacility, preferences,
                creationEditorDirector, modificationObservable, builderUI);
    }

    private void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                      ActionsDirector actionsDirector, ControlFactory controlLibrarian, LanguageInfo lookup,
                      CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                      MenuFacility menuFacility, PreferencesContainer preferences, CreationEditorDirector creationEditorDirector,
                      ModificationObservable modificationObservable, BuilderUI builderUI)
    {

        // Each interaction object is passed both to a tool and to that tool's properties panel, so
        // the pair share one dialog helper parented on the tool assistant's component.
        final SwingAddImageInteraction addImageInteraction = new SwingAddImageInteraction(toolAssistant.getParentComponent(), lookup);

        final SwingSymbolSerializeInInteraction swingSymbolSerializeInInteraction =
                new SwingSymbolSerializeInInteraction(toolAssistant.getParentComponent(), lookup);

        // A null panel is passed to addTool for tools that have no properties panel, such as the
        // drawing and edit tools.
        ToolPropertiesPanel panel; //we might have a panel or not

        /** Select tool */
        panel = new SelectionToolProperties(actionsDirector, viewDirector, lookup);
        defaultTool = new SelectionTool(	actuatorsDirector, viewDirector, actionsDirector, this, cursorInformationObserver, menuFacility.getPopupMenu(),
                lookup, customEntityEditorDirector);
        addTool(defaultTool, panel, toolAssistant);

        /** Drawing tool */
        Tool tool = new DrawingTool(viewDirector, actuatorsDirector, this);
        addTool(tool, null, toolAssistant);

        /** Edit Flow Control Schedule Times tool */
        tool = new EditFlowControlTool(viewDirector, actuatorsDirector, this, modificationObservable);
        addTool(tool, null, toolAssistant);

        /** Here we go with a powerful Component Tool */
        componentProperties = new ComponentToolProperties(
                controlLibrarian,
                lookup,
                new ComponentToolInteraction(controlLibrarian, (AddGraphicControlActuator)actuatorsDirector.getActuator(AddGraphicControlActuator.class), creationEditorDirector));
        // The component panel is registered both as a view observer and as a tool-change observer,
        // so it hears when the current view changes and when the selected tool changes.
        viewDirector.addViewObserver(componentProperties);
        addToolChangeObserver(componentProperties);

        panel = componentProperties;
        // The DragTool is paired with the component panel; the panel's ComponentToolInteraction is
        // what creates the control when it is dropped.
        tool = new DragTool(viewDirector, this);
        addTool(tool, panel, toolAssistant);

        //	the image tool
        final ImageToolProperties imageProperties = new ImageToolProperties(viewDirector, this, actuatorsDirector, lookup,
                customEntityEditorDirector, addImageInteraction, preferences);
        addTool(new ImageTool(viewDirector, actuatorsDirector, this, customEntityEditorDirector, addImageInteraction), imageProperties, toolAssistant);

        //	the symbol tool
        final SymbolToolProperties symbolProperties = new SymbolToolProperties(viewDirector, this, actuatorsDirector, lookup, preferences, swingSymbolSerializeInInteraction);
        addTool(new SymbolTool(viewDirector, actuatorsDirector, this, lookup, swingSymbolSerializeInInteraction), symbolProperties, toolAssistant);

        /** Edit Drawing tool */
        tool = new EditDrawingTool(viewDirector, actuatorsDirector, this);
        addTool(tool, null, toolAssistant);

        //  the layers tool
        LayersToolProperties layersProperties = new LayersToolProperties(builderUI, viewDirector, actuatorsDirector, modificationObservable, lookup );
        // The layers panel listens to selection changes on the inherited tabPane; the listener is
        // added before initToolBoxTabbedPane runs.
        tabPane.addChangeListener(layersProperties);
        LayersTool layersTool = new LayersTool( viewDirector,  this);

        addTool(layersTool, layersProperties , toolAssistant);

        // Runs only after every tool has been added; the selection at index 1 then picks the
        // second tab of the pane.
        initToolBoxTabbedPane();
        tabPane.setSelectedIndex(1);
        activeTool = defaultTool;//this is not the same as tabPane. SelectedComponent
    }

    /**
     * Key that matches this tool box to ExpressAreaView.
     */
    @Override
    public Class getViewClassKey() {
        return ExpressAreaView.class;
    }


    /**
     * Expected sequence: startup for a view and control class, then paint and update repeatedly
     * during the drag, then drop, with stop restoring the helper when the drag ends.
     */
    protected class ComponentToolInteraction implements ComponentToolProperties.ComponentToolInteraction
    {
        private ControlFactory controlLibrarian;
        private DragHelper dragHelper;
        private View view;
        private Class controlClass;
        private AddGraphicControlActuator addGraphicControlActuator;
        private CreationEditorDirector creationEditorDirector;

        public ComponentToolInteraction( ControlFactory controlLibrarian,
                                         AddGraphicControlActuator addGraphicControlActuator,
                                         CreationEditorDirector creationEditorDirector)
        {
            super();
            this.controlLibrarian = controlLibrarian;
            this.addGraphicControlActuator = addGraphicControlActuator;
            this.creationEditorDirector = creationEditorDirector;
        }

        @Override
        public void startup(View view, Class controlClass)
        {
            this.view = view;
            // Clearing both fields first means a null view leaves no helper, so paint draws
            // nothing, update accepts every point and drop returns at once.
            dragHelper = null;
            this.controlClass = null;
            if(view != null)
            {
                this.controlClass = controlClass;
                // This styled instance only feeds the drag preview; drop builds a separate control
                // with getControlInstance.
                Control newControl = controlLibrarian.getStyledControlInstance(this.controlClass, this.view);
                dragHelper = view.getDragHelper(newControl);
            }
        }

        @Override
        public void paint(Graphics2D g2, DragHelperInfo dragHelperInfo)
        {
            if(dragHelper != null)
            {
                // The old composite is saved and put back after drawing, so later painting on the
                // same Graphics2D is not left at half opacity.
                Composite oldComposite = g2.getComposite();
                // SRC_OVER at alpha 0.5 draws the preview blended half and half over what is
                // already painted.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) .5));
                dragHelper.drawDrag(g2, dragHelperInfo);
                g2.setComposite(oldComposite);
            }
        }

        @Override
        public boolean update(Point relativePoint)
        {
            if(dragHelper != null)
            {
                dragHelper.update(relativePoint);
                // The helper first moves to the point and then decides legality, so the result
                // always reflects the latest position.
                return dragHelper.isLegalDrop();
            }
            else
            {
                // With no helper, any point counts as a legal drop.
                return true;
            }
        }

        @Override
        public void drop(DragHelperInfo dragHelperInfo, Point relativePoint, boolean retainState)
        {
            if(dragHelper == null)
            {
                return;
            }
            CreationEditor creationEditor = creationEditorDirector.getCreationEditor(controlClass);
            // Starts as DEFAULT_CHOSEN so a control class without a creation editor still gets
            // added; only a CANCELED response from the editor skips the add.
            CreationEditor.CreationResponse editResponse = CreationEditor.CreationResponse.DEFAULT_CHOSEN;
            if(creationEditor != null)
            {
                editResponse = creationEditor.edit();
            }
            if(editResponse != CreationEditor.CreationResponse.CANCELED)
            {
                Control newControl = controlLibrarian.getControlInstance(controlClass);
                if(creationEditor != null)
                {
                    // Edits are applied to the fresh control before the actuator adds it, so it
                    // enters the view already configured.
                    creationEditor.applyEdits(newControl);
                }
                // The drag helper is passed along with the control and view, together with this
                // interaction as the last argument.
                addGraphicControlActuator.add(newControl, view, dragHelper, this);
            }

            // With retainState true the helper is kept, so another drop of the same control class
            // can follow without a new startup call.
            if(!retainState && dragHelper != null)
            {
                dragHelper = null;
            }
        }

        @Override
        public void stop()
        {
            // stop restores the helper but does not clear it; only startup or a drop without
            // retainState replaces or clears it.
            if(dragHelper != null)
            {
                dragHelper.restore();
            }
        }
    }

    @Override
    public void repopulate()
    {
        // Forwarded to the component panel created in init.
        componentProperties.repopulate();
    }
}
