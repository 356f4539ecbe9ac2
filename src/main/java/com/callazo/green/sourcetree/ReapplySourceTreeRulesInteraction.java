package com.callazo.green.sourcetree;

/**
 * Callback that asks whether to clear rules before reapplying them and receives errors.
 */
public interface ReapplySourceTreeRulesInteraction {

    /**
     * This asks the question do you want to clear this source tree's rules prior to re-applying them.
     *
     * @return True if the rules should be cleared or false if they should not.
     */
    boolean shouldClearRules();

    /**
     * Called if an exception has occurred when applying rules.
     */
    void reportError(Exception exception);

}
