package com.callazo.green.builder.userinterface.graphical.actions.paste;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.GraphicPasteActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Pastes into a view of the given type using the graphic paste actuator.
 */
public class ExpressPasteInteraction implements PasteInteraction
{
	private GraphicPasteActuator graphicPasteActuator;
	private Class viewClass;
	private ViewDirector viewDirector;
	private LanguageInfo lookup;

	public ExpressPasteInteraction(GraphicPasteActuator graphicPasteActuator, Class viewClass, ViewDirector viewDirector,
					LanguageInfo lookup)
	{
		this.graphicPasteActuator = graphicPasteActuator;
		this.viewClass = viewClass;
		this.viewDirector = viewDirector;
		this.lookup = lookup;
	}

	/**
	 * Unlike GraphicPasteInteraction, there is no locked layer check before pasting.
	 */
	public void paste(View view, boolean mergeLayers)
	{
		graphicPasteActuator.paste(view, viewDirector, lookup, mergeLayers);
	}

	/**
	 *  Gets the viewType attribute of the ExpressPasteInteraction object
	 *
	 * @return   The viewType value
	 */
	public Class getViewType()
	{
		return viewClass;
	}

}
