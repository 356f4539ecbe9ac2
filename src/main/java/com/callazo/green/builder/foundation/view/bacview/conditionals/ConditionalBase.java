/*
 * Holds the state that every conditional implementation shares: expression, id, color, a system
 * flag, an optional detail description and the true and false expression offsets, each kept in a
 * plain field behind a getter and setter. Subclasses supply isEqual, copy and update, and use the
 * protected helpers to move base fields across. copy(Conditional) takes expression, id and color,
 * while updateBase takes only the expression. toString returns the expression, so it is null until
 * one is set.
 */
package com.callazo.green.builder.foundation.view.bacview.conditionals;

import java.awt.Color;

public abstract class ConditionalBase implements Conditional {
    private String expression;

    @Override
    public String getExpression() {
        return this.expression;
    }

    @Override
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Starting color of each new instance. This value is not in the director's fixed palette, so
     * ConditionalsDirector.addConditional usually swaps it for a palette color.
     */
    private static Color DEFAULT_COLOR = new Color(119, 229, 228);

    /**
     * Only code in this package can set this flag, because the setter has package access.
     * ConditionalsDirector uses it to mark its two built-in conditionals.
     */
    private boolean isSystemConditional = false;

    /**
     * Returns true if is a system conditional.
     *
     * @return true if is a system conditional.
     */
    @Override
    public boolean isSystemConditional(){
        return this.isSystemConditional;
    }

    /**
     * Sets the conditional as a system conditional.
     *
     * @param isSystemConditional true to mark as a system conditional.
     */
    void setIsSystemConditional(boolean isSystemConditional){
        this.isSystemConditional = isSystemConditional;
    }

    private Color color = ConditionalBase.DEFAULT_COLOR;

    @Override
    public Color getColor() {
        return this.color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    private String id;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString(){
        return this.expression;
    }

    /**
     * Copy base properties.
     * @param conditional to be copied.
     */
    protected void copy(Conditional conditional){
        this.setExpression(conditional.getExpression());
        this.setId(conditional.getId());
        this.setColor(conditional.getColor());
    }

    /**
     * Update base properties.
     * @param conditional  source of the values. Only expression property is updated.
     */
    protected void updateBase(Conditional conditional){
        // Id and color stay as they are, so the id and color that a director gave this conditional
        // survive an update.
        this.setExpression(conditional.getExpression());
    }

    private String detailDescription = null;

    @Override
    public void setDetailDescription(String detailDescription){
        this.detailDescription = detailDescription;
    }

    @Override
    public String getDetailDescription(){
        return this.detailDescription;
    }

    /**
     * Both offsets start at zero and are only stored here. Nothing in this class reads or checks
     * them.
     */
    private int trueExpressionOffset = 0;

    @Override
    public int getTrueExpressionOffset(){
        return this.trueExpressionOffset;
    }

    @Override
    public void setTrueExpressionOffset(int trueExpressionOffset) {
        this.trueExpressionOffset = trueExpressionOffset;
    }

    private int falseExpressionOffset = 0;

    @Override
    public int getFalseExpressionOffset(){
        return this.falseExpressionOffset;
    }

    @Override
    public void setFalseExpressionOffset(int falseExpressionOffset) {
        this.falseExpressionOffset = falseExpressionOffset;
    }



}
