/*
 * Converts a trend-graph control to and from XML. Reading restores traits, id, lock flag,
 * microblock path, two font sizes and the size, then renders a preview. Writing emits those same
 * fields under a fixed "trend" tag and reports the control's version to the out-serializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.jdom.Element;

import static com.callazo.green.builder.foundation.serialization.CJVSerializer.XMLNS;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.getAttributeValue;
import static com.callazo.green.builder.foundation.serialization.CJVSerializer.setAttributeValue;

/**
 * Holds no fields; both methods work only on their arguments.
 */
public class TrendGraphControlSerializer implements ControlSerializer {
    /**
     * Needs a GraphicView and a TrendGraphControl, or the casts throw ClassCastException;
     * parentRegion and lookup are not used.
     */
    @Override
    public Control serializeIn(Element controlElement,
                               View incomingView,
                               InSerializer serializer,
                               Control control, Rectangle parentRegion, LanguageInfo lookup) {
        GraphicView view = (GraphicView) incomingView;
        TrendGraphControl trendGraphControl = (TrendGraphControl) control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        trendGraphControl.setAssignedTraits(traits);
        trendGraphControl.setId(getAttributeValue(controlElement, "id"));
        control.setLocked(getAttributeValue(controlElement, "is-locked", false));
        trendGraphControl.setMicroblockPath(getAttributeValue(controlElement, "expression"));
        trendGraphControl.setTrendFontSize(getAttributeValue(controlElement, "font-size", 0));
        trendGraphControl.setTitleFontSize(getAttributeValue(controlElement, "title-font-size", 0));
        // Width and height are read as ints and applied together as one Dimension, e.g. width=300
        // height=120 gives new Dimension(300, 120).
        int width = getAttributeValue(controlElement, "width", 0);
        int height = getAttributeValue(controlElement, "height", 0);
        trendGraphControl.setSize(new Dimension(width, height));

        // The preview is rendered after the size and font sizes are set, so it reflects them.
        trendGraphControl.renderPreview(view);
        return trendGraphControl;
    }

    /**
     * Does not cast the view, so any View is accepted here; parent is not used and the element is
     * returned unattached.
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {
        TrendGraphControl trendGraphControl = (TrendGraphControl) control;
        // The tag is fixed as "trend" rather than taken from control.getName() as the toggle and
        // web-app serializers do.
        Element controlElement = new Element("trend", XMLNS);
        setAttributeValue(controlElement, "id", trendGraphControl.getId());
        setAttributeValue(controlElement, "expression", trendGraphControl.getMicroblockPath());
        setAttributeValue(controlElement, "font-size", trendGraphControl.getTrendFontSize());
        setAttributeValue(controlElement, "title-font-size", trendGraphControl.getTitleFontSize());
        // Size comes from the current bounds, the same pair serializeIn passes to setSize.
        setAttributeValue(controlElement, "width", trendGraphControl.getBounds().width);
        setAttributeValue(controlElement, "height", trendGraphControl.getBounds().height);
        setAttributeValue(controlElement, "is-locked", control.isLocked());

        // Traits are written from the control's assigned list after all attributes.
        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());

        // Record the version of this version bound object
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }
}
