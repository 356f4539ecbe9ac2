/*
 * Holds pending tree-node validations in a lock-guarded list and runs them one at a time on
 * whichever thread calls waitOnNextNodeThenValidate. High-priority requests move nodes to the
 * front, while low-priority requests append a node only if it is not already queued. Entries are
 * matched by model and node together. The worker takes the head, blocking while the list is empty.
 * It validates the node's site-builder node, caches the result on the node and fires nodeChanged
 * on that entry's model.
 */
package com.callazo.green.config.ui.tree;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.tree.DefaultTreeModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeNodeValidatorQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreeNodeValidatorQueue.class);

    /**
     * The head is taken next. Equal Info entries appear at most once, because both enqueue paths
     * remove or check before adding.
     */
    private final List<Info> queue = new LinkedList<>();
    private boolean isRunning = true;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    /**
     * Set only while validateNode runs, so that enqueue calls can skip the node being validated.
     */
    private ConfigTreeNode currentlyValidatingNode;

    public void validateHighPriority(DefaultTreeModel model, List<ConfigTreeNode> nodes) {
        // This reverses the caller's list in place. For example, [a, b, c] is pushed as c, b, a
        // and ends up at the front as a, b, c.
        Collections.reverse(nodes); // nodes are pushed to the front one by one, so this keeps their original order

        try {
            lock.lock();
            for (ConfigTreeNode node : nodes) {
                if (!node.hasBeenValidated() && !node.equals(currentlyValidatingNode)) {
                    Info info = new Info(model, node);
                    // Removing first moves an already queued entry to the front rather than
                    // duplicating it.
                    queue.remove(info);
                    queue.add(0, info);
                }
            }
        } finally {
            // The signal sits in the finally block, so a waiting worker is woken even if nothing
            // new was queued.
            notEmpty.signal();
            lock.unlock();
        }
    }

    public void validateLowPriority(DefaultTreeModel model, ConfigTreeNode node) {
        if (node.hasBeenValidated()) {
            return;  // we shouldn't even be asking, but just in case
        }
        if (node.equals(currentlyValidatingNode)) {
            return; // already being validated
        }

        try {
            lock.lock();
            Info info = new Info(model, node);
            // Unlike the high-priority path, an entry that is already queued keeps its place.
            if (!queue.contains(info)) {
                queue.add(info);
                notEmpty.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isValid(DefaultTreeModel model, ConfigTreeNode node) {
        if (!node.hasBeenValidated()) {
            validateLowPriority(model, node);
            // Until validation finishes, the node is treated as valid.
            return true;
        }
        return node.getCachedValidity();
    }

    /**
     * Any failure, including interruption while waiting, is logged and swallowed, so a caller
     * looping on this method keeps going.
     */
    void waitOnNextNodeThenValidate() {
        try {
            Info info = take();
            if (info != null) {
                validateNode(info);
            }
        } catch (Throwable t) { // intentionally catch throwable so the validator thread keeps running
            LOGGER.debug("Unexpected (but gracefully handled) exception: ", t);
        }
    }

    private Info take() throws InterruptedException {
        final ReentrantLock lock = this.lock;
        lock.lockInterruptibly();
        Info result;
        try {
            // The loop re-checks after each wake-up, because await can return while the list is
            // still empty.
            while ((result = getFirstElement()) == null) {
                notEmpty.await();
            }
        } finally {
            lock.unlock();
        }
        return result;
    }

    private Info getFirstElement() {
        if (queue.isEmpty()) {
            return null;
        }
        return queue.remove(0);
    }

    private void validateNode(Info info) {
        if (!isRunning) {
            return; // stopped
        }
        ConfigTreeNode node = info.node;
        if (isDeleted(node)) {
            return;
        }
        currentlyValidatingNode = node;

        // Runs outside the lock, so other threads can keep queueing during a slow validation.
        boolean valid = node.getSiteBuilderNode().validate();

        node.setCachedValidity(valid);
        // Notifies the model's listeners so that the tree can redraw the node with its new
        // validity.
        info.model.nodeChanged(node);

        currentlyValidatingNode = null;
    }

    public boolean isDeleted(ConfigTreeNode node) {
        return node.getSiteBuilderNode()
                .getCoreNode()
                .getMarkedForDelete();
    }

    /** Removes all nodes waiting to be validated. */
    public void clear() {
        try {
            lock.lock();
            queue.clear();
        } finally {
            lock.unlock();
        }
    }

    /** Stops validating further nodes. */
    private void stop() {
        isRunning = false;
    }

    int size() {
        return queue.size();
    }

    private static class Info {
        
        private final DefaultTreeModel model;

        private final ConfigTreeNode node;

        public Info(DefaultTreeModel model, ConfigTreeNode node) {
            this.model = model;
            this.node = node;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Info info)) return false;
            // Equality needs both the same model and the same node, so one node in two models
            // gives two entries.
            return Objects.equals(model, info.model)
                   && Objects.equals(node, info.node);
        }

        @Override
        public int hashCode() {
            return Objects.hash(model, node);
        }

        @Override
        public String toString() {
            return node.toString();
        }

    }

}
