/*
 * Handles the choice-list form of the variable text decorator. createDecorator builds a
 * ChoiceListTextDecorator from the shared GlyphLordPlus instance and the given ChoiceLord.
 * postRead adds nothing, and postWrite only renames the element to "choice-list-text-decoration",
 * the key DecoratorDOMReaderWriterLord uses to route that element back here.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.shape.decorator.ChoiceListTextDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableTextDecorator;

import org.jdom.Element;

public class ChoiceListTextDecoratorReaderWriter extends VariableTextDecoratorReaderWriter {

    private ChoiceLord choiceLord;

    public ChoiceListTextDecoratorReaderWriter(ChoiceLord choiceLord) {
        this.choiceLord = choiceLord;
    }

    @Override
    protected VariableTextDecorator createDecorator() {
        return new ChoiceListTextDecorator(GlyphLordPlus.getInstance(), choiceLord);
    }

    @Override
    protected void postRead(Element element, VariableTextDecorator decoratorComponent) {

    }

    @Override
    protected void postWrite(Element element, VariableTextDecorator decoratorComponent) {
        element.setName("choice-list-text-decoration");
    }
}
