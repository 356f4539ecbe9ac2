package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import org.xml.sax.Attributes;

/**
 * A class named by an UPGRADE-TASK element of an upgrade XML file (see UpgradeSaxHandler). It is
 * made through its public no-argument constructor and run on the current node.
 */
public interface UpgradeTask
{
    /**
     * Declares no checked exceptions, so a task can only fail with an unchecked one.
     */
    public void doWork(UpgradeContext ctx, CoreNode locationNode, Attributes attrs);
}
