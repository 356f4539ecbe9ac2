/*
 * Loads and saves an inline text control, using the VariantControlSerializer helpers for its text
 * variants. Loading first applies the view's default style without rendering, then id, lock,
 * variants and traits, and renders the preview once at the end. Saving writes the variants with
 * the view's locale, then lock, id, the flow flag and traits, and reports the control's version to
 * the OutSerializer.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;

import org.jdom.Element;

/**
 * Serializer for the <code>InlineTextControl</code>
 *
 */
public
class InlineTextControlSerializer
      extends VariantControlSerializer
      implements ControlSerializer
{
  public
  Control serializeIn( Element controlElement, View incomingView,
                       InSerializer serializer, Control control, Rectangle parentRegion, LanguageInfo lookup)
  {
    GraphicView       view       = (GraphicView) incomingView;
    InlineTextControl inlineTextControl = (InlineTextControl) control;

    // The view's default style is applied before anything else, so a style among the traits read
    // later can replace it.
    Style style = view.getViewsDefaultStyle();

    // The preview is not rendered here so that drawing happens once, after variants and traits are
    // loaded.
    inlineTextControl.setTraitWithoutRenderingPreview(Style.class, style, view);
    inlineTextControl.setId(CJVSerializer.getAttributeValue(controlElement, "id"));
    control.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));

    // Variants are read with null as the third argument, while serializeOut passes the view's
    // locale.
    serializeInVariants( inlineTextControl, controlElement, null );

	// serialize in the attached TACs
	Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
	inlineTextControl.setAssignedTraits(traits);
    
	// This single render reflects the style, variants and traits set above.
	inlineTextControl.renderPreview(view);
    return inlineTextControl;
  }

  public
  Element serializeOut( Element parent, Control control, View incomingView,
                        OutSerializer serializer )
  {
    InlineTextControl inlineTextControl = (InlineTextControl) control;

    Element inlineTextControlElement =
          new Element( inlineTextControl.getName(), CJVSerializer.XMLNS );

    // The locale comes from the view's language-font relation.
    serializeOutVariants( inlineTextControl, inlineTextControlElement, incomingView.getLanguageFontRelation().getLocale() );

    CJVSerializer.setAttributeValue( inlineTextControlElement, "is-locked", inlineTextControl.isLocked() );
    CJVSerializer.setAttributeValue( inlineTextControlElement, "id", inlineTextControl.getId() );
    // The flow-entity-created attribute records getChildOfFlow for the control.
    CJVSerializer.setAttributeValue( inlineTextControlElement, "flow-entity-created", inlineTextControl.getChildOfFlow() );

	// serialize out the attached TACs
	TraitDirectorsDirector.serializeOutTraits(inlineTextControlElement, inlineTextControl.getAssignedTraits());

    // The control's own version is reported to the OutSerializer unchanged.
    serializer.setVersionSupportingAllFeatures( control.getVersion().getVersion() );
    serializer.setMinimumRequiredVersion( control.getVersion().getMinimumRequiredVersion() );

    return inlineTextControlElement;
  }
}
