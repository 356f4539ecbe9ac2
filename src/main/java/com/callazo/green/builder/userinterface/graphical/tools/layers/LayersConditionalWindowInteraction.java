package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.LayersActuator;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.ConditionalsDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.graphical.ConditionalWindowAbstract;

import java.util.List;

import javax.swing.ListCellRenderer;

//---------------------------------------------------------------------

/**
 * Interface implementation to allow the conditional window to
 * interact with the a layer.
 *
 */
public class LayersConditionalWindowInteraction implements ConditionalWindowAbstract.ConditionalWindowInteraction
{
	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private GraphicView graphicView;
	private LayersActuator layersActuator;
	private Layer layer;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods

	/**
	 * Create an object to interact with the conditional window for a layer.
	 * @param actuatorsDirector Layers actuator
	 */
	public LayersConditionalWindowInteraction(ActuatorsDirector actuatorsDirector)
	{
		// The cast assumes the director returns a LayersActuator for this class key.
		layersActuator = (LayersActuator) actuatorsDirector.getActuator(LayersActuator.class);
	}

	/**
	 * Attach layer for conditional actions.
	 * @param graphicView Graphic view of the layer
	 * @param layerForConditional Layer to interact with
	 */
	public void setLayer(GraphicView graphicView, Layer layerForConditional)
	{
		this.graphicView = graphicView;
		this.layer = layerForConditional;
	}

	/**
	 * Returns the conditional associated with a layer
	 * @return the conditional (possibly null)
	 */
	public Object getConditionalWithFocus()
	{
		// Requires setLayer to have been called first; a null layer throws here.
		return layer.getTrait(Conditional.class);
	}

	/**
	 * Apply the edits or returned conditional methods.
	 * Use the LayersActuator to apply a visibility condition to a layer.
	 * @param expression Expression to apply (null if none selected)
	 * @param showWhenTrue true for true, false for false
	 * @param applyToSel unused
	 * @param conditional unused
	 * @return Object that was created/reused
	 */
	public Object applyEdits(String expression, boolean showWhenTrue, boolean applyToSel, Object conditional)
	{
		Conditional conditionalUsed = null;
		// A null expression clears the condition, because null is passed to the actuator.
		if (expression != null)
		{
			// A new conditional is built on every apply and is never edited in place; applyToSel
			// and the incoming conditional are ignored.
			conditionalUsed = new Conditional(showWhenTrue);
			conditionalUsed.setExpression(expression);
		}
		layersActuator.setShowHideCondition(graphicView, layer, conditionalUsed);
		return conditionalUsed;
	}

	/**
	 * Return whether the conditional shows when true, or the default
	 * if the object is not a conditional.
	 * @param conditional Conditional to check
	 * @param shownWhenTrueGroup default value to return
	 */
	public boolean whenConditionIs(Object conditional, boolean shownWhenTrueGroup)
	{
		if (conditional instanceof Conditional)
		{
			Conditional whenConditional = (Conditional) conditional;
			return whenConditional.isShownWhenTrue();
		}
		// Anything that is not a Conditional, including null, yields the supplied default.
		return shownWhenTrueGroup;
	}

	/**
	 * Returns the list of conditionals that can be added to a group.
	 * The collection is the unique list of conditionals that
	 * are applied to controls in the current graphic view.
	 * @return List of the uniquely used conditionals for a view
	 */
	public List getConditionals()
	{
		// Requires a prior setLayer so graphicView is set, and assumes the view's director for
		// Conditional is a ConditionalsDirector.
		return ((ConditionalsDirector) graphicView.getTraitDirector(Conditional.class)).getUniqueConditionals();
	}

	/**
	 * No renderer is provided.
	 * @return null
	 */
	public ListCellRenderer getRenderer()
	{
		return  null;
	}
}
