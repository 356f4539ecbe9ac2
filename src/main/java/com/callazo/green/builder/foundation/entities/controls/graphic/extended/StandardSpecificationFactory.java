/*
 * Builds the specification object for an extension-provided control that draws with Java2D.
 * createHTMLAndJava2DControl first checks the file version. It then creates a fresh properties
 * definition and builds an editor creator from that same definition. Both go to a new
 * StandardJava2DControlSpecification, along with the shared property converter and the caller's
 * identifiers and renderer. The three collaborators are supplied once through the constructor and
 * reused for every specification this factory makes.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.SpecificationFactory;
import com.callazo.green.addonsupport.viewbuilder.control.specification.InvalidConfigurationException;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Java2DControlSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.specification.Renderer;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinitionFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyConverter;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification.StandardJava2DControlSpecification;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditorCreator;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardControlEditorCreatorFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Factory to create the Specification object for an Extension Provided Control.
 */
public class StandardSpecificationFactory implements SpecificationFactory {
    @NotNull
    private ControlPropertiesDefinitionFactory controlPropertiesDefinitionFactory;
    @NotNull
    private StandardPropertyConverter standardPropertyConverter;
    @NotNull
    private StandardControlEditorCreatorFactory standardControlEditorCreatorFactory;


    public StandardSpecificationFactory(@NotNull ControlPropertiesDefinitionFactory controlPropertiesDefinitionFactory, @NotNull StandardPropertyConverter standardPropertyConverter, @NotNull StandardControlEditorCreatorFactory standardControlEditorCreatorFactory) {
        this.controlPropertiesDefinitionFactory = controlPropertiesDefinitionFactory;
        this.standardPropertyConverter = standardPropertyConverter;
        this.standardControlEditorCreatorFactory = standardControlEditorCreatorFactory;
    }


    public Java2DControlSpecification createHTMLAndJava2DControl(@NotNull String definitionID, @NotNull String title, @NotNull String currentControlVersion, int currentFileVersion, @NotNull Renderer renderer) {
        // Runs first, so a bad file version throws InvalidConfigurationException before any
        // definition or editor is built.
        assertValidFileVersion(currentFileVersion);

        // Each call gets its own properties definition, and the editor creator below is built from
        // this same instance, so the editor and the specification describe the same set of
        // properties.
        ControlPropertiesDefinition controlPropertiesDefinition = controlPropertiesDefinitionFactory.create();
        ControlEditorCreator controlEditorCreator = standardControlEditorCreatorFactory.create(controlPropertiesDefinition);

        // Unlike the definition and editor creator, the converter is the single instance held by
        // this factory and is shared by every specification it creates.
        return new StandardJava2DControlSpecification(definitionID, title, currentControlVersion, currentFileVersion, renderer, controlPropertiesDefinition, controlEditorCreator, standardPropertyConverter);
    }


    // File Version starts at 1.  Fail early if something isn't right.
    private void assertValidFileVersion(int fileVersion) {
        // For example, 1 or 7 passes, while 0 or -3 throws at once.
        if (fileVersion < 1)
            throw new InvalidConfigurationException("File Version must be 1 or higher.");
    }
}
