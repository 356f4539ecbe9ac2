package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.foundation.entities.ResourceDirector;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

/**
 * Picks either the true or the false branch of the definition by evaluating its operators, and
 * renders the chosen parts side by side.
 */
public class Expression extends SegmentPartAbstract
{
    private Vector partsList = new Vector();

    public List getParts() {
        return partsList;
    }

    public Expression(Element partDefinition, HashMap previewValues, ResourceDirector resourceDirector, boolean oldStyling) {
        super(partDefinition, previewValues);
        init(resourceDirector, oldStyling);
    }

    protected void init(ResourceDirector resourceDirector, boolean oldStyling) {

        boolean evaluation_result = evaluate();

        Element resultingElement = getResult(evaluation_result);

        if (resultingElement != null) {
            partsList = SegmentHelper.getParts(resultingElement, previewValues, resourceDirector, oldStyling);
            actualSize = SegmentHelper.getNeededBufferSize(partsList);
        }
    }

    /**
     * Evaluated strictly left to right with no precedence: each operator combines with the running
     * result through the preceding conjunction, AND by default. "a OR b AND c" gives (a || b) &&
     * c. With no operators the result is true.
     */
    public boolean evaluate() {

        boolean ANDtheResult = true;
        boolean result = true;      // assume the expression is true until otherwise

        if (partDefinition != null) {

            List children = partDefinition.getChildren();      // get all conjunctions and operators
            boolean currentEvaluation = true;

            for (int index = 0; index < children.size(); index++) {
                Element child = (Element) children.get(index);

                if (isOperator(child)) {
                    currentEvaluation = evaluateOperator(child);

                    if (ANDtheResult) {
                        result = result && currentEvaluation;
                    }
                    else {
                        result = result || currentEvaluation;
                    }

                    // A conjunction applies only to the next operator; after that the default goes
                    // back to AND.
                    ANDtheResult = true;
                }
                else if (isConjunction(child)) {
                    ANDtheResult = continueToAnding(child);
                }
            }
        }

        return result;
    }


    /**
     * Needs at least two operand children; with fewer, or with an unknown operator name, the
     * result is false. Extra operands are ignored, and null operand values compare as empty
     * strings.
     */
    public boolean evaluateOperator(Element operator) {

        boolean result = false;

        List operandList = operator.getChildren(Preview.EXPRESSION_OPERAND_ELEMENT);

        if (operandList.size() > 1) {
            String operand1 = getOperandValue((Element) operandList.get(0));
            String operand2 = getOperandValue((Element) operandList.get(1));

            if (operand1 == null) {
                operand1 = "";
            }

            if (operand2 == null) {
                operand2 = "";
            }

            if (operator.getName().equals(Preview.EXPRESSION_EQUAL_OPERATOR_ELEMENT)) {
                result = equals(operand1, operand2);
            }
            else if (operator.getName().equals(Preview.EXPRESSION_GREATER_THAN_OPERATOR_ELEMENT)) {
                result = greaterThan(operand1, operand2);
            }
            else if (operator.getName().equals(Preview.EXPRESSION_LESS_THAN_OPERATOR_ELEMENT)) {
                result = lessThan(operand1, operand2);
            }
        }

        return result;
    }


    /**
     * Anything other than an Or element counts as AND.
     */
    public boolean continueToAnding(Element conjunction) {
        if (conjunction.getName().equals(Preview.EXPRESSION_OR_CONJUNCTION_ELEMENT)) {
            return false;
        }

        return true;
    }

    @Override
    public void renderPreview(Graphics2D g2D)
    {
        for (int index = 0; index < partsList.size(); index++)
        {
            SegmentPart part = (SegmentPart) partsList.get(index);
            part.renderPreview(g2D);
            // Each part moves the origin right by its width, so the graphics ends up translated by
            // the total width.
            g2D.translate(part.getRenderedSize().width, 0);
        }
    }

    /**
     * Null when the chosen branch is absent; init then keeps the empty parts list.
     */
    public Element getResult(boolean resultType) {

        if (resultType) {
            return partDefinition.getChild(Preview.EXPRESSION_TRUE_ELEMENT);
        }
        else {
            return partDefinition.getChild(Preview.EXPRESSION_FALSE_ELEMENT);
        }
    }

    /////////////////////////////////////////
    ////////////// UTILITIES


    /**
     * Determines if the element passed in is an operator element
     * within an expression.
     * @param isOperator	The element to be tested. Possible operators
     * include the equal, greaterthan, and lessthan elements.
     * @return true if this is a recognized operator, false otherwise.
     */
    private static boolean isOperator(Element isOperator) {

        if (isOperator == null) {
            return false;
        }

        if (isOperator.getName().equals(Preview.EXPRESSION_EQUAL_OPERATOR_ELEMENT) ||
                        isOperator.getName().equals(Preview.EXPRESSION_GREATER_THAN_OPERATOR_ELEMENT) ||
                        isOperator.getName().equals(Preview.EXPRESSION_LESS_THAN_OPERATOR_ELEMENT)) {

            return true;
        }

        return false;
    }


    /**
     * Determines if the element passed in is a conjunction element
     * within an expression.
     * @param isConjunction	The element to be tested. It must be either
     * an And or an Or element, in order to be valid.
     * @return true if this is a recognized conjunction, false otherwise.
     */
    private static boolean isConjunction(Element isConjunction) {

        if (isConjunction != null) {
            if (isConjunction.getName().equals(Preview.EXPRESSION_AND_CONJUNCTION_ELEMENT)) {
                return true;
            }

            if (isConjunction.getName().equals(Preview.EXPRESSION_OR_CONJUNCTION_ELEMENT)) {
                return true;
            }
        }

        return false;
    }



    /**
     * Calculates if operand1 equals operand2. Uses a float
     * conversion, if possible. Otherwise does string comparison.
     *
     * @param operand1		the first operand, as a String to be converted
     * to a float in necessary.
     * @param operand2		the second operand, as a String to be converted
     * to a float if necessary.
     * @return true if the first operand is equivalent to the second.
     * false otherwise.
     */
    private boolean equals(String operand1, String operand2) {

        boolean result = false;

        if (isNumeric(operand1) && isNumeric(operand2)) {
            Float operand1Float = Float.valueOf(operand1);
            Float operand2Float = Float.valueOf(operand2);
            // Numeric comparison treats "1.0" and "1" as equal, which plain string comparison
            // would not.
            result = operand1Float.compareTo(operand2Float) == 0;
        }
        else {
            result = operand1.compareTo(operand2) == 0;
        }

        return result;
    }


    /**
     * Calculates if operand1 is greater than operand2. Uses
     * a float conversion, if possible. Otherwise does string
     * comparison.
     *
     * @param operand1		the first operand, as a String to be converted
     * to a float in necessary.
     * @param operand2		the second operand, as a String to be converted
     * to a float if necessary.
     * @return true if the first operand is greater than the second (by
     * whatever evaluation happened. false otherwise.
     */
    private boolean greaterThan(String operand1, String operand2) {

        boolean result = false;

        if (isNumeric(operand1) && isNumeric(operand2)) {
            Float operand1Float = Float.valueOf(operand1);
            Float operand2Float = Float.valueOf(operand2);
            // Float.compareTo only promises a sign, not exactly 1; the string branch tests the
            // sign.
            result = operand1Float.compareTo(operand2Float) == 1;
        }
        else {
            // String comparison is lexicographic, so "9" is greater than "10" when either side is
            // not numeric.
            result = operand1.compareTo(operand2) > 0;
        }
        return result;
    }


    /**
     * Calculates if operand1 is less than operand2. Uses a float
     * conversion, if possible. Otherwise does string comparison.
     *
     * @param operand1		the first operand, as a String to be converted
     * to a float in necessary.
     * @param operand2		the second operand, as a String to be converted
     * to a float if necessary.
     * @return true if the first operand is less than the second (by
     * whatever evaluation happened. false otherwise.
     */
    private boolean lessThan(String operand1, String operand2) {

        boolean result = false;

        if (isNumeric(operand1) && isNumeric(operand2)) {
            Float operand1Float = Float.valueOf(operand1);
            Float operand2Float = Float.valueOf(operand2);
            // As with greaterThan, this relies on compareTo returning exactly -1.
            result = operand1Float.compareTo(operand2Float) == -1;
        }
        else {
            result = operand1.compareTo(operand2) < 0;
        }


        return result;
    }
}
