/*
 * A node of system data that callers navigate through children, its parent, reference paths and
 * GQL expressions. hasParent lets callers avoid the NodeNotFoundException that getParent declares.
 */
package com.callazo.green.addonsupport.access.node;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import java.util.List;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the system data behind a location.
 */
public interface Node {
    String getValue() throws StaleValueException;

    /**
     * setValue declares read-only and write-privilege failures, which setDisplayValue below does
     * not declare.
     */
    void setValue(@Nullable String value) throws InvalidValueException, ReadOnlyException, WritePrivilegeException;

    String getDisplayValue() throws StaleValueException;

    void setDisplayValue(@Nullable String displayValue) throws InvalidValueException;

    String getDisplayName();

    String getDisplayName(@NotNull Locale locale);

    String getReferenceName();

    List<Node> getChildren();

    boolean hasParent();

    Node getParent() throws NodeNotFoundException;

    String getRelativeReferencePath(@Nullable Node fromNode);

    /**
     * evalToNode returns a node for a reference path. eval returns the string result of a GQL
     * expression and can also fail with a stale value.
     */
    Node evalToNode(@NotNull String referencePath) throws NodeNotFoundException;

    String eval(@NotNull String gqlExpression) throws NodeNotFoundException, StaleValueException;

    Location resolveToLocation(Tree tree) throws UnresolvableException;
}
