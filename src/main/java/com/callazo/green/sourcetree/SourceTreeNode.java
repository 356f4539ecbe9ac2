/*
 * Read-only view of one source tree entry: its identity, display text, type, icon and match state,
 * plus child navigation that needs an open session and a locale.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.core.data.CoreDataSession;

import java.util.Collection;
import java.util.Locale;

public interface SourceTreeNode
{
    Collection<SourceTreeNode> getChildren(boolean sorted, CoreDataSession cds, Locale locale);

    String getLookupString();

    String getDisplayName(Locale locale);

    SourceTreeNodeType getType();

    String getPath();

    String getDisplayPath(Locale locale);

    boolean hasParent();

    boolean hasChildren();

    boolean isAMatch();

    String getIconUrl();
}
