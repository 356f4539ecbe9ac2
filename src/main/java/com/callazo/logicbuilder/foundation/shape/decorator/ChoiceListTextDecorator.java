/*
 * Shows the language-specific text of the choice picked by a variable's value. getText evaluates
 * the expression for the value. It then evaluates the "definition" attribute on the same path to
 * get the choice list key, and returns the matching choice's text.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class ChoiceListTextDecorator extends VariableTextDecorator {
    public static final String NAME = "choice-list-text-decoration";
    private ChoiceLord choiceLord;

    @Override
    public String getName() {
        return NAME;
    }

    public ChoiceListTextDecorator(GlyphLord glyphLord, ChoiceLord choiceLord) {
        super(glyphLord);
        this.choiceLord = choiceLord;
    }

    protected String getText(Evaluator foundationEvaluator,ValueSetIdentifier valueSetLord) {
        String value = null;
        try {
            value = foundationEvaluator.evaluateTextValue(expression,valueSetLord);
            PathInstance definitionPath = new PathInstance(expression.getPath(),"definition");
            String definitionKey = foundationEvaluator.evaluateTextValue(definitionPath,valueSetLord);
            Choices choices = choiceLord.getChoices(definitionKey);
            // Unlike BinaryDecorator, this text is returned without the formatter or a character
            // limit.
            return choices.getChoice(value).toString(valueSetLord.getLanguageInfo());
        } catch(Exception e) {
            System.out.println("Value: "+value);
            e.printStackTrace();
            // On any failure, such as a missing list or choice, the text falls back to the
            // expression's path and attribute joined by a dot.
            return expression.getPath()+"."+expression.getAttribute();
        }
    }
}
