/*
 * Base for shape kinds that lay out a microblock body and its receptacles. Each instance has a
 * type name, which toString returns and PrimitiveShapeConstants.getShape matches against. Each
 * also has a skin set from outside. Subclasses supply generate for layout and getMicroblockSkin
 * for drawing.
 */
package com.callazo.logicbuilder.foundation.shape.primitives;

import com.callazo.logicbuilder.foundation.interfaces.GeneratorAssistant;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.util.List;

public abstract class PrimitiveShape {
    protected String type;
    /**
     * Null until setMicroblockSkin runs; PrimitiveShapeConstants sets it for its registered
     * shapes.
     */
    protected MicroblockSkin skin;

    public PrimitiveShape(String type) {
        this.type = type;
    }

    public String toString() {
        return type;
    }

    abstract public ShapeInformation generate(GeneratorAssistant generatorAssistant, List<ReceptacleDefinition> receptacleDefinitions,
                                              List<ReceptacleDefinition> outputReceptacleDefinitions, Dimension minimumSize,
                                              Dimension offset, List<DecoratorComponent> activeDecorators, ValueSetIdentifier valueSetIdentifier);

    abstract public MicroblockSkin getMicroblockSkin();

    public void setMicroblockSkin(MicroblockSkin skin) {
        this.skin = skin;
    }
}
