package com.callazo.green.common.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Enables and disables things (menu actions, buttons) by rules: each registered Enableable is
 * enabled exactly when all of its rules are true. Subclasses set the rule values from the state
 * they observe and then call evaluate.
 */
public abstract class AbstractEnableDisableLord
{
    /**
     * Something that can be enabled and disabled, such as a Swing action.
     */
    public static interface Enableable
    {
        public void setEnabled(boolean enabled);
    }

    /**
     * A condition, true or false; starts false.
     */
    public static class Rule
    {
        /**
         * Starting false keeps every enableable with rules disabled until each of its rules is set
         * true and evaluate runs.
         */
        private boolean value;

        public boolean getValue()
        {
            return value;
        }

        public void setValue(boolean value)
        {
            this.value = value;
        }
    }

    /**
     * Insertion-ordered, so evaluate calls setEnabled in registration order.
     */
    private final Map<Enableable, List<Rule>> enableables = new LinkedHashMap<Enableable, List<Rule>>();

    /**
     * Registers the enableable with its rules; registering it again adds to its rules.
     */
    protected void add(Enableable enableable, Rule... rules)
    {
        List<Rule> list = enableables.get(enableable);
        if (list == null)
        {
            list = new ArrayList<Rule>();
            enableables.put(enableable, list);
        }
        for (Rule rule : rules)
        {
            list.add(rule);
        }
    }

    /**
     * Registers each of the enableables with the same rules.
     */
    protected void add(Enableable[] enableables, Rule... rules)
    {
        for (Enableable enableable : enableables)
        {
            // Every enableable gets the same Rule objects, so one setValue affects all of them at
            // the next evaluate.
            add(enableable, rules);
        }
    }

    protected void remove(Enableable enableable)
    {
        enableables.remove(enableable);
    }

    /**
     * Enables each registered enableable whose rules are all true and disables the others.
     */
    protected void evaluate()
    {
        for (Map.Entry<Enableable, List<Rule>> entry : enableables.entrySet())
        {
            // An enableable registered without rules is always enabled.
            boolean enabled = true;
            for (Rule rule : entry.getValue())
            {
                // Every rule is read; a single false rule disables the enableable.
                enabled &= rule.getValue();
            }
            entry.getKey().setEnabled(enabled);
        }
    }
}
