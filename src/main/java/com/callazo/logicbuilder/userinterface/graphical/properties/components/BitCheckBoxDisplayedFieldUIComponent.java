/*
 * Stores the checkbox state as "1" for checked and "0" for unchecked, instead of the base class's
 * Boolean strings. Only the exact value "1" reads as checked, so null, "true" or "01" all show
 * unchecked.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;

public class BitCheckBoxDisplayedFieldUIComponent extends CheckBoxDisplayedFieldUIComponent
{
	public BitCheckBoxDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
												ExternalPopupAssistant externalPopupAssistant)
	{
		super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
	}

	@Override
	protected boolean getValueToStoreInCheckBoxFromDisplayedField()
	{
		return "1".equals(displayedField.getValue());
	}

	@Override
	protected String getValueToStoreInDisplayedFieldFromCheckBox(boolean valueAsBoolean)
	{
		return (valueAsBoolean ? "1" : "0");
	}

}
