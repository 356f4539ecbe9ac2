package com.callazo.green.common.pageconversions.graphics.process.hsconditionals;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;

import org.jdom.Element;

/**
 * One hide/show conditional of a page: an expression, with one output condition for the elements
 * shown when it is true and one for those shown when it is false. Only used conditionals are
 * written to the view.
 */
public class HideShow {
    private final String expression;
    private final String trueReference;
    private final String falseReference;
    /**
     * Starts false and changes only through the setter; per the class comment, only conditionals
     * marked used are written to the view.
     */
    private boolean used = false;

    /**
     * Both references share one generated id and differ only in their suffix, e.g. an id plus
     * "-true" and the same id plus "-false".
     */
    public HideShow(String expression) {
        this.expression = expression;
        String id = OutputElementUtilities.generateId("conditional");
        this.trueReference = id + "-true";
        this.falseReference = id + "-false";
    }

    public String getExpression() {
        return expression;
    }

    public String getTrueReference() {
        return trueReference;
    }

    public String getFalseReference() {
        return falseReference;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * @return a "conditionals" element holding the true and the false condition on the expression
     */
    public Element getCjvOutputElement() {
        // The true condition is always added before the false one, and both carry the same
        // expression.
        Element conditionals = OutputElementUtilities.generateCjvElement("conditionals");
        conditionals.addContent(createCondition(trueReference, true));
        conditionals.addContent(createCondition(falseReference, false));
        return conditionals;
    }

    /**
     * show-when is the literal text "true" or "false" from String.valueOf.
     */
    private Element createCondition(String id, boolean showWhen) {
        Element condition = OutputElementUtilities.generateCjvElement("condition");
        condition.setAttribute("id", id);
        condition.setAttribute("expression", expression);
        condition.setAttribute("show-when", String.valueOf(showWhen));
        return condition;
    }
}
