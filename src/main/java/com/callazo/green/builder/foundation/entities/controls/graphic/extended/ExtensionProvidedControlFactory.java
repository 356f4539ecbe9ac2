package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.control.ExtensionProvidedControlActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinitionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.Java2DControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ResourceLookupAdapterFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.SerializedControlInfo;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown.UnknownControlPropertyStorage;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.viewbuilder.extension.ProvidedControlException;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionInitializer;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionLord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * depends on: action actuator which allows getting to View builders extension hooks.
 */
public class ExtensionProvidedControlFactory {
    private @NotNull ViewBuilderExtensionLord viewBuilderExtensionLord;
    /**
     * Null until first needed, then fetched lazily from the Spring context.
     */
    private @Nullable ActuatorsDirector actuatorsDirector;
    private @NotNull ControlDefinitionFactory controlDefinitionFactory;
    private @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory;

    /** public constructor that uses the spring context to lookup actuators director later */
    public ExtensionProvidedControlFactory(@NotNull ViewBuilderExtensionLord viewBuilderExtensionLord)
    {
        // do not lookup director anything in spring context if we don't have to
        this(viewBuilderExtensionLord, null, ViewBuilderExtensionInitializer.getInstance().getControlDefinitionFactory(), new ResourceLookupAdapterFactory());
    }

    /**
     * for unit test.  In production this can be null, because I can lookup.
     *
     * @param viewBuilderExtensionLord the extension lord
     * @param actuatorsDirector actuators director.
     * @param controlDefinitionFactory definitionFactory
     * @param resourceLookupAdapterFactory used to adapt property resource localizability.
     */
    public ExtensionProvidedControlFactory(@NotNull ViewBuilderExtensionLord viewBuilderExtensionLord, @Nullable ActuatorsDirector actuatorsDirector, @NotNull ControlDefinitionFactory controlDefinitionFactory, @NotNull ResourceLookupAdapterFactory resourceLookupAdapterFactory) {
        this.viewBuilderExtensionLord = viewBuilderExtensionLord;
        this.actuatorsDirector = actuatorsDirector;
        this.controlDefinitionFactory = controlDefinitionFactory;
        this.resourceLookupAdapterFactory = resourceLookupAdapterFactory;
    }

    /**
     * create a control from the control class.
     *
     * @param controlClass the control class
     * @return the control or null if not one available from the extension lord.
     */
    public ExtensionProvidedControlAdapter createControl(Class controlClass) {
        ControlDefinition controlDefinition = viewBuilderExtensionLord.getControlDefinition(controlClass);
        // Null means the extension lord knows no control for this class.
        if (controlDefinition == null) return null;

        ExtensionProvidedControlAdapter adapter = null;
        // Only Java2D definitions are supported; any other definition type gives null.
        if (controlDefinition instanceof Java2DControlDefinition)
        {
            adapter = createJava2DControl(controlDefinition);
        }

        return adapter;
    }

    private ExtensionProvidedControlAdapter createJava2DControl(ControlDefinition controlDefinition) {
        return new Java2DExtensionProvidedControl(((Java2DControlDefinition)controlDefinition), getExtensionProvidedControlActuator(), resourceLookupAdapterFactory);
    }

    private ExtensionProvidedControlActuator getExtensionProvidedControlActuator() {
        // Looked up once and cached, so later calls reuse the same director.
        if (actuatorsDirector == null) actuatorsDirector = Foundation.springContext.getBean(ActuatorsDirector.class);

        return (ExtensionProvidedControlActuator)actuatorsDirector.getActuator(ExtensionProvidedControlActuator.class);
    }

    /**
     * for use when the object is being de-serialized.
     *
     * @param controlInfo the control info
     * @param viewType the view type
     * @return the control
     */
    public ExtensionProvidedControlAdapter createControl(SerializedControlInfo controlInfo, ViewType viewType) {
        try {
            Class controlClass = viewBuilderExtensionLord.getControlClassForSerializingIn(controlInfo, viewType);
            return createControl(controlClass);
        }
        catch (ProvidedControlException ex) {
            // allow unregistered controls to be deserialized and resaved to retain data.
            return createUnknownControl(controlInfo, ex.getMessage());
        }

    }

    private ExtensionProvidedControlAdapter createUnknownControl(SerializedControlInfo controlInfo, String errorMessage) {
        ControlDefinition controlDefinition = controlDefinitionFactory.createUnknownControlDefinition(controlInfo, errorMessage);
        // This relies on the factory returning a Java2D definition for unknown controls; any other
        // type fails the cast. A fresh lookup factory is used here, not the shared field.
        return new UnknownExtensionProvidedControl((Java2DControlDefinition)controlDefinition, getExtensionProvidedControlActuator(), new ResourceLookupAdapterFactory(), new UnknownControlPropertyStorage());
    }
}
