/*
 * A rule-based field component for images that uses a SetPointEditField as its edit field. It
 * wraps the component in a transparent WrappingPanel, with one read-only-state augmentation on the
 * left and none on the right. It turns both the sizing step and field initialisation into no-ops.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.AugmentationComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.DisplayedFieldUIAugmenter;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.WrappingPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.augmentation.readonly.EditableReadOnlyStateAugmentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

public class ImageDisplayedFieldUIComponent extends RuleBasedDisplayedFieldUIComponent
{
    /**
     * Keeps the field most recently made by createField.
     */
    private SetPointEditField field;

    public ImageDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    }

	/**
	 * The left list comes from Arrays.asList and so has a fixed size; the right list is empty.
	 */
	protected DisplayedFieldUIAugmenter createDisplayedFieldUIAugmenter(final JComponent component)
	{
		List<AugmentationComponent> leftDecorators = Arrays.asList(
				new AugmentationComponent[] {
						new EditableReadOnlyStateAugmentation(applicationLanguageInfo, true)
				});
		WrappingPanel wrappingPanel = new WrappingPanel(component);
		wrappingPanel.setOpaque(false);
		return  new DisplayedFieldUIAugmenter(component, wrappingPanel, leftDecorators, new ArrayList<AugmentationComponent>());
	}

    protected RuleBasedEditField createField()
    {
        // Each call builds a new field and replaces the stored one.
        field = new SetPointEditField();
        return field;
    }

    /**
     * Empty, so no size is applied for this component.
     */
    protected void setSize()
    {
    }

    protected void initializeField()
    {
        // Overridden to do nothing
    }
}
