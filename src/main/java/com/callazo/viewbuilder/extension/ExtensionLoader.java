/*
 * Turns each control provider into the control entries it contributes. For a provider, the
 * specification factory builds its control specifications. One upgrade specification, filled by
 * the provider, hands each of them the upgrade tasks for its definition ID. The control definition
 * factory then turns each one into a ControlDefinition, wrapped with its provider and extension.
 * Every result is also put into the class-to-control map passed in, keyed by the definition's
 * control identifier class, so that map is shared, mutated state. A specification that throws an
 * Error while being converted is printed and left out, while the rest are kept.
 */
package com.callazo.viewbuilder.extension;

import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StandardUpgradeSpecification;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StandardUpgradeSpecificationFactory;
import com.callazo.green.addonsupport.viewbuilder.control.ControlProvider;
import com.callazo.green.addonsupport.viewbuilder.control.specification.ControlSpecification;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.StandardSpecificationFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinitionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification.InternalControlSpecification;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.impl.loader.AbstractExtensionLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExtensionLoader extends AbstractExtensionLoader<ControlProvider, ExtensionControlInfo> {

    private final StandardSpecificationFactory specificationFactory;
    private final ControlDefinitionFactory controlDefinitionFactory;
    /**
     * Map supplied by the caller and written to, not copied; a later definition with the same
     * identifier class replaces the earlier entry.
     */
    private HashMap<Class, ExtensionControlInfo> classToControlMap;
    private StandardUpgradeSpecificationFactory standardUpgradeSpecificationFactory;

    public ExtensionLoader(StandardSpecificationFactory specificationFactory,
                           ControlDefinitionFactory controlDefinitionFactory,
                           HashMap<Class, ExtensionControlInfo> classToControlMap,
                           StandardUpgradeSpecificationFactory standardUpgradeSpecificationFactory) {
        this.specificationFactory = specificationFactory;
        this.controlDefinitionFactory = controlDefinitionFactory;
        this.classToControlMap = classToControlMap;
        this.standardUpgradeSpecificationFactory = standardUpgradeSpecificationFactory;
    }

    /**
     * Upgrade tasks are attached before conversion, so every specification already carries them
     * when it is handed to the definition factory.
     */
    @Override
    @NotNull
    protected List<? extends ExtensionControlInfo> extractProvidedObjects(ControlProvider controlProvider,
                                                                          ExtensionProviderList<ControlProvider> extensionProviderList) {
        List<? extends ControlSpecification> controlSpecifications = controlProvider.buildControlSpecifications(specificationFactory);
        extractUpgradeTasks(controlProvider, controlSpecifications);
        return convertSpecificationsToControlDefinitions(controlProvider, controlSpecifications, extensionProviderList);
    }

    private void extractUpgradeTasks(ControlProvider controlProvider,
                                     List<? extends ControlSpecification> controlSpecifications) {
        // One upgrade specification per provider; each control picks out its own tasks from it by
        // definition ID.
        StandardUpgradeSpecification upgradeSpecification = getPopulatedUpgradeSpecification(controlProvider);
        for (ControlSpecification controlSpecification : controlSpecifications) {
            // The cast assumes every specification from the provider is an
            // InternalControlSpecification; an empty list attaches nothing.
            setUpgradeTasksForInternalSpecification((InternalControlSpecification) controlSpecification, upgradeSpecification);
        }
    }

    @NotNull
    private StandardUpgradeSpecification getPopulatedUpgradeSpecification(ControlProvider controlProvider) {
        StandardUpgradeSpecification upgradeSpecification = standardUpgradeSpecificationFactory.create();
        controlProvider.populateUpgradeTasks(upgradeSpecification);
        return upgradeSpecification;
    }

    private void setUpgradeTasksForInternalSpecification(InternalControlSpecification controlSpecification,
                                                         StandardUpgradeSpecification upgradeSpecification) {
        // All tasks the provider registered for this definition ID, keyed by Integer.
        Map<Integer, SingleVersionUpgradeTask> allUpgradeTasks =
                upgradeSpecification.getAllUpgradeTasks(controlSpecification.getDefinitionID());
        controlSpecification.setAllUpgradeTasks(allUpgradeTasks);
    }

    private List<? extends ExtensionControlInfo> convertSpecificationsToControlDefinitions(
            ControlProvider controlProvider, List<? extends ControlSpecification> controlSpecifications,
            ExtensionProviderList<ControlProvider> extensionProviderList) {
        List<ExtensionControlInfo> extensions = new ArrayList<>();
        for (ControlSpecification controlSpecification : controlSpecifications) {
            try {
                ExtensionControlInfo extensionControlInfo = convertSingleSpecificationToControlDefinition(controlProvider,
                        (InternalControlSpecification) controlSpecification, extensionProviderList);
                extensions.add(extensionControlInfo);
            } catch (Error e) {
                e.printStackTrace();
            }
        }
        return extensions;
    }

    private ExtensionControlInfo convertSingleSpecificationToControlDefinition(
            ControlProvider controlProvider, InternalControlSpecification controlSpecification,
            ExtensionProviderList<ControlProvider> extensionProviderList) {
        Extension providerExtension = extensionProviderList.getProviderExtension(controlProvider);
        // The definition receives the provider's class loader, the extension's name and source
        // file, and a flag that is true only for addon-type extensions.
        ControlDefinition controlDefinition = controlDefinitionFactory.createControlDefinition(controlSpecification,
                controlProvider.getClass().getClassLoader(), providerExtension.getName(),
                providerExtension.getSourceFile(),
                providerExtension.getType() == Extension.Type.addon);
        ExtensionControlInfo extensionControlInfo = new ExtensionControlInfo(controlDefinition, controlProvider, providerExtension);
        // Entries are written as each specification converts, so ones converted before a later
        // failure stay in the map.
        classToControlMap.put(controlDefinition.getControlIdentifierClass(), extensionControlInfo);
        return extensionControlInfo;
    }
}
