/*
 * Adds display-name and notations handling to BaseCommissioningNode. The plain display name goes
 * through the node, while per-locale names use the locale-specific DISPLAY_NAME attribute.
 * Notations are stored in the NOTATIONS attribute and read as "" when unset.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BaseNodeWithDisplayName extends BaseCommissioningNode {
    BaseNodeWithDisplayName(CoreNode node) {
        super(node);
    }

    @NotNull
    public String getDisplayName() {
        return node.getDisplayName();
    }

    public void setDisplayName(@Nullable String value) {
        // A null value leaves the name as is, and an unchanged value skips the write.
        if (value == null || value.equals(getDisplayName())) return;
        node.setDisplayName(value);
    }

    /**
     * A null value or locale is a no-op. When no DISPLAY_NAME attribute exists for the locale,
     * CJDataValueException reports the language as not active.
     */
    public void setDisplayName(String value, Locale loc) throws CJDataValueException {
        if (value == null || loc == null) return;
        NodeAttribute attr = NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, loc);
        if(attr == null) {
            throw new CJDataValueException("Language not active for '" + loc + "'");
        }
        node.setAttribute(attr, value);
    }

    /**
     * Returns empty when the locale has no attribute or when no value is stored for it.
     */
    public Optional<String> getDisplayName(Locale loc) {
        NodeAttribute attr = NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, loc);
        if (attr== null) return Optional.empty();

        String attrValue = node.getDbNodeData().getString(attr, null);
        return Optional.ofNullable(attrValue);
    }

    /**
     * Hook run before every notations read or write; it does nothing here, and a subclass can
     * override it to refuse notations.
     */
    void checkSupportsNotations() {}

    @NotNull
    public String getNotations() {
        return getNotations(node);
    }

    @NotNull
    String getNotations(CoreNode coreNode) {
        checkSupportsNotations();
        return coreNode.getAttribute(CoreNodeConstants.NOTATIONS, "");
    }

    public void setNotations(@Nullable String value) throws CJDataValueException {
        setNotations(node, value);
    }

    void setNotations(@NotNull CoreNode coreNode, @Nullable String value) throws CJDataValueException {
        checkSupportsNotations();
        // A null value leaves notations untouched.
        if (value == null || value.equals(getNotations())) return;
        coreNode.setAttribute(CoreNodeConstants.NOTATIONS, value);
    }
}
