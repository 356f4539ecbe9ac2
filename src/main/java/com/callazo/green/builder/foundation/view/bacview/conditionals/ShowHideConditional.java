/*
 * A conditional with a showWhen flag, true by default, on top of the base fields. Two such
 * conditionals are equivalent when they have the same expression and the same flag, and
 * ConditionalsDirector relies on this to detect duplicates and system entries. copy creates a new
 * instance by reflection through ConditionalLibrarian and then copies the flag and base fields.
 * update takes the flag only from another ShowHideConditional, then always takes the expression.
 */
package com.callazo.green.builder.foundation.view.bacview.conditionals;

public class ShowHideConditional extends ConditionalBase{
    private boolean showWhen = true;

    public void setShowWhen(boolean showWhen){
        this.showWhen = showWhen;
    }

    public boolean showWhen() {
        return showWhen;
    }

    /**
     *
     * @param conditional to be compared.
     *
     * @return true if is a ShowHideConditional and has the same expression and showWhen booleans.
     */
    @Override
    public boolean isEqual(Conditional conditional){
        // The same instance is equal to itself. Otherwise this conditional's expression must be
        // non-null, because equals is called on it, and the comparison is case-sensitive.
        if (this != conditional) {
            if (!(conditional instanceof ShowHideConditional)){
                return false;
            }

            ShowHideConditional showHideConditional = (ShowHideConditional)conditional;

            if (!this.getExpression().equals(showHideConditional.getExpression()) ||
                    showWhen() != showHideConditional.showWhen()){
                return false;
            }
        }
        return true;
    }

    @Override
    public Conditional copy(){

        // Passing getClass() makes a subclass copy into its own type. That class needs an
        // accessible no-argument constructor, or ConditionalLibrarian throws a RuntimeException.
        ShowHideConditional copyOfConditional = (ShowHideConditional)ConditionalLibrarian.getConditionalInstance(this.getClass());
        copyOfConditional.setShowWhen(this.showWhen());
        // Calls the base copy, which brings over expression, id and color but not the system flag.
        copyOfConditional.copy(this);

        return copyOfConditional;
    }

    @Override
    public void update(Conditional conditional){
        // Any other kind of conditional only supplies its expression.
        if (conditional instanceof ShowHideConditional) {
            this.setShowWhen(((ShowHideConditional) conditional).showWhen());
        }
        this.updateBase(conditional);
    }

}
