package com.callazo.green.web.actionset.sorting;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sort rules of the action page's tabs: a rule placed before a rule that is itself bound to a
 * third one sorts between the two.
 */
class SortRuleTest
{
    @Test
    void ruleBeforeABoundRuleSortsBetweenItAndItsAnchor()
    {
        SortRule a = new SortRule("a");
        SortRule b = new SortRule("b").after(a);
        // c is bound only to b; its place after a follows from b being after a.
        SortRule c = new SortRule("c").before(b);
        // c and b must sort in this order, with c landing between its anchor b and b's anchor a.
        List<SortRule> rules = new ArrayList<>(List.of(a, c, b));
        Collections.sort(rules);
        List<String> names = new ArrayList<>();
        for (SortRule rule : rules)
            names.add(rule.getName());
        assertEquals(List.of("a", "c", "b"), names);
    }
}
