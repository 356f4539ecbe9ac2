package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

/**
 * Work an upgrade step does on each node it visits, when the node matches.
 */
public interface Task
{
    public boolean isMatch(CoreNode node);

    public void execute(CoreNode node);
}
