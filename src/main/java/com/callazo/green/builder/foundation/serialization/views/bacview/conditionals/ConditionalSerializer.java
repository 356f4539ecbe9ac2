/*
 * Contract for converting one kind of conditional between a JDOM element and its object; getType
 * gives the key an implementation is registered under.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.conditionals;

import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;

import org.jdom.Element;

public interface ConditionalSerializer {

    public abstract Conditional serializeIn(Element conditionalElement);

    public abstract Element serializeOut(Element parent, Conditional conditional);

    public abstract String getType();

}
