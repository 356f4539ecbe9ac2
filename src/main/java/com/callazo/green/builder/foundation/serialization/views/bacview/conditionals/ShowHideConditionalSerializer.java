/*
 * Converts show/hide conditionals to and from the id, expression, color and show-when attributes
 * of a conditional element. serializeIn gets its instance from ConditionalLibrarian and fills it
 * from the element. serializeOut builds a new element in the BACVIEW namespace and does not write
 * the type attribute, which ConditionalSerializerLibrarian adds.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.conditionals;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ConditionalLibrarian;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ShowHideConditional;

import java.awt.Color;

import org.jdom.Element;

public class ShowHideConditionalSerializer implements ConditionalSerializer {

    public ShowHideConditionalSerializer() {
    }

    public Conditional serializeIn(Element controlElement) {
        ShowHideConditional showHideConditional = (ShowHideConditional) ConditionalLibrarian.getConditionalInstance(ShowHideConditional.class);
        showHideConditional.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
        showHideConditional.setExpression(CJVSerializer.getAttributeValue(controlElement, "expression"));

        // Color.decode accepts decimal, 0x or # hex. When getRGB's int is stored as decimal,
        // opaque red is -65536; decode keeps its low 24 bits, so it reads back as opaque red.
        showHideConditional.setColor(Color.decode(CJVSerializer.getAttributeValue(controlElement, "color")));
        showHideConditional.setShowWhen(CJVSerializer.getAttributeValue(controlElement, "show-when", true));

        return showHideConditional;
    }

    public Element serializeOut(Element parent, Conditional conditional) {
        ShowHideConditional showHideConditional = (ShowHideConditional) conditional;
        Element conditionalElement = new Element("conditional", CJVSerializer.BACVIEW_NS);
        CJVSerializer.setAttributeValue(conditionalElement, "id", showHideConditional.getId());
        CJVSerializer.setAttributeValue(conditionalElement, "expression", showHideConditional.getExpression());
        CJVSerializer.setAttributeValue(conditionalElement, "color", showHideConditional.getColor().getRGB());
        CJVSerializer.setAttributeValue(conditionalElement, "show-when", showHideConditional.showWhen());
        return conditionalElement;
    }

    public String getType() {
        // Key written into each element's type attribute and used to find this serializer on read;
        // changing it leaves existing files without a reader.
        return "show-hide";
    }
}
