/*
 * Reads and writes a zone control as a namespaced "zone" JDOM element. serializeIn fills the
 * supplied ZoneControl from attributes, traits and per-locale preview text, then renders its
 * preview. serializeOut builds a new element from the control's state, including screen positions
 * for the parts that are shown, and reports the control's version needs to the out serializer.
 * Both methods cast the control to ZoneControl, and serializeIn also casts the view to
 * GraphicView, so other types fail with ClassCastException.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ZoneControl;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;

public class ZoneControlSerializer implements ControlSerializer {

    /**
     * Fills in and returns the same control object it was given rather than creating a new one.
     */
    @Override
    public Control serializeIn(Element controlElement, View incomingView, InSerializer serializer, Control control,
            Rectangle parentRegion, LanguageInfo lookup) {

        GraphicView view = (GraphicView) incomingView;
        ZoneControl zoneControl = (ZoneControl) control;
        Trait[] traits = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        zoneControl.setAssignedTraits(traits);

        String id = CJVSerializer.getAttributeValue(controlElement, "id");
        zoneControl.setId(id);

        // only an explicit "true" locks the control
        String locked = controlElement.getAttributeValue("is-locked");
        // Only sets the flag and never clears it, so a control that is already locked stays locked
        // when the attribute is "false" or absent.
        if (locked != null && locked.equals("true")) {
            control.setLocked(true);
        }

        String microblockPath = CJVSerializer.getAttributeValue(controlElement, "expression");
        zoneControl.setMicroblockPath(microblockPath);

        // false is passed as the default for both display flags read here.
        boolean showPrime = CJVSerializer.getAttributeValue(controlElement, "show-prime", false);
        zoneControl.setShowPrimeVariable(showPrime);

        boolean showColor = CJVSerializer.getAttributeValue(controlElement, "show-color", false);
        zoneControl.setShowColorBlock(showColor);

        Element previewText = controlElement.getChild("preview-text", CJVSerializer.XMLNS);
        // Without a preview-text child, the control's preview text is left as it was.
        if (previewText != null) {

            List variants = previewText.getChildren("variant", CJVSerializer.XMLNS);
            Iterator variantsIterator = variants.iterator();

            while (variantsIterator.hasNext()) {
                Element variant = (Element) variantsIterator.next();

                if (variant != null) {
                    // The xml:lang attribute, which serializeOut writes, is tried first.
                    String language = variant.getAttributeValue("lang", Namespace.XML_NAMESPACE);
                    if (language == null) {
                        // fall back to the unqualified attribute
                        language = variant.getAttributeValue("lang");
                    }
                    // A variant with neither lang attribute is stored under English. For example,
                    // lang="fr" with no xml:lang gives the locale built from "fr", and a bare
                    // variant gives Locale.ENGLISH.
                    Locale variantLocale = Locale.ENGLISH;
                    if (language != null) {
                        variantLocale = LanguageManager.createLocaleFromString(language);
                    }

                    zoneControl.setPreviewText(variant.getText(), variantLocale);
                }
            }

        }

        // Runs last, so the preview reflects the traits, flags and texts set above.
        zoneControl.renderPreview(view);

        return zoneControl;
    }


    /**
     * Serialize out this control
     *
     * @param parent      the parent JDOM element for which to add the serialized out CJV element
     * @param control     the control to serialize out
     * @param incomingView the view that is required for serialization
     * @param serializer  the serializer for serialization out
     * @return a JDOM Element a thats been serialized out to CJV
     */
    @Override
    public Element serializeOut(Element parent, Control control, View incomingView, OutSerializer serializer) {
        ZoneControl zoneControl = (ZoneControl) control;
        // A fresh element is built and returned without being added to parent, so the caller must
        // attach it.
        Element controlElement = new Element("zone", CJVSerializer.XMLNS);

        CJVSerializer.setAttributeValue(controlElement, "id", zoneControl.getId());
        CJVSerializer.setAttributeValue(controlElement, "expression", zoneControl.getMicroblockPath());
        CJVSerializer.setAttributeValue(controlElement, "show-prime", zoneControl.isShowPrimeVariable());
        CJVSerializer.setAttributeValue(controlElement, "show-color", zoneControl.isShowColorBlock());

        // record the location of the various serializable components of this control;
        CJVSerializer.setAttributeValue(controlElement, "navigation-x-position", zoneControl.getNavigationTextLocation().x);
        CJVSerializer.setAttributeValue(controlElement, "navigation-y-position", zoneControl.getNavigationTextLocation().y);
        // Color and prime positions are written only when those parts are shown. The navigation
        // position above is always written.
        if (zoneControl.isShowColorBlock()) {
            CJVSerializer.setAttributeValue(controlElement, "color-x-position", zoneControl.getColorBlockLocation().x);
            CJVSerializer.setAttributeValue(controlElement, "color-y-position", zoneControl.getColorBlockLocation().y);
        }
        if (zoneControl.isShowPrimeVariable()) {
            CJVSerializer.setAttributeValue(controlElement, "prime-x-position", zoneControl.getPrimeVariableLocation().x);
            CJVSerializer.setAttributeValue(controlElement, "prime-y-position", zoneControl.getPrimeVariableLocation().y);
        }

        // add the preview text. We support a set of strings with their associated locale.
        Element previewTextElement = new Element("preview-text", CJVSerializer.XMLNS);
        // HashMap iteration order is unspecified, so the variants may be written in a different
        // order from run to run.
        HashMap previewTexts = zoneControl.getAllPreviewText();
        // iterate through the list and serialize out all the translations we have
        Set previewTextsKeySet = previewTexts.keySet();
        Iterator previewTextsIterator = previewTextsKeySet.iterator();
        while (previewTextsIterator.hasNext()) {
            Locale key = (Locale) previewTextsIterator.next();
            String value = (String) previewTexts.get(key);

            Element variantElement = new Element("variant", CJVSerializer.XMLNS);
            // Locale.toString gives the language and country joined by an underscore. For example,
            // a French Canadian locale is written as xml:lang="fr_CA".
            variantElement.setAttribute("lang", key.toString(), Namespace.XML_NAMESPACE);
            variantElement.setText(value);
            // Empty text gets no length attribute. For example, "hello" gets length="5".
            if (value.length() > 0) {
                variantElement.setAttribute("length", String.valueOf(value.length()));
            }
            previewTextElement.addContent(variantElement);
        }
        // The preview-text element is added even when the control has no preview texts, giving an
        // empty element.
        controlElement.addContent(previewTextElement);

        CJVSerializer.setAttributeValue(controlElement, "is-locked", control.isLocked());

        TraitDirectorsDirector.serializeOutTraits(controlElement, control.getAssignedTraits());
        // Passes this control's feature version and minimum required version to the out
        // serializer.
        serializer.setVersionSupportingAllFeatures(control.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(control.getVersion().getMinimumRequiredVersion());

        return controlElement;
    }

}
