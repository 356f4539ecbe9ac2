/*
 * Holds the extension lord and the extension control factory and builds one
 * ControlFactoryAssistant per call for a given built-in class list and view type.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette;

import com.callazo.green.builder.common.arrangement.ItemCollectionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlFactory;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionLord;

import java.util.List;

public class ControlFactoryAssistantFactory {
    private ViewBuilderExtensionLord viewBuilderExtensionLord;
    private ExtensionProvidedControlFactory extensionProvidedControlFactory;

    public ControlFactoryAssistantFactory(ViewBuilderExtensionLord viewBuilderExtensionLord, ExtensionProvidedControlFactory extensionProvidedControlFactory) {
        this.viewBuilderExtensionLord = viewBuilderExtensionLord;
        this.extensionProvidedControlFactory = extensionProvidedControlFactory;
    }

    public ControlFactoryAssistant create(List<Class> hardCodedControlClasses, ViewType viewType) {
        // Each assistant gets a new ItemCollectionFactory, while every assistant made here shares
        // the two injected collaborators.
        return new ControlFactoryAssistant(viewBuilderExtensionLord, extensionProvidedControlFactory, new ItemCollectionFactory<ControlPaletteItem>(), hardCodedControlClasses, viewType);
    }
}
