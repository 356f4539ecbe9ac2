/*
 * Builds, once, the object graph that extension loading needs and exposes its two end products:
 * the factory that builds control specifications and the factory that turns specifications into
 * control definitions. A single eagerly created instance is held in a static field and returned by
 * getInstance, so every caller shares the same two factories. The constructor wires every
 * collaborator by hand, creating each object before those that take it. The two fields are set
 * only there.
 */
package com.callazo.viewbuilder.extension;

import com.callazo.green.addonsupport.view.control.properties.ControlPropertiesFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionUndoRedoFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.StandardSpecificationFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.CustomDataFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinitionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlIdentifierClassFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.PaletteLocationFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.PropertyToUiStateHandlerMapGenerator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.SpecificationValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourceBundleFactoryFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePackFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinitionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistantFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyConverter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.SearchableControlStorageFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.style.StyleFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking.ChangeNotifierFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking.ChangeTrackingValueChangeListenerFactory;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ChoiceBuilderFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.EditorUtilsFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardBasicEditorFactoryFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardControlEditorCreatorFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardControlEditorCreatorHelperFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing.StandardEditorUtilsHelperFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceContainerFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceUIFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.DelegatingControlFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.UndoRedoStorageFactoryFactory;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.undoredo.UndoSnapshotSchedulerFactory;

public class ViewBuilderExtensionInitializer {

    private ControlDefinitionFactory controlDefinitionFactory;
    private StandardSpecificationFactory specificationFactory;
    /**
     * Created during class initialization, which the JVM runs once per class loader, so the
     * constructor does not run twice for ordinary callers.
     */
    private static ViewBuilderExtensionInitializer viewBuilderExtensionInitializer =
            new ViewBuilderExtensionInitializer();

    /**
     * Private, so instances come only from the static field.
     */
    private ViewBuilderExtensionInitializer() {
        CustomDataFactory customDataFactory = new CustomDataFactory();
        ControlPropertiesFactory controlPropertiesFactory = new ControlPropertiesFactory();
        // Shared by both end products: passed to the specification factory and to the definition
        // factory.
        ControlPropertiesDefinitionFactory controlPropertiesDefinitionFactory =
                new ControlPropertiesDefinitionFactory();
        // Control storage is built from the properties and custom-data factories created just
        // before it, and later goes into the definition factory.
        SearchableControlStorageFactory standardControlStorageFactory =
                new SearchableControlStorageFactory(controlPropertiesFactory, customDataFactory);
        StandardPropertyConverter standardPropertyConverter = new StandardPropertyConverter();
        // Choice UI pieces feed the choice container, which feeds the editor-creator helper, which
        // together with the choice builder feeds the editor creator used by the specification
        // factory.
        ChoiceUIFactory choiceUIFactory = new ChoiceUIFactory();
        ChoiceBuilderFactory choiceBuilderFactory = new ChoiceBuilderFactory();
        ChoiceContainerFactory choiceContainerFactory = new ChoiceContainerFactory(choiceUIFactory);
        StandardControlEditorCreatorHelperFactory standardControlEditorCreatorHelperFactory =
                new StandardControlEditorCreatorHelperFactory(choiceContainerFactory);
        StandardControlEditorCreatorFactory standardControlEditorCreatorFactory =
                new StandardControlEditorCreatorFactory(standardControlEditorCreatorHelperFactory, choiceBuilderFactory);
        // First end product, built from the property definitions, the property converter and the
        // editor creator.
        specificationFactory = new StandardSpecificationFactory(controlPropertiesDefinitionFactory,
                standardPropertyConverter, standardControlEditorCreatorFactory);

        // From here the parts for the definition factory are built, starting with change tracking
        // and undo/redo.
        ControlIdentifierClassFactory controlIdentifierClassFactory = new ControlIdentifierClassFactory();
        // The change notifier gets a change-tracking listener factory and is handed to undo/redo
        // storage.
        ChangeNotifierFactory changeNotifierFactory = new ChangeNotifierFactory(new ChangeTrackingValueChangeListenerFactory());
        UndoRedoStorageFactoryFactory undoRedoStorageFactoryFactory = new UndoRedoStorageFactoryFactory(changeNotifierFactory);
        ExtensionUndoRedoFactory extensionUndoRedoFactory = new ExtensionUndoRedoFactory(new UndoSnapshotSchedulerFactory());
        // The delegating control factory joins undo/redo storage with the extension undo/redo
        // factory, which is built with an undo snapshot scheduler factory.
        DelegatingControlFactory delegatingControlFactory =
                new DelegatingControlFactory(undoRedoStorageFactoryFactory, extensionUndoRedoFactory);
        // The basic editor factory combines the delegating control factory with editor utilities,
        // a property assistant factory and a helper factory; it goes only to the definition
        // factory.
        StandardBasicEditorFactoryFactory standardBasicEditorFactoryFactory =
                new StandardBasicEditorFactoryFactory(delegatingControlFactory, new EditorUtilsFactory(),
                        new StandardPropertyAssistantFactory(), new StandardEditorUtilsHelperFactory());
        // The remaining pieces, from validator to style factory, need nothing built earlier except
        // what is constructed inline here.
        SpecificationValidator specificationValidator = new SpecificationValidator();
        ResourcePackFactory resourcePackFactory = new ResourcePackFactory(new ResourceBundleFactoryFactory());
        PropertyToUiStateHandlerMapGenerator propertyToUiStateHandlerMapGenerator = new PropertyToUiStateHandlerMapGenerator();
        PaletteLocationFactory paletteLocationFactory = new PaletteLocationFactory();
        StyleFactory styleFactory = new StyleFactory(new StyleDefaultsDirector());

        // Second end product, given nine collaborators, including the shared property-definitions
        // factory, the basic editor factory and control storage.
        controlDefinitionFactory = new ControlDefinitionFactory(paletteLocationFactory,
                controlPropertiesDefinitionFactory, standardBasicEditorFactoryFactory,
                standardControlStorageFactory, controlIdentifierClassFactory, specificationValidator,
                resourcePackFactory, propertyToUiStateHandlerMapGenerator, styleFactory);
    }

    /**
     * Same instance on every call; ExtensionLoader uses it to turn specifications into
     * definitions.
     */
    public ControlDefinitionFactory getControlDefinitionFactory() {
        return controlDefinitionFactory;
    }

    /**
     * Same instance on every call; handed to each provider to build its specifications.
     */
    public StandardSpecificationFactory getSpecificationFactory() {
        return specificationFactory;
    }

    /**
     * No lazy creation or locking is needed, because the instance already exists once the class is
     * initialized.
     */
    public static ViewBuilderExtensionInitializer getInstance() {
        return viewBuilderExtensionInitializer;
    }
}
