/*
 * Configures the base director for enable/disable conditionals: branches are written as
 * "enable-disable" elements with ids prefixed "enable_root" and "true"/"false" children.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

public class EnableConditionalsDirector extends ConditionalsDirectorBase
{
    public EnableConditionalsDirector()
    {
        super(
            "enable-disable-idref",
            "enable-disable",
            "enable_root",
            "true",
            "false"

        );
    }
    /**
     * Overriding the factory makes serializeIn build EnableConditional objects instead of plain
     * Conditionals.
     */
    public Conditional createConditional(String id, String expression, boolean isTrueSide)
    {
        return new EnableConditional(id, expression, isTrueSide);
    }
}
