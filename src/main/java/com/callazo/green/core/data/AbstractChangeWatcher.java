package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

import java.util.List;

/**
 * An abstract implementation of the ChangeWatcher interface that provides default implementations of all methods. Override
 * the methods that are needed by your implementation
 *
 */
public abstract class AbstractChangeWatcher implements ChangeWatcher {
    /**
     * Override to get called when some attributes on a node have changed
     *
     * @param registrationKey   the registration key that was passed to the
     *                          {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)}
     *                          method.
     * @param dbid              the dbid of the node whose attributes have changed
     * @param changedAttributes a list of {@link NodeAttribute} objects that reflect the attributes that have changed
     */
    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
    }

    /**
     * Override to get called when the child list changes have changed
     *
     * @param parentKey   the registration key that was passed to the
     *                    {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)} method.
     * @param dbid        the dbid of the node whose child list has changed.
     */
    public void childChange( Object parentKey, Long dbid ){
    }

    /**
     * Override to get called when a new node is added to a parent list.
     *
     * @param registrationKey the registration key that was passed to the
     *                        {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)} method.
     * @param parentDbid      the dbid of the parent of the node that was added.
     * @param childDbid       the dbid of the node that was added.
     */
    public void childAdd(Object registrationKey, Long parentDbid, final Long childDbid) {
    }

    /**
     * Override to get called when a node is reloaded.
     *
     * @param registrationKey   the registration key that was passed to the
     *                          {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)} method.
     * @param dbid              the dbid of the node that was reloaded.
     * @param replacedAttribute the attribute of the parent that points to the reloaded node.
     */
    public void nodeReload(Object registrationKey, Long dbid, NodeAttribute replacedAttribute) {
    }

    /**
     * Override to get called when a node is deleted.
     *
     * @param registrationKey the registration key that was passed to the
     *                        {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)} method.
     * @param dbid            the dbid of the node that was deleted.
     */
    public void nodeDelete(Object registrationKey, Long dbid) {
    }

    /**
     * Override to get called when a node is moved into a parent's child list
     *
     * @param registrationKey the registration key that was passed to the
     *                        {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)} method.
     * @param toParentDbid    the dbid of the parent that's gaining a child as a result of the move.
     * @param childDbid      the dbid of the node that was moved.
     */
    public void childMove(Object registrationKey, Long toParentDbid, Long childDbid) {
    }

    /**
     * Override to get called when a node is moved into a parent's child list
     *
     * @param registrationKey  the registration key that was passed to the
     *                         {@link CoreDataSession#register(long, short, String, Object, ChangeWatcher, String)} method.
     * @param nodeDbid         the dbid of the node to be moved.
     * @param toParentDbid    the dbid of the parent that's gaining a child as a result of the move.
     */
    public void nodeMove(Object registrationKey, Long nodeDbid, Long toParentDbid ) {
    }

    /**
     * No-op by default; override to react when properties of the node with the given dbid change.
     */
    @Override
    public void propertyChange(Object registrationKey, Long mbDbid, List<? extends Constant> changedAttributes) {
    }
}
