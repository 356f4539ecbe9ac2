package com.callazo.viewbuilder.extension;

import com.callazo.green.addonsupport.impl.shared.extension.SharedApiInitializationCompleteListener;
import com.callazo.green.addonsupport.viewbuilder.control.ControlProvider;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.SerializedControlInfo;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.impl.loader.BasicExtensionLord;
import com.callazo.green.webserver.WebserverSettingsManagerExtensionEnabler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The extension lord is a singleton that manages the live connection to any
 * extensions providing controls.
 *
 */
public class ViewBuilderExtensionLord extends BasicExtensionLord<ControlProvider, ExtensionControlInfo> {
    private static ViewBuilderExtensionLord instance;
    private HashMap<Class, ExtensionControlInfo> classToControlMap = new HashMap<>();

    public static ViewBuilderExtensionLord getInstance()
    {
        // Lazily created on first call with no synchronization, so concurrent first calls can each
        // construct an instance.
        if (instance == null)
            instance = new ViewBuilderExtensionLord();
        return instance;
    }

    public ViewBuilderExtensionLord() {
        super("viewbuilder", ControlProvider.class, "control-provider", new ViewBuilderExtensionLoaderFactory(), new WebserverSettingsManagerExtensionEnabler(), new SharedApiInitializationCompleteListener());
    }

    @Override
    public void initialize()
    {
        super.initialize();
    }


    /**
     * Replaces the map with a new empty one and hands it back so the caller can fill it; earlier
     * references keep the old map.
     */
    HashMap<Class, ExtensionControlInfo> repopulateClassToControlMap()
    {
        classToControlMap = new HashMap<>();

        return classToControlMap;
    }

    /**
     * Get control provider for use in the view builder.
     *
     * @param extensionName name registered with the lord
     * @return control provider (or null if not available).
     */
    public ControlProvider getControlProvider(String extensionName)
    {
        // An unknown or unstarted extension name passes through as whatever the manager returns,
        // and the provider lookup decides the null result.
        return getControlProvider(findExtension(extensionName));
    }

    private ControlProvider getControlProvider(Extension extension)
    {
        return extensionProviderList.getProvider(extension);
    }

    // A leading underscore marks a built-in extension; otherwise it is an add-on.
    private Extension findExtension(String name)
    {
        // For example "_foo" is looked up as built-in extension "foo", while "foo" is looked up as
        // add-on "foo".
        Extension.Type type = name.startsWith("_") ? Extension.Type.builtin : Extension.Type.addon;
        if (type == Extension.Type.builtin)
            name = name.substring(1);

        return ExtensionManager.getStartedExtension(type, name);
    }

    public ControlDefinition getControlDefinition(Class controlClass)
    {
        // Lookup uses the exact class key, so a subclass of a registered control class returns
        // null.
        ExtensionControlInfo extensionControlInfo = classToControlMap.get(controlClass);

        if (extensionControlInfo == null)
            return null;

        return extensionControlInfo.getControlDefinition();
    }


    /**
     * Return the list of control definitions that support the view type.
     *
     * @param viewType the view type
     * @return the control definitions supporting the view type
     */
    public List<ControlDefinition> getControlDefinitions(ViewType viewType)
    {
        ArrayList<ControlDefinition> controlDefinitions = new ArrayList<ControlDefinition>();

        // The order of the result follows HashMap iteration order, not registration order.
        for (ExtensionControlInfo holder: classToControlMap.values())
        {
            if (holder.getControlDefinition().supports(viewType)) {
                controlDefinitions.add(holder.getControlDefinition());
            }
        }

        return controlDefinitions;
    }

    /**
     * Return all controls (Class type) that could be required for the view type.
     *
     * @param viewType view type to use for select the list of controls
     * @return list of controls (Class type) that might be required...
     */
    public List<Class<?>> getControlClassesForViewType(final ViewType viewType)
    {
        // The converter returns null for controls that do not support the view type; whether those
        // nulls stay in the list depends on ListUtil.convert.
        return ListUtil.convert(new LinkedList<ExtensionControlInfo>(classToControlMap.values()), new ListUtil.Converter<ExtensionControlInfo, Class<?>>()
        {
            @Override
            public Class convert(ExtensionControlInfo source)
            {
                if(source.getControlDefinition().supports(viewType))
                    return source.getControlDefinition().getControlIdentifierClass();
                return null;
            }
        });
    }

    /**
     * Get the control class that shows the supplied control for the same view type as the input view.
     *
     * @param controlInfo associated with a control to be inserted that may be from an extension.
     * @param viewType view type the control must support.
     * @return control class that implements controlIdentifier
     */
    public Class getControlClassForSerializingIn(SerializedControlInfo controlInfo, ViewType viewType)
        throws ProvidedControlException
    {
        // The checks run in a fixed order: provider, then control, then view type, then version;
        // the first failure throws and later checks are not reached.
        ControlProvider controlProvider = getControlProvider(controlInfo.getExtensionName());

        if (controlProvider == null)
            return throwMissingAddOnException(controlInfo);

        ExtensionControlInfo extensionControlInfo = getControlDescriptionHolder(controlProvider, controlInfo.getControlDefinitionID());

        if (extensionControlInfo == null)
            return throwMissingControlException(controlInfo);

        if (!extensionControlInfo.getControlDefinition().supports(viewType))
            return throwControlDoesNotSupportViewTypeException(controlInfo, viewType);

        // A control can read files at or below its own version. For example a definition at
        // version 3 accepts a file written at 2 or 3 and rejects one written at 4.
        if (extensionControlInfo.getControlDefinition().getCurrentFileVersion() < controlInfo.getReadFileVersion())
            return throwIncompatibleControlVersionException(controlInfo);

        return extensionControlInfo.getControlDefinition().getControlIdentifierClass();
    }

    /**
     * Declared to return Class so callers can write "return throw...(...)"; it always throws and
     * never returns.
     */
    private Class throwMissingAddOnException(SerializedControlInfo controlInfo) throws ProvidedControlException
    {
        String errorMessage = "Missing " + getDescriptionAndExtensionName(controlInfo.getExtensionName()) + " for control " +
            "'" + controlInfo.getControlDefinitionID() + "' version " + controlInfo.getCurrentVersion() + ". Install the Add-on to edit this control.";
        throw new ProvidedControlException(errorMessage, controlInfo);
    }

    private Class throwMissingControlException(SerializedControlInfo controlInfo) throws ProvidedControlException
    {
        String errorMessage = getDescriptionAndExtensionName(controlInfo.getExtensionName()) + " does not provide control '" +
            controlInfo.getControlDefinitionID() + "' version: " + controlInfo.getCurrentVersion() + ".";
        throw new ProvidedControlException(errorMessage, controlInfo);
    }

    private Class throwControlDoesNotSupportViewTypeException(SerializedControlInfo controlInfo, ViewType viewType) throws ProvidedControlException
    {
        String errorMessage = getDescriptionAndExtensionName(controlInfo.getExtensionName()) + " does not provide control '" +
            controlInfo.getControlDefinitionID() + "' for this view type. (" +viewType+ ").";
        throw new ProvidedControlException(errorMessage, controlInfo);
    }

    private Class throwIncompatibleControlVersionException(SerializedControlInfo controlInfo) throws ProvidedControlException
    {
        String errorMessage = "Requires " + getDescriptionAndExtensionName(controlInfo.getExtensionName()) + " version " +
            controlInfo.getCurrentVersion() + " to edit.";
        throw new ProvidedControlException(errorMessage, controlInfo);
    }

    private ExtensionControlInfo getControlDescriptionHolder(@NotNull ControlProvider controlProvider, @NotNull String controlID)
    {
        // Matching is by provider identity and definition ID, so the same ID from two different
        // providers is kept apart.
        for (ExtensionControlInfo controlDescriptionHolder: classToControlMap.values())
        {
            if(controlDescriptionHolder.getControlProvider() == controlProvider &&
               controlDescriptionHolder.getControlDefinition().getDefinitionID().equals(controlID))
                return controlDescriptionHolder;
        }

        return null;
    }
}
