package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;

import java.util.ArrayList;
import java.util.List;

public class ContainerFacility {

    /**
     * Returns the topmost control reached by following the container chain of the specified control.
     * Returns the control itself if it has no container.
     * @param control   the control
     * @return the topmost control
     */
    public static Control getHighestLevelControl(Control control) {
	Control c = control;
	while (c.getContainer() != null) {
	    c = c.getContainer();
	}
	return c;
    }
    
    /**
     * Maps each control to its topmost control and drops duplicates, keeping first-seen order; a
     * null list gives an empty list.
     */
    public static List<Control> getHighestLevelControls(List<Control> controls) {
	List<Control> highestLevelControls = new ArrayList<Control>();
	if (controls != null) {
	    for (Control control : controls) {
		Control c = control;
		while (c.getContainer() != null) {
		    c = c.getContainer();
		}
		// contains is a linear scan, so n controls sharing few roots cost O(n squared)
		// comparisons.
		if (!highestLevelControls.contains(c)) {
		    highestLevelControls.add(c);
		}
	    }
	}
	return highestLevelControls;
    }
    
    /**
     * Returns the highest-level container of /p control, or null if it has no container.
     * @param control
     */
    public static ControlContainer getHighestLevelContainer(Control control) {
	ControlContainer c = control.getContainer();
	while (c != null && c.getContainer() != null) {
	    c = c.getContainer();
	}
	return c;
    }

    /**
     * Collects the topmost container of each control that has one; controls with no container are
     * skipped, and a container shared by several controls is added once per control.
     */
    public static List getControlContainers(List controls) {
	List containers = new ArrayList();
	for (int i = 0; i < controls.size(); ++i) {
	    Control c = (Control)controls.get(i);
	    Entity cc = ContainerFacility.getHighestLevelControl(c);
	    // cc equals c only when the control has no container, so this keeps just controls that sit
	    // inside a container.
	    if (cc instanceof ControlContainer && cc != c) {
		containers.add(cc);
	    }
	}
	return containers;
    }
    
    /**
     * Removes a specified control /p control from its highest-level container, if any.
     * @param control
     */
    public static void removeControlFromContainer(Control control) {
	// The topmost control differs from the control only when a container exists, which makes the
	// cast below hold whenever the chain ends in a ControlContainer.
	Control c = ContainerFacility.getHighestLevelControl(control);
	if (c != control) {
	    ((ControlContainer)c).removeControl(control);
	}
    }

}
