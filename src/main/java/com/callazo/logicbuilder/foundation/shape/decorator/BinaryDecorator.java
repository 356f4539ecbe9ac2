/*
 * Turns the on/off state of an expression into display text for a shape. getText evaluates the
 * inherited expression and reads "1" or "true" as on; any other text is off. The text then comes
 * from one of two places. With no type path, or with a type that evaluates to USER_DEFINED_VALUE,
 * it comes from the active or inactive text path. Otherwise it comes from a choice list named by
 * the type value, keyed by "true" or "false" and rendered in the current language. The result
 * passes through the inherited formatter with the character limit.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class BinaryDecorator extends VariableTextDecorator {
    public static final String NAME = "binary-decoration";
    private Path activeTextPath;
    private Path inactiveTextPath;
    private Path typePath;
    private ChoiceLord choiceLord;
    /**
     * A type value equal to this means the text comes from the active and inactive text paths
     * instead of a choice list.
     */
    public static final String USER_DEFINED_VALUE = "~parent/State_Text";
    /**
     * This prefix is removed before the choice list lookup, so "#CommonUI/X" and "X" name the same
     * list.
     */
    public static final String COMMON_UI_PREFIX = "#CommonUI/";

    public String getName() {
        return NAME;
    }

    public BinaryDecorator(GlyphLord glyphLord,ChoiceLord choiceLord) {
        super(glyphLord);
        this.choiceLord = choiceLord;
    }

    protected String getText(Evaluator evaluator,ValueSetIdentifier valueSetLord) {
        String defaultValueText = null;
        try {
            defaultValueText = evaluator.evaluateTextValue(expression,valueSetLord);
            boolean defaultValue = false;
            // the default value may be 0 or 1 or true or false
            if (defaultValueText.equals("1") || defaultValueText.equals("true")) {
                defaultValue = true;
            }

            String returnValue;
            if (typePath == null) {
                returnValue = getTextFromActiveInactiveFields(defaultValue, evaluator,valueSetLord);
            } else {
                String typeValue = evaluator.evaluateTextValue(typePath,valueSetLord);
                if(typeValue == null) {
                    // A null type value returns this literal without going through the formatter.
                    return "Error";
                }
                
                if (typeValue.equals(USER_DEFINED_VALUE)) {
                    // get the text from the active inactive fields.
                    returnValue = getTextFromActiveInactiveFields(defaultValue,evaluator,valueSetLord);
                } else {
                    if (typeValue.startsWith(COMMON_UI_PREFIX)) {
                        typeValue = typeValue.substring(COMMON_UI_PREFIX.length());
                    }
                    Choices choices = choiceLord.getChoices(typeValue);

                    // Boolean.toString gives "true" or "false", so the choice list must key its
                    // entries by those strings; for example, a default text of "1" looks up
                    // "true".
                    String booleanValue = Boolean.valueOf(defaultValue).toString();
                    Choice choice = choices.getChoice(booleanValue);

                    if (choice != null) {
                        returnValue = choice.toString(valueSetLord.getLanguageInfo());
                    } else {
                        // With no matching choice, the prefix-stripped type value itself is shown.
                        returnValue = typeValue;
                    }
                }
            }
            return formatter.format(returnValue,evaluator,valueSetLord,maximumNumberOfCharacters);
        } catch(Exception e) {
            // Any exception thrown while evaluating, looking up or formatting is logged to
            // standard output with the evaluator and the default text, and the raw expression
            // string is returned in place of text.
            System.out.println("BinaryDecorator Exception. Value: '"+defaultValueText+"'. Expression: '"+expression+"'. Evaluator: "+evaluator);
            if (valueSetLord.getLanguageInfo() == null) {
                System.out.println("LanguageInfo is null!");
            }
            e.printStackTrace();
            return expression.toString();
        }
    }

    /**
     * Picks activeTextPath when the value is on and inactiveTextPath when it is off, and evaluates
     * that path with the same evaluator and value set.
     */
    private String getTextFromActiveInactiveFields(boolean defaultValue, Evaluator evaluator, ValueSetIdentifier valueSetLord) {
        Path pathToUse;
        if(defaultValue) {
            pathToUse =  activeTextPath;
        } else {
            pathToUse =  inactiveTextPath;
        }
        return evaluator.evaluateTextValue(pathToUse,valueSetLord);
    }

    public Path getActiveTextPath() {
        return activeTextPath;
    }

    public void setActiveTextPath(Path activeTextPath) {
        this.activeTextPath = activeTextPath;
    }

    public Path getInactiveTextPath() {
        return inactiveTextPath;
    }

    public void setInactiveTextPath(Path inactiveTextPath) {
        this.inactiveTextPath = inactiveTextPath;
    }

    public Path getTypePath() {
        return typePath;
    }

    public void setTypePath(Path typePath) {
        this.typePath = typePath;
    }

    /**
     * Despite their names, these two accessors read and write the inherited expression that
     * getText evaluates for the on/off state.
     */
    public Path getDefaultValue() {
        return expression;
    }

    public void setDefaultValue(Path defaultValue) {
        this.expression = defaultValue;
    }

    public boolean isDisplayedOnLogicPageBackground() {
        return false;
    }


}
