package com.callazo.green.config.controller;

/**
 * Observes the tree views: which one is active, what is selected in it and when it has been
 * filled from a database session.
 */
public interface TreeViewObserver
{
    /**
     * Both of these calls are abstract, so every observer must implement them; only viewPopulated
     * is optional.
     */
    public void activeViewChanged(TreeView tree);

    public void treeSelectionChanged(TreeView tree);

    /**
     * Called once a view has been (re)filled from a session. Most observers only care about the
     * selection, so this does nothing unless overridden.
     */
    default void viewPopulated(TreeView tree)
    {
    }
}
