package com.callazo.green.core.data;

import com.callazo.green.common.Constant;

import java.util.List;

/**
 * Told of changes to watched nodes (see ChangeWatchContext.addWatch). The registration key is the
 * object given when the watch was added.
 */
public interface ChangeWatcher
{
    /**
     * registrationKey is the object given to addWatch, so one watcher can serve several watches.
     */
    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes);

    public void childChange(Object registrationKey, Long dbid);

    public void childAdd(Object registrationKey, Long parentDbid, Long childDbid);

    public void nodeReload(Object registrationKey, Long dbid, NodeAttribute replacedAttribute);

    public void nodeDelete(Object registrationKey, Long dbid);

    /**
     * Order differs from nodeMove: the new parent comes first, then the moved child.
     */
    public void childMove(Object registrationKey, Long toParentDbid, Long childDbid);

    public void nodeMove(Object registrationKey, Long nodeDbid, Long toParentDbid);

    public void propertyChange(Object registrationKey, Long mbDbid, List<? extends Constant> changedAttributes);
}
