package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.layer.Layer;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
 SelectActuator: A selection of different ways to select objects in the view.
 It doesn't contain information regarding the different calls from the mouse events
 when selecting using the mouse. So it has nothing to do with mouse selection, just selecting!
*/
public class SelectActuator 
	extends ActuatorAbstract
	{
    private ViewDirector viewDirector;
    
    public SelectActuator(ViewDirector viewDirector)
    	{
        this.viewDirector = viewDirector;
    	}

    /**
     * Attempts to select a control from the specified View.
     * If nothing is found, it may clear the current selection (if configured to do so) 
	 * 
     * This method is intended to be used from an editing view 
     * - it is not to be used when operating in 'run' mode.
     * 
     * @param pnt The point to test for control selection.
     * @param view The View object to pull control informaiton from
     * @param isMultiSelectionEnabled true if the multi-select modifier is down; 
     *                                false otherwise.
     * @param shouldClearIfNothingFound true if the selection is to be cleared if nothing is found at the given point.
     * @param allowSelectOfLocked If true, then selection of locked items will be allowed
     * @param deselectIfClickingOnSelected If true, clicking on a selected control deselects it (or its group)
	 * 
     * @return true if the selection has changed; false otherwise.
     */
    public boolean actuate(Point pnt,
                        View view,
                        boolean isMultiSelectionEnabled,
                        boolean shouldClearIfNothingFound,
                        boolean allowSelectOfLocked,
                        boolean deselectIfClickingOnSelected)
    	{
    	// Locked controls come back from the hit test only when allowSelectOfLocked is true; a
    	// null result means nothing selectable is under the point.
    	Control control = view.getControlForSelection(pnt, allowSelectOfLocked);

        if( control != null)
        	{
        	// deselect the clicked control, or its whole group if it is grouped
            if(deselectIfClickingOnSelected && view.isSelected(control))
            	{
                if(control.isGrouped() == false)
                	{
                	//not grouped, just deselect that one
                	view.removeSelection(control);
                    // The focused control may have been the one removed, so the active layer is
                    // recomputed from whatever is focused now and the layer change is announced.
                    resetActiveLayerOnSelectionRemove(view);
                	return true;  // the selection has changed
                	}
                 
                //deselect group only
                view.removeSelection(control.getGroup().getGroupables());
                resetActiveLayerOnSelectionRemove(view);
                return true;      // the selection has changed
                }
        	
            // Hidden controls are never selected, even when locked ones are allowed.
            if( (allowSelectOfLocked || view.canEdit(control)) && control.isHidden() == false)
            	{
                resetActiveLayer(control, view);
                selectControl(control, view, isMultiSelectionEnabled);
                return true;
            	}        
        	}
        else if (!isMultiSelectionEnabled) 
        	{
            if(shouldClearIfNothingFound)
            	{
                view.clearSelection();
            	}
        	}
        // Also reached when a control was hit but is hidden or not editable, which leaves the
        // selection untouched.
        return false;
    	}
    /**
     * Selects the given control (together with its grouped cluster) in the specified View.
     * If the control is already selected, it only becomes the focused control.
     * This method is intended to be used from an editing view 
     * - it is not to be used when operating in 'run' mode.
     */
    public void selectControl(Control control, 
                                   View view, 
                                   boolean isMultiSelectionEnabled)
    	{
        if(control != null)
        	{
            // Already selected: only focus moves, so a click inside a multi-selection keeps the
            // other members selected.
            if( view.isSelected(control) == true )
            	{
                resetActiveLayer(control, view);
                view.setFocusedControl(control);
            	}
            else
            	{
                //select the grouped cluster, or a one entity length list
                //if the control is not grouped
                List entities = GroupFacilitator.getGroupedCluster(control);
                // The active layer is set before selecting so the selection lands while the
                // control's layer is active.
                resetActiveLayer(control, view);
                // Without multi-select the existing selection is replaced; with it the cluster is
                // added.
                view.selectControls(entities, !isMultiSelectionEnabled);
            	}
        	}
    	}
    /**
     * Rubber-band selection: every visible, editable (or, if allowed, locked) control that
     * canBeSelected by the rectangle is added along with its grouped cluster.
     */
    public void actuate( Rectangle rectangle,
                         View view,
                         boolean isMultiSelectionEnabled,
                         boolean allowSelectOfLocked)
    	{
        List<Control> controlsWithinTheRectangle = new ArrayList<Control>();
        Rectangle rect = rectangle;
        Iterator iterator = view.getControls().iterator();
        
         while(iterator.hasNext())
         	{
             Control control = (Control)iterator.next();
    		 if( (allowSelectOfLocked || view.canEdit(control)) && control.isHidden() == false)
    		 	{
     		    if( control.canBeSelected(rect) ) 
    		        {
    		         //deep groups if necessary
    		         GroupFacilitator.getGroupedCluster(control, controlsWithinTheRectangle);
    		        }	 	
     		 	}
         	}
        Control container = null;  // tracks the levels in an entity container
        Vector removeContainedEntities = new Vector();  
        // Walks every container level, not just the direct parent, so a control nested two levels
        // under a selected container is also dropped.
        for(int index = 0; index < controlsWithinTheRectangle.size(); index++)
        	{
            Control control = controlsWithinTheRectangle.get(index);
            container = control;
            while(container.getContainer() != null)
            	{
                container = container.getContainer();
                if(controlsWithinTheRectangle.contains(container))
                	{

                    // an parent entity is in the list so remove the child
                    // to keep things flat as possible
                    removeContainedEntities.add(control); 
                	}
            	}
        	}
        // Removal is deferred until the scan ends so the list is not changed while it is being
        // indexed.
        controlsWithinTheRectangle.removeAll(removeContainedEntities);

        // make the layer of the first control the active one
        resetActiveLayer(controlsWithinTheRectangle, view);
        view.selectControls(controlsWithinTheRectangle, !isMultiSelectionEnabled);
    	}

    /**
     * Filters the given controls by the same lock and hidden rules as a click; a null list does
     * nothing, while an empty list still resets the layer and, without multi-select, replaces the
     * selection with nothing.
     */
    public void actuate( List<Control> controlsToTrySelect,
            View view,
            boolean isMultiSelectionEnabled,
            boolean allowSelectOfLocked)
    	{
    	if(controlsToTrySelect == null)
    		{
    		return;
    		}
		List<Control> controlsToSelect = new ArrayList<Control>();
		Iterator iterator = controlsToTrySelect.iterator();
    	while(iterator.hasNext())
			{
			Control control = (Control)iterator.next();
			if( (allowSelectOfLocked || view.canEdit(control)) && control.isHidden() == false)
			{
			controlsToSelect.add(control);
			}
			}
        // make the layer of the first control the active one
        resetActiveLayer(controlsToSelect, view);
		view.selectControls(controlsToSelect, !isMultiSelectionEnabled);
		}
    
    /*
     * On a layered view, makes the layer containing the first of the given controls
     * the active layer. If controls is null or empty, the layer is looked up for null.
    */
    private void resetActiveLayer(List<Control> controls, View view)
    	{
    	if(view instanceof LayeredView)
    		{
    		LayeredView layeredView = (LayeredView) view;
    		// Null is passed on purpose so the layered view still picks an active layer when
    		// nothing is selected.
    		Control focusedControl = ( ( controls != null && ! controls.isEmpty() ) ? controls.get(0) : null);//if controls is null we still want it to do something!
    		Layer layerContainingControl = layeredView.findLayerContaining(focusedControl);
    		layeredView.setActiveLayer(layerContainingControl);
    		}
    	}
    private void resetActiveLayer(Control control, View view)
    	{
    	if(view instanceof LayeredView)
    		{
    		LayeredView layeredView = (LayeredView) view;
    		Layer layerContainingControl = layeredView.findLayerContaining(control);
    		layeredView.setActiveLayer(layerContainingControl);
    		}
    	}
    private void resetActiveLayerOnSelectionRemove(View view)
    	{
    	if(view instanceof LayeredView)
    		{
    		LayeredView layeredView = (LayeredView) view;
    		resetActiveLayer(view.getFocusedControl(), view);
    		// Only the removal path notifies the director; the select paths set the layer without
    		// this call.
    		viewDirector.notifyActiveViewLayerChanged(layeredView);
    		}
    	}

	}
