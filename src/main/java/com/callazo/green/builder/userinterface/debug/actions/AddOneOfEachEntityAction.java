package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Create and place one of each building entity on the current view.  All
 * entities will be placed beginning near the upper left hand corner of
 * the view.
 **/
public class AddOneOfEachEntityAction extends InternationalizedAbstractAction {

    private static final int STEP_SIZE = 50;

    private static final int MAXIMUM_SIZE = 800;
    /**
     * Pixel gap left between neighbouring controls.
     */
    private static final int BUFFER = 20;


    /**
     * The actuator objects used to add, delete load and save building entities.
     */
    private ActuatorsDirector actuatorsDirector;

    private ViewDirector viewDirector;
    private ControlLibrarianDirector controlLibrarianDirector;

    /**
     * Constructor for the class.
     * @param actuatorsDirector a reference to the instance of the actuators director
     * @param viewDirector a reference to the view director
     * @param languageInfo the language info assigned to this action
     * @param controlLibrarianDirector a reference to the instance of the Control Librarian Director object
     */
    public AddOneOfEachEntityAction(
            ActuatorsDirector           actuatorsDirector,
            ViewDirector                viewDirector,
            LanguageInfo                languageInfo,
            ControlLibrarianDirector    controlLibrarianDirector
    ) {
        super(languageInfo, "add-one-of-each-entity", "resources/toolbar/empty.gif", "add-one-of-each-entity-mnemonic",
                "add-one-of-each-entity-tooltip", null);
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.controlLibrarianDirector = controlLibrarianDirector;
    }

    /**
     * Add one control of each class available for the current view. Controls
     * are placed in rows, spaced by the bounds of each rendered entity.
     * @param e The event being triggered.
     */
    public void actionPerformed(ActionEvent e) {
        addOneOfEachEntity();
    }


    /**************************************************************************
     * private instance methods
     **************************************************************************/

    /** Adds one of each type of control that can be added. */
    private void addOneOfEachEntity() {
        AddGraphicControlActuator addGraphicControlActuator = (AddGraphicControlActuator) actuatorsDirector.getActuator(AddGraphicControlActuator.class);
        // Starts 50 pixels in from the corner; after a row wraps, x restarts at 0.
        int x = 50;
        int y = 50;
        View view = viewDirector.getActiveView();
        Point location = new Point();
        int largestY = 0;

        // Picks the control set matching the active view's class, unlike the many-entities action.
        final Class<? extends View> viewType = viewDirector.getActiveView().getClass();
        ControlFactory controlLibrarian = controlLibrarianDirector.getControlLibrarian(viewType);
        final List<Class<? extends Class>> controlClasses = controlLibrarian.getControlClasses();

        for(Class controlClass : controlClasses) {

            location.setLocation(x, y);
            Entity entity = null;

            // Image controls are skipped and are not placed.
            if(!controlClass.equals(ImageControl.class))
                entity = addGraphicControlActuator.add(controlClass, view, location, location, this);

            // A null entity, from a skipped or failed add, leaves the position unchanged.
            if(entity != null) {
                // Rendering first gives the entity real bounds to measure the step from.
                entity.renderPreview(view);
                x += BUFFER + entity.getBounds().width;
                // Tracks the lowest bottom edge in this row so the next row clears the tallest
                // control.
                int potentialY = entity.getBounds().height + y + BUFFER;
                if(potentialY > largestY)
                    largestY = potentialY;
                if(x > MAXIMUM_SIZE) {
                    x = 0;
                    // For example, controls 40 and 60 high at y = 50 give a next row at 50 + 60 +
                    // 20 = 130.
                    y = largestY;
                    largestY = 0;
                }
                if (y > MAXIMUM_SIZE) {
                    y = 0;
                    largestY = 0;
                }
            }
        }
    }

}
