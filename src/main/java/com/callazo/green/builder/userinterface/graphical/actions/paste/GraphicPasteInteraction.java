package com.callazo.green.builder.userinterface.graphical.actions.paste;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.GraphicPasteActuator;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Pastes into graphic views.
 */
public class GraphicPasteInteraction implements PasteInteraction
{
	private GraphicPasteActuator graphicPasteActuator;
	private ViewDirector viewDirector;
	private LanguageInfo lookup;

	public GraphicPasteInteraction(GraphicPasteActuator graphicPasteActuator, ViewDirector viewDirector,
					LanguageInfo lookup)
	{
		this.graphicPasteActuator = graphicPasteActuator;
		this.viewDirector = viewDirector;
		this.lookup = lookup;
	}

	public void paste(View view, boolean mergeLayers)
	{
		//if the view supports layering and its active layer is locked, then silently do nothing...
		if(view.supportsLayering() && ((LayeredView)view).getActiveLayer().isLocked())
			return;

		graphicPasteActuator.paste(view, viewDirector, lookup, mergeLayers);
	}

	/**
	 *  Gets the viewType attribute of the GraphicPasteInteraction object
	 *
	 * @return   The viewType value
	 */
	public Class getViewType()
	{
		return GraphicView.class;
	}

}
