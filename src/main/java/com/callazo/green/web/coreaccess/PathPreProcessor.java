/*
 * Declares a step that turns a raw path string into a SimplifiedPath holding a base node, an
 * expression and a relative flag. The NotNull annotation marks that implementations must not
 * return null.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

public interface PathPreProcessor {

    /**
     *
     * @param pathIn the path to process
     * @return The simplified path to use
     */
    @NotNull
    public SimplifiedPath simplifyPath(String pathIn);

    /**
     * Value holder. The two-argument constructor leaves relative false, and its fields are
     * package-private, so code in this package can change them.
     */
    class SimplifiedPath {
        CoreNode baseNode;
        String expression;
        boolean relative;

        public SimplifiedPath(CoreNode baseNode, String expression) {
            this.baseNode = baseNode;
            this.expression = expression;
        }

        public SimplifiedPath(CoreNode baseNode, String expression, boolean relative) {
            this.baseNode = baseNode;
            this.expression = expression;
            this.relative = relative;
        }

        public CoreNode getBaseNode() {
            return baseNode;
        }

        public String getExpression() {
            return expression;
        }

        public boolean isRelative() {
            return relative;
        }
    }
}
