/*
 * Configures the base director for show/hide conditionals: references use "conditional-idref",
 * branches are written as "conditional" elements with ids prefixed "conditional_root" and
 * "true"/"false" children, and plain Conditional objects are created on read.
 */
package com.callazo.green.builder.foundation.entities.traits.conditional;

public class ConditionalsDirector  extends ConditionalsDirectorBase
{
	
	public ConditionalsDirector()
	{
        super(
                "conditional-idref",
                "conditional",
                "conditional_root",
                "true",
                "false"

        );
	}
}
