/*
 * Stands in for any upgrade matcher, processor, selector, step or task and only prints a marker
 * line when invoked, so a run shows where it got to.
 */
package com.callazo.green.core.upgrade.common;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.Task;

import java.util.Collections;
import java.util.List;

public class Breakpoint implements Matcher, Processor, Selector, Step, Task {
    public boolean isMatch(CoreNode node) {
        breakPt();
        // Returning true lets every node pass this check.
        return true;
    }

    public void execute(CoreNode node) {
        breakPt();
    }

    public List selectNodes(CoreNode node) {
        breakPt();
        // The empty list means this selector picks no nodes.
        return Collections.EMPTY_LIST;
    }

    public void execute() {
        breakPt();
    }

    private void breakPt() {
        System.out.println("Reached upgrade breakpoint");
    }
}
