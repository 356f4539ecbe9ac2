/*
 * Binds one tree model to a shared validator queue, so callers pass only nodes and each method
 * forwards to the queue along with the stored model.
 */
package com.callazo.green.config.ui.tree;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class TreeNodeValidator {
    
    private final DefaultTreeModel model;

    private final TreeNodeValidatorQueue validatorQueue;

    public TreeNodeValidator(DefaultTreeModel model, TreeNodeValidatorQueue validatorQueue) {
        this.model = model;
        this.validatorQueue = validatorQueue;
    }

    public void validateHighPriority(List<ConfigTreeNode> nodes) {
        validatorQueue.validateHighPriority(model, nodes);
    }

    public void validateLowPriority(ConfigTreeNode node) {
        validatorQueue.validateLowPriority(model, node);
    }

    /**
     * A node that has not been validated yet reports true and is queued at low priority. The
     * cached result is returned only after a validation run.
     */
    public boolean isValid(ConfigTreeNode node) {
        return validatorQueue.isValid(model, node);
    }
}
