/*
 * Turns a serialized trait element into a trait by matching the element's name against five fixed
 * names and passing the element to the matching constructor. Any other name yields null, which
 * TraitDirectorAbstract.serializeIn skips. The match is exact and case-sensitive, and it ignores
 * the namespace because getName returns the local name.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import org.jdom.Element;

public class TraitFactory {

	public static Trait produceReferenceTrait(Element referenceTraitElement) {
		if (referenceTraitElement.getName().equals("style")) {
            return new Style(referenceTraitElement);
        } else if (referenceTraitElement.getName().equals("conditional")) {
            return new Conditional(referenceTraitElement);
        } else if (referenceTraitElement.getName().equals("variable-color")) {
            return new VariableColor(referenceTraitElement);
        } else if (referenceTraitElement.getName().equals("link")) {
            return new Link(referenceTraitElement);
        } else if (referenceTraitElement.getName().equals("enable-disable")) {
            return new EnableConditional(referenceTraitElement);
        }

        return null;
	}
}
