/*
 * Starts a background thread in its constructor that repeatedly calls the queue's
 * waitOnNextNodeThenValidate while isRunning is set. Every other method forwards to the shared
 * queue.
 */
package com.callazo.green.config.ui.tree;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class TreeNodeValidatorThread {

    private final TreeNodeValidatorQueue queue;
    private boolean isRunning = true;

    public TreeNodeValidatorThread(TreeNodeValidatorQueue queue) {
        this.queue = queue;
        Thread thread = new Thread(this::doWorkOnThread);
        thread.start();
    }

    public TreeNodeValidatorQueue getQueue() {
        return queue;
    }

    public void validateHighPriority(DefaultTreeModel model, List<ConfigTreeNode> nodes) {
        queue.validateHighPriority(model, nodes);
    }

    public void validateLowPriority(DefaultTreeModel model, ConfigTreeNode node) {
        queue.validateLowPriority(model, node);
    }

    public boolean isValid(DefaultTreeModel model, ConfigTreeNode node) {
        return queue.isValid(model, node);
    }

    private void doWorkOnThread() {
        // The flag is read only between iterations, and each iteration blocks while the queue is
        // empty. After stop, the loop therefore ends only once the current call returns.
        while (isRunning) {
            queue.waitOnNextNodeThenValidate();
        }
    }

    public void stop() {
        isRunning = false;
    }

    public void clear() {
        queue.clear();
    }
}
