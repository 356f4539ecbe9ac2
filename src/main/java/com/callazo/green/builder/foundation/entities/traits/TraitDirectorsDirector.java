/*
 * Registry from trait classes to per-type trait directors; init fills it with five directors, one
 * each for styles, variable colors, conditionals, enable conditionals and links. Its static
 * methods link entity elements to traits. serializeOutTraits writes each trait's id under the
 * trait's own id attribute name. serializeInTraits goes the other way: for each prototype in
 * traitsArray it reads that attribute and resolves the id through the view's director for the
 * prototype's class. serializeInTraits therefore needs an instance to have been constructed first.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.ConditionalsDirector;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditionalsDirector;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColorsDirector;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.link.LinksDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.entities.traits.style.StylesDirector;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.jdom.Element;

public class TraitDirectorsDirector {
	/**
	 * Static, so every call to serializeInTraits uses the prototypes from the most recent init,
	 * including the default style from that instance's StylesDirector. It is null until a
	 * constructor or init has run.
	 */
	private static Trait[] traitsArray = null;

    /**
     * Raw Hashtable keyed by trait Class, with TraitDirector values.
     */
    private Hashtable directors = new Hashtable();

    public TraitDirectorsDirector(StyleDefaultsDirector styleDefaultsDirector) {
        init(styleDefaultsDirector);
    }

    public void init(StyleDefaultsDirector styleDefaultsDirector) {
        StylesDirector stylesDirector = new StylesDirector(styleDefaultsDirector);
        addTraitDirector(Style.class, stylesDirector);
        addTraitDirector(VariableColor.class, new VariableColorsDirector());
        addTraitDirector(Conditional.class, new ConditionalsDirector());
        addTraitDirector(EnableConditional.class, new EnableConditionalsDirector());
        addTraitDirector(Link.class, new LinksDirector());

        /*
         * One prototype per trait type, used to look up the id attribute name
         * and trait class when serializing traits in.
         */
        traitsArray = new Trait[]{stylesDirector.createDefaultStyle(), new Link(), new VariableColor(), new Conditional(true), new EnableConditional(true)};
    }

    public TraitDirector getTraitDirector(Class type) {
        return (TraitDirector) directors.get(type);
    }

    /**
     * Replaces any director already stored under the key and returns the argument.
     */
    public TraitDirector addTraitDirector(Class traitClassKey, TraitDirector director) {
        directors.put(traitClassKey, director);
        return director;
    }

    protected TraitDirector removeTraitDirector(TraitDirector director) {
        directors.remove(director.getClass());
        return director;
    }

    /**
     * The order of the keys follows Hashtable enumeration and is not fixed.
     */
    public Class[] getClassKeys() {
        Vector vectorOfKeys = new Vector();

        Enumeration enumerationOfKeys = directors.keys();
        while (enumerationOfKeys.hasMoreElements()) {
            vectorOfKeys.add(enumerationOfKeys.nextElement());
        }

        Class[] keys = new Class[vectorOfKeys.size()];
        vectorOfKeys.copyInto(keys);
        return keys;
    }

    public static void serializeOutTraits(Element entityElement, Trait[] traits) {
		for (int index = 0; index < traits.length; index++) {
			Trait trait = traits[index];
			// Two traits that share an id attribute name write the same attribute, and the later
			// one wins.
			entityElement.setAttribute(trait.getIdAttributeName(), trait.getId());
		}
	}

	public static Trait[] serializeInTraits(Element entityElement, View view) {
		Trait trait;
		TraitDirector traitDirector;
		Trait traitInstance;
		String traitIdValue;
		String idAttributeName;
		Vector traitsVector = new Vector();

		for (int index = 0; index < traitsArray.length; index++) {
			trait = traitsArray[index];

			idAttributeName = trait.getIdAttributeName();
			traitIdValue = entityElement.getAttributeValue(idAttributeName);

			// A missing attribute, a non-traitable view or an id unknown to the director is
			// skipped without error. The result follows prototype order: style, link, variable
			// color, conditional, enable conditional.
			if (traitIdValue != null) {
                if (view instanceof TraitableView) {
                    TraitableView traitableView = (TraitableView) view; //if not a traitable view then do nothing.

                    traitDirector = traitableView.getTraitDirector(trait.getClass());
                    traitInstance = traitDirector.getTrait(traitIdValue);
                    if (traitInstance != null) {
                        traitsVector.add(traitInstance);
                    }
                }
            }
		}

		Trait[] assignedTraits = new Trait[traitsVector.size()];
		traitsVector.copyInto(assignedTraits);

		return assignedTraits;
	}
}
