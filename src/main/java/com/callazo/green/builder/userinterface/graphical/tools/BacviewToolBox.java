package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.AddBacviewControlActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.graphical.CursorInformationObserver;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.CreationEditorDirector;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewAlarmTool;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewAlarmToolPropertiesPanel;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewTool;
import com.callazo.green.builder.userinterface.graphical.tools.bacview.BacviewToolPropertiesPanel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Tool box for the Bacview window.
 */
public class BacviewToolBox extends ToolBoxAbstract
{
    protected Tool defaultTool = null;


    /**
     * Gets the default (pointer) tool.
     *
     * @return the default tool
     */
    public Tool getDefaultTool()
    {
        return defaultTool;
    }


    /**
     * Constructor.
     * @param     actuatorsDirector                             the actuators director
     * @param     viewDirector                                  the view director
     * @param     toolAssistant                                 the tool assistant
     * @param     controlLibrarian                              the control library
     * @param     lookup                                        the language info
     * @param     customEntityEditorDirector                    the custom entity editor director interface for launching editors
     * @param     cursorInformationObserver                     the cursor info observer
     * @param     menuFacility                                  the menu facility
     * @param     creationEditorDirector                        the creation editor director
     */
    public BacviewToolBox(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                          ControlFactory controlLibrarian, LanguageInfo lookup,
                          CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                          MenuFacility menuFacility, CreationEditorDirector creationEditorDirector)
    {
        init(actuatorsDirector, viewDirector, toolAssistant, controlLibrarian, lookup, customEntityEditorDirector, cursorInformationObserver, menuFacility, creationEditorDirector);
    }


    /**
     * Instantiate and add tools to the tool box.
     * @param     actuatorsDirector                             the actuators director
     * @param     viewDirector                                  the view director
     * @param     toolAssistant                                 the tool assistant
     * @param     controlLibrarian                              the control library
     * @param     lookup                                        the language info
     * @param     customEntityEditorDirector                    the custom entity editor director interface for launching editors
     * @param     cursorInformationObserver                     the cursor info observer
     * @param     menuFacility                                  the menu facility
     * @param     creationEditorDirector                        the creation editor director
     */
    protected void init(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ToolAssistant toolAssistant,
                        ControlFactory controlLibrarian, LanguageInfo lookup,
                        CustomControlEditorDirector customEntityEditorDirector, CursorInformationObserver cursorInformationObserver,
                        MenuFacility menuFacility, CreationEditorDirector creationEditorDirector)
    {
        ToolPropertiesPanel panel = new BacviewToolPropertiesPanel(actuatorsDirector, lookup, viewDirector, toolAssistant);
        // The pointer tool is added first so it sits at index 0, which the later
        // setSelectedIndex(0) and activeTool assignment rely on to agree with each other.
        defaultTool = new BacviewTool(actuatorsDirector, viewDirector, this, cursorInformationObserver, menuFacility.getPopupMenu(), lookup, customEntityEditorDirector);
        addTool(defaultTool, panel, toolAssistant);

        // The actuator lookup is cast to AddBacviewControlActuator; the actuators director must
        // already hold one of that class or the cast or later add calls fail.
        ComponentToolProperties componentProperties = new ComponentToolProperties(controlLibrarian, lookup, new ComponentToolInteraction(controlLibrarian, (AddBacviewControlActuator) actuatorsDirector.getActuator(AddBacviewControlActuator.class)));
        // Registered as a view observer so the component buttons are enabled or disabled as the
        // active view appears or goes away.
        viewDirector.addViewObserver(componentProperties);
        // Registered as a tool change observer so switching away from the drag tool clears the
        // component button selection.
        addToolChangeObserver(componentProperties);
        addTool(new DragTool(viewDirector, this), componentProperties, toolAssistant);

        panel = new BacviewAlarmToolPropertiesPanel(actuatorsDirector, lookup, viewDirector, toolAssistant);
        addTool(new BacviewAlarmTool(actuatorsDirector, viewDirector, this), panel, toolAssistant);

        // Runs only after all three tools are added, so the tabbed pane is built from the complete
        // tool list.
        initToolBoxTabbedPane();

        // Tab 0 and activeTool are set together so the visible selection matches the pointer tool
        // that is actually active.
        tabPane.setSelectedIndex(0);
        activeTool = defaultTool;
    }


    /**
     * Get the view class key.
     *
     * @return the view class
     */
    public Class getViewClassKey()
    {
        return BacviewView.class;
    }


    /**
     * Component tool creates components that support the view object interfaces, i.e. items like rectangles,
     * static text, pens, boxes etc.
     */
    protected class ComponentToolInteraction implements ComponentToolProperties.ComponentToolInteraction
    {
        private ControlFactory controlLibrarian;
        private DragHelper dragHelper;
        private View view;
        private Class controlClass;
        private AddBacviewControlActuator addBacviewControlActuator;


        /**
         * Constructs a new <code>ComponentToolInteraction</code>.
         *
         * @param   controlLibrarian  the control library
         */
        public ComponentToolInteraction(ControlFactory controlLibrarian, AddBacviewControlActuator addBacviewControlActuator)
        {
            this.controlLibrarian = controlLibrarian;
            this.addBacviewControlActuator = addBacviewControlActuator;
        }


        /**
         * Startup the component tool interactions.
         *
         * @param   view          the view where the interactions are to take place
         * @param   controlClass  the control
         */
        public void startup(View view, Class controlClass)
        {
            // All state is reset first so a null view leaves no drag helper and no control class
            // from an earlier startup, which makes paint, update, drop and stop do nothing.
            this.view = view;
            dragHelper = null;
            this.controlClass = null;

            if (this.view != null)
            {
                this.controlClass = controlClass;
                // A styled instance for the current view is used only as the template the drag
                // helper draws and drops.
                Control control = controlLibrarian.getStyledControlInstance(controlClass, this.view);
                dragHelper = view.getDragHelper(control);
            }
        }


        /**
         * Draw the ghost shape.
         *
         * @param   g2              the graphics to use for drawing
         * @param   dragHelperInfo  info about the drag
         */
        public void paint(Graphics2D g2, DragHelperInfo dragHelperInfo)
        {
            if (dragHelper != null)
            {
                Composite oldComposite = g2.getComposite();
                // The ghost is drawn at half opacity; the previous composite is restored
                // afterwards so later painting on the same graphics is not left translucent.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                dragHelper.drawDrag(g2, dragHelperInfo);
                g2.setComposite(oldComposite);
            }
        }


        /**
         * Called on each mouse move event.
         * Updates the ghost shape.
         *
         * @param   relativePoint  the mouse point relative to the drop point
         * @return  a boolean indicating whether the drag operation is allowed at this point
         */
        public boolean update(Point relativePoint)
        {
            if (dragHelper != null)
            {
                dragHelper.update(relativePoint);
            }
            // Always reports the position as legal, so DragTool never shows its no-drop cursor for
            // this interaction.
            return true;
        }


        /**
         * Called on each drop event.
         * Adds a new component.
         *
         * @param   dragHelperInfo  info about the drag
         */
        public void drop(DragHelperInfo dragHelperInfo, Point relativePoint, boolean retainState)
        {
            if (dragHelper != null)
            {
                // The actuator performs the actual insertion using the same drag helper that was
                // shown while dragging.
                addBacviewControlActuator.add(controlClass, view, dragHelper, this, relativePoint);

                if (! retainState)
                {
                    // Without retainState the helper is dropped, so further drops do nothing until
                    // startup is called again.
                    dragHelper = null;
                }
                else
                {
                    // With retainState a fresh template control and helper are made, so the next
                    // drop adds a new control instead of reusing the one just added.
                    Control control = controlLibrarian.getStyledControlInstance(controlClass, view);
                    dragHelper = view.getDragHelper(control);
                }
            }
        }


        /**
         * Stop the component tool.
         */
        public void stop()
        {
            if (dragHelper != null)
            {
                // Lets the helper undo whatever it changed for the ghost when the tool is switched
                // off mid-drag.
                dragHelper.restore();
            }
        }
    }
}
