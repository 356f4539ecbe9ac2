package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.tools.layers.LayersTool;
import com.callazo.green.builder.userinterface.graphical.tools.layers.LayersToolProperties;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;

/** Collects the tools that work for graphic based views. */
public class GraphicToolBox extends ToolBoxAbstract {

    /**
     * Kept so repopulate can forward to it.
     */
    private ComponentToolProperties componentProperties;

    private Tool defaultTool=null;
    public Tool getDefaultTool(){
        return defaultTool;
    }
    /** Constructor. */
    public GraphicToolBox(
            ActuatorsDirector actuatorsDirector,
            ViewDirector viewDirector,
            ToolAssistant toolAssistant,
            ActionsDirector actions,
            ControlFactory controlLibrarian,
            LanguageInfo lookup,
            CustomControlEditorDirector customEntityEditorDirector,
            CursorInformationObserver cursorInformationObserver,
            MenuFacility menuFacility,
            PreferencesContainer preferences,
            CreationEditorDirector creationEditorDirector,
            ModificationObservable modificationObservable,
            BuilderUI builderUI) {
        init(actuatorsDirector, viewDirector, toolAssistant, actions, controlLibrarian, lookup,
                customEntityEditorDirector, cursorInformationObserver, menuFacility, preferences,
                creationEditorDirector,
                modificationObservable, builderUI);
    }

    /**
     * Initializes the ToolBox
     */
    private void init(
            ActuatorsDirector actuatorsDirector,
            ViewDirector viewDirector,
            ToolAssistant toolAssistant,
            ActionsDirector actionsDirector,
            ControlFactory controlLibrarian,
            LanguageInfo lookup,
            CustomControlEditorDirector customEntityEditorDirector,
            CursorInformationObserver cursorInformationObserver,
            MenuFacility menuFacility,
            PreferencesContainer preferences,
            CreationEditorDirector creationEditorDirector,
            ModificationObservable modificationObservable,
            BuilderUI builderUI
    ) {

        // create interactions
        SwingAddImageInteraction addImageInteraction
                = new SwingAddImageInteraction(toolAssistant.getParentComponent(), lookup);
        SwingSymbolSerializeInInteraction swingSymbolSerializeInInteraction = new SwingSymbolSerializeInInteraction(toolAssistant.getParentComponent(), lookup);

        // create tools
        ToolPropertiesPanel panel;
        
        // The selection tool is the default tool and the one active after init.
        panel = new SelectionToolProperties(actionsDirector, viewDirector, lookup) ;
        
        // Here we create a Tool.
        defaultTool = new SelectionTool(
                actuatorsDirector,
                viewDirector,
                actionsDirector,
                this,
                cursorInformationObserver,
                menuFacility.getPopupMenu(),
                lookup,
                customEntityEditorDirector);
        addTool(defaultTool, panel, toolAssistant);
        
        DrawingTool drawingTool = new DrawingTool(viewDirector, actuatorsDirector, this);
        // A null properties panel is passed for tools that have no settings panel.
        panel = null;
        addTool(drawingTool, panel, toolAssistant);
        EditFlowControlTool flowControlTool = new EditFlowControlTool(viewDirector, actuatorsDirector, this, modificationObservable);
        addTool(flowControlTool, null, toolAssistant);
        
        componentProperties = new ComponentToolProperties( controlLibrarian,
                                                           lookup,
                                                           new ComponentToolInteraction(
                                                                   controlLibrarian,
                                                                   (AddGraphicControlActuator)actuatorsDirector.getActuator(AddGraphicControlActuator.class),
                                                                   creationEditorDirector)
                                                         );
        // The component panel observes view changes and tool changes so its contents can follow
        // the active view and tool.
        viewDirector.addViewObserver(componentProperties);
        addToolChangeObserver(componentProperties);
        panel = componentProperties;
        addTool(new DragTool(viewDirector, this), panel, toolAssistant);

        ImageToolProperties imageProperties =
                new ImageToolProperties(
                        viewDirector, this, actuatorsDirector,
                        lookup, customEntityEditorDirector,
                        addImageInteraction, preferences);
        addTool(new ImageTool(
                        viewDirector, actuatorsDirector, this,
                        customEntityEditorDirector, addImageInteraction), imageProperties, toolAssistant);

        SymbolToolProperties symbolProperties =
                new SymbolToolProperties(
                        viewDirector, this, actuatorsDirector,
                        lookup, preferences, swingSymbolSerializeInInteraction);
        addTool(new SymbolTool(
                        viewDirector, actuatorsDirector, this,
                        lookup, swingSymbolSerializeInInteraction), symbolProperties, toolAssistant);

        addTool(new EditDrawingTool(viewDirector, actuatorsDirector, this), null, toolAssistant);
        
        LayersToolProperties layersProperties = new LayersToolProperties(builderUI, viewDirector, actuatorsDirector, modificationObservable, lookup);
        // The layers panel listens to tab changes on the tool box tab pane.
        tabPane.addChangeListener(layersProperties);
        addTool(new LayersTool(viewDirector, this), layersProperties, toolAssistant);

        // All tools must be added before the tabbed pane is built, and the tab index is set only
        // after that.
        initToolBoxTabbedPane();

        // Selects the second tab, while the active tool is still the selection tool.
        tabPane.setSelectedIndex(1);
        activeTool = defaultTool;
    }

    /** Specifies which view this toolbox works with. */
    public Class getViewClassKey() {
        return GraphicView.class;
    }
    
    
    /**
     * This inner class provides an implementation of the
     * {@link com.callazo.green.builder.userinterface.graphical.tools.ComponentToolProperties.ComponentToolInteraction}
     * interface. It controls the dragging of components from the tool box
     * so that components can be dragged onto the ui. Its methods line up with regular drag and drop
     * functionality for clarification.
     */
    protected class ComponentToolInteraction implements ComponentToolProperties.ComponentToolInteraction{
        
        private ControlFactory controlLibrarian;
        private GraphicView.GraphicDragHelper dragHelper;
        private View view;
        private Class controlClass;
        private AddGraphicControlActuator addGraphicControlActuator;
        private CreationEditorDirector creationEditorDirector;

        /**
         * Default constructor. Simply populates the fields to be operated against
         * throughout the duration of the inner dragging relationship.
         *
         * @param controlLibrarian The library of controls the inner class has access to.
         * @param addGraphicControlActuator An object that implements the actual dropping of components.
         * @param creationEditorDirector the helper for what to do during creation
         */
        public ComponentToolInteraction(
                ControlFactory controlLibrarian,
                AddGraphicControlActuator addGraphicControlActuator,
                CreationEditorDirector creationEditorDirector) {
            this.controlLibrarian = controlLibrarian;
            this.addGraphicControlActuator = addGraphicControlActuator;
            this.creationEditorDirector = creationEditorDirector;            
        }

        /**
         * Starts up the dragging relationship.
         */
        public void startup(View view, Class controlClass) {
            // The class and drag helper are cleared first, so a null view leaves the interaction
            // with no drag in progress.
            this.view=view;
            dragHelper=null;
            this.controlClass=null;

            if (view!=null){
                // Save the class for later use.
                this.controlClass=controlClass;
                // A preview control is created only to get a drag helper; the control actually
                // dropped is created anew in drop.
                Control newControl = getControlInstance(this.controlClass, this.view);
                dragHelper = (GraphicView.GraphicDragHelper)view.getDragHelper(newControl);
            }
        }

        /**
         * Paints the dragging relationship.
         */
        public void paint(Graphics2D g2, DragHelperInfo dragHelperInfo) {
            if(dragHelper!=null){
                Composite oldComposite = g2.getComposite();
                // The dragged preview is drawn half transparent, and the caller's composite is
                // restored afterwards.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                dragHelper.drawDrag(g2, dragHelperInfo);
                g2.setComposite(oldComposite);
            }
        }

        /**
         * Updates information on the dragging relationship.
         */
        public boolean update(Point relativePoint) {            
            if(dragHelper!=null){
                dragHelper.update(relativePoint);            
                // The return value reports whether the control may be placed at this point; the
                // helper is moved either way.
                return  addGraphicControlActuator.isLegalAdd( dragHelper.getControl(), relativePoint, view );
            }
            // return true if for some reason the drag helper is null; 
            // we'll find out soon enough when it's dropped
            return true;
        }

        /**
         * Drops the current information inside the drag helper and into the model.
         * Adds the component to the ui.
         */
        public void drop(DragHelperInfo dragHelperInfo, Point relativePoint, boolean retainState) {
            
            if (dragHelper == null)
                return;
            
            // see if the editor despite having the interface says don't add the control
            CreationEditor creationEditor = creationEditorDirector.getCreationEditor(controlClass);
            CreationEditor.CreationResponse editResponse = CreationEditor.CreationResponse.DEFAULT_CHOSEN;
            if (creationEditor != null) {
                // A creation editor may let the user cancel; with no editor the add goes ahead by
                // default.
                editResponse = creationEditor.edit();
            }

            if (editResponse != CreationEditor.CreationResponse.CANCELED) {
                // A fresh control is built here, so edits made in the creation editor are applied
                // to the added instance.
                Control newControl = getControlInstance(controlClass, view);
                addGraphicControlActuator.add(newControl, view, dragHelper, this);
            }
            // With retainState the drag helper is kept, allowing further drops without calling
            // startup again.
            if(!retainState && dragHelper!=null)
                dragHelper=null;
        }

        /**
         * Stops the inner relationship between the drop helper and collections.
         * Returns the drop helper to its original location.
         */
        public void stop() {
            if(dragHelper!=null)
                dragHelper.restore();
        }

        /**
         * Gets a control instance.
         *
         * @param controlClass The type of class to use
         * @param view The view this is being added to.
         * @return The created control.
         */
        private Control getControlInstance(Class controlClass, View view) {
            Control newControl = createControl(controlClass, view);
            
            // apply any changes the creation editor may specify
            CreationEditor creationEditor = creationEditorDirector.getCreationEditor(controlClass);
            if (creationEditor != null) {
                creationEditor.applyEdits( newControl );
            }
            
            // do any final stylistic changes requested by the view
            newControl.renderPreview(view);                
            return newControl;
        }

        /**
         * Routine for creating the actual control.
         *
         * @param controlClass The class to use.
         * @param view The view this is being added to.
         * @return the created control.
         */
        private Control createControl(Class controlClass, View view){
            // With a view the styled instance uses the stored class and view fields, not the
            // parameters; callers pass the same values.
            if(view!=null)
                return controlLibrarian.getStyledControlInstance(this.controlClass, this.view);
            else
               return controlLibrarian.getControlInstance(controlClass);
        }
    }

    @Override
    public void repopulate() {
        componentProperties.repopulate();
    }

}
