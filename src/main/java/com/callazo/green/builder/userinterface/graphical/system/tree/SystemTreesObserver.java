package com.callazo.green.builder.userinterface.graphical.system.tree;

/**
 * Pay attention.  Notified when a SystemTree changes selection.
 */

public interface SystemTreesObserver {

    /**
     * Called with the node that became selected.
     */
    public void selectionChanged(SystemTreeNode node);
}
