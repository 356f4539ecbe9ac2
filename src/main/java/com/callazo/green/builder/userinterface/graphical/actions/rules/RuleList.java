/*
 * Combines two groups of rule values into one enabled check: every must-have rule has to be true
 * and every must-not-have rule false. The constructor copies both lists into arrays once.
 * isEnabled then reads each rule's current value on every call, so its answer follows later
 * changes to the rule objects.
 */
package com.callazo.green.builder.userinterface.graphical.actions.rules;

import com.callazo.green.builder.foundation.actuators.RuleValue;

import java.util.List;

public class RuleList
{
   private RuleValue[] mustHaveRules;
   private RuleValue[] mustNotHaveRules;

   public RuleList(List mustHaveRulesList, List mustNotHaveRulesList)
   {
      this.mustHaveRules = new RuleValue[mustHaveRulesList.size()];
      this.mustNotHaveRules = new RuleValue[mustNotHaveRulesList.size()];

      // Each array already has its list's size, so toArray fills it in place; every list element
      // must be a RuleValue or toArray throws ArrayStoreException.
      this.mustHaveRules = (RuleValue[])mustHaveRulesList.toArray(mustHaveRules);
      this.mustNotHaveRules = (RuleValue[])mustNotHaveRulesList.toArray(mustNotHaveRules);
   }

   /**
    * Evaluates the rules.
    *
    * @return true if the rules are met
    */
   public boolean isEnabled()
   {
      boolean result = true;

      int index = 0;
      if (mustHaveRules != null)
      {
         // The loop stops at the first false rule because result is part of the condition; with
         // both arrays empty the result stays true.
         for (; index < mustHaveRules.length && result; index++)
         {
            RuleValue ourValue = mustHaveRules[index];

            if (!ourValue.getValue())
            {
               result = false;
            }
         }
      }
      // The index is shared by both loops, so it must be reset before the must-not-have pass; for
      // example must-have [true] with must-not-have [false] gives true, and must-not-have [true]
      // gives false.
      index = 0;
      if (mustNotHaveRules != null)
      {
         for (; index < mustNotHaveRules.length && result; index++)
         {
            RuleValue ourValue = mustNotHaveRules[index];

            if (ourValue.getValue())
            {
               result = false;
            }
         }
      }

      return result;
   }
}
