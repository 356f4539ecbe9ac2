package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Create and place many building entities on the current view.  All
 * entities will be placed beginning in the upper left hand corner of
 * the view.
 **/

public class AddManyEntitiesAction extends InternationalizedAbstractAction {

    /**
     * Pixel spacing between successive controls in both directions.
     */
    private static final int STEP_SIZE = 50;

    /**
     * Once x or y passes this, the coordinate wraps back to zero.
     */
    private static final int MAXIMUM_SIZE = 800;


    /**
     * The actuator objects used to add, delete load and save building entities.
     */
    ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;
    ControlLibrarianDirector controlLibrarianDirector;

    /**
     * Constructor for the class.
     * @param actuatorsDirector a reference to the instance of the actuators director
     * @param viewDirector a reference to the view director
     * @param languageInfo the language info assigned to this action
     * @param controlLibrarianDirector a reference to the instance of the Control Librarian Director object
     */
    public AddManyEntitiesAction(
            ActuatorsDirector           actuatorsDirector,
            ViewDirector                viewDirector,
            LanguageInfo                languageInfo,
            ControlLibrarianDirector    controlLibrarianDirector
    ) {
        super(languageInfo, "add-many-entities", "resources/toolbar/empty.gif", "add-many-entities-mnemonic",
                "add-many-entities-tooltip", null);
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.controlLibrarianDirector = controlLibrarianDirector;
    }

    /**
     * Add controls to the current view until a fixed count is reached. Controls
     * are placed by cycling through the graphic view's control classes, stepping
     * across and down the view on a fixed grid.
     * @param e The event being triggered.
     */
    public void actionPerformed(ActionEvent e) {
        addManyEntities();
    }


    /**************************************************************************
     * private instance methods
     **************************************************************************/

    /**
     * Add many controls to the current view. The controls are laid out in rows,
     * wrapping back to the top once the bottom of the area is passed.
     **/
    private void addManyEntities() {
        // Declared outside the try so the out-of-memory report can show how many were added.
        int tally                   = 0;
        try {
            int count = 1000;    // # of entities to add to the current view.
            AddGraphicControlActuator addGraphicControlActuator = (AddGraphicControlActuator) actuatorsDirector.getActuator(AddGraphicControlActuator.class);
            int definitionIndex = 0;
            int x = 0;
            int y = 0;
            View view = viewDirector.getActiveView();
            Point location = new Point();

            // Always uses the graphic view's control classes, whatever type the active view is.
            ControlFactory controlLibrarian = controlLibrarianDirector.getControlLibrarian(GraphicView.class);

            for (; tally < count; tally++) {
                // Re-read each pass; the list must be non-empty or get(0) throws.
                final List<Class<? extends Class>> controlClasses = controlLibrarian.getControlClasses();
                // The same Point is passed twice and reused every pass, so add() must not keep a
                // reference to it.
                location.setLocation(x, y);
                addGraphicControlActuator.add(controlClasses.get(definitionIndex), view, location, location, this);

                definitionIndex++;
                if(definitionIndex >= controlClasses.size()) {
                    definitionIndex = 0;
                }

                x += STEP_SIZE;
                if(x > MAXIMUM_SIZE) {
                    x = 0;
                    y += STEP_SIZE;
                }

                if (y > MAXIMUM_SIZE) {
                    y = 0;
                }
            }
        } catch (OutOfMemoryError e) {
            System.out.println("!!!!! Out of Memory !!!!!\n  Only " + tally + " entities added.");
        }
    }

}
