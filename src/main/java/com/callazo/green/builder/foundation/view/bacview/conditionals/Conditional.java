package com.callazo.green.builder.foundation.view.bacview.conditionals;

import java.awt.Color;

/**
 * Describes the BACview on-screen conditional behavior. A conditional would normally describe in combination with
 * the logic whether or not an on-screen element such as a button would be rendered
 * or enabled or other behavioral or display related characteristics of the on-screen element.
 */
public interface Conditional {

    /**
     * Set the expression.
     *
     * @param expression the expression, e.g. Sys.Exec.IsAdminLevel
     */
    void setExpression(String expression);

    /**
     * Return the expression.
     *
     * @return expression
     */
    String getExpression();

    /**
     * Set the color associated with the conditional for UI purposes.
     *
     * @param color the color to be used by the UI for representing this..
     */
    void setColor(Color color);

    /**
     * Gets the color associated with the conditional for UI purposes.
     */
    Color getColor();

    /**
     * Get the id of this conditional.
     * @return The id, if set.
     */
    String getId();

    /**
     * Sets the id of the conditional.
     *
     * @param id The conditional identifier.
     */
    void setId(String id);

    /**
     * Returns a copy of the conditional.
     */
    Conditional copy();

    /**
     * Updates a conditional with the specified conditional values.
     *
     * @param conditional used as the values to replaces the current values of this conditional.
     */
    void update(Conditional conditional);

    /**
     * Returns whether or not this conditional is equivilent to another.
     * @param conditional to be compared.
     */
    boolean isEqual(Conditional conditional);

    /**
     * Get the true expression offset.
     *
     * @return expression offset.
     */
    int getTrueExpressionOffset();

    /**
     * Sets the true expression offset.
     *
     * @param trueExpressionOffset to be set.
     */
    void setTrueExpressionOffset(int trueExpressionOffset);

    /**
     * Get the false expression offset.
     *
     * @return expression offset.
     */
    int getFalseExpressionOffset();

    /**
     * Sets the false expression offset.
     *
     * @param falseExpressionOffset to be set.
     */
    void setFalseExpressionOffset(int falseExpressionOffset);

    /**
     * Sets detail description which may be supplied optionally.
     *
     * @param detailedDescription that is to be set.
     */
    void setDetailDescription(String detailedDescription);

    /**
     * Gets detail description for the conditional which my be optionally supplied by the conditional implementor.
     *
     * @return the detailed description if available.
     *
     * @see {@link #setDetailDescription(String)}
     */
    String getDetailDescription();

    /**
     * Returns if a conditional is a one supplied by System or user added.
     *
     * @return true if is a system conditional.
     */
    boolean isSystemConditional();


}
