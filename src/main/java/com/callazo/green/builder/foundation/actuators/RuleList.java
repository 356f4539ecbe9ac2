package com.callazo.green.builder.foundation.actuators;

/**
 * Matches one RuleValue by identity against lists of rules that must be true and rules that must
 * be false.
 */
public class RuleList {

     private RuleValue[] mustHaveRules;
     private RuleValue[] mustNotHaveRules;

    public RuleList(RuleValue[] mustHaveRules,RuleValue[] mustNotHaveRules) {
        this.mustHaveRules = mustHaveRules;
        this.mustNotHaveRules = mustNotHaveRules;
    }

    /**
     * A null argument leaves that list null, and evaluate then skips it.
     */
    public RuleList(RuleValue singleMustHaveRule,RuleValue singleMustNotHaveRule){
        if(singleMustHaveRule!=null)
            mustHaveRules = new RuleValue[]{singleMustHaveRule};
        if(singleMustNotHaveRule!=null)
            mustNotHaveRules = new RuleValue[]{singleMustNotHaveRule};
    }


    /**
     * Checks the rules. The evaluation is false if the ruleValue is one of the must have rules and is false,
     * or one of the must not have rules and is true.
     *
     * @param ruleValue The RuleValue to test
     * @return boolean true if no rule is violated by the ruleValue
     */
    public boolean evaluate(RuleValue ruleValue){
        boolean result = true;
        int i = 0;

        if(mustHaveRules!=null){
            while(i < mustHaveRules.length && result){
                RuleValue ourValue = mustHaveRules[i];
                // Matched with == on purpose, so only the same RuleValue instance counts. A value
                // in neither list always passes.
                if(ourValue ==  ruleValue && !ruleValue.getValue())
                    result = false;
                i++;
            }
        }

        i = 0;

        if(mustNotHaveRules!=null){
            while(i < mustNotHaveRules.length && result){
                RuleValue ourValue = mustNotHaveRules[i];
                if(ourValue ==  ruleValue && ruleValue.getValue())
                    result = false;
                i++;
            }
        }


        return result;
    }


}
