/*
 * Gives control serializers a shared way to read and write per-locale text variants as "variant"
 * child elements, optionally limited to a single locale.
 */
package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.VariantControl;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.common.LanguageManager;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Abstract and without ControlSerializer method bodies, so a concrete subclass must supply
 * serializeIn and serializeOut.
 */
public abstract class VariantControlSerializer implements ControlSerializer {
    /**
     * The language comes from xml:lang, then a plain lang attribute, then English ("en") when
     * neither exists. When onlyThisLocale is non-null, variants of any other locale are skipped;
     * null means every variant is applied.
     */
    protected void serializeInVariants(VariantControl variantControl, Element controlElement, Locale onlyThisLocale) {
        // Load variants
        List variants = controlElement.getChildren("variant", CJVSerializer.XMLNS);
        for (Iterator variantsIterator = variants.iterator();
             variantsIterator.hasNext();) {
            Element variant = (Element) variantsIterator.next();
            if (variant == null) {
                continue;
            }
            
            String languageCode = variant.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            if(languageCode == null) {
                languageCode = variant.getAttributeValue("lang");
            }
            if(languageCode == null) {
                languageCode = Locale.ENGLISH.toString();
            }

            Locale variantLocale = LanguageManager.createLocaleFromString(languageCode);
            if (onlyThisLocale != null && !onlyThisLocale.equals(variantLocale)) {
                continue;
            }

            variantControl.setValue(variantLocale, variant.getText());
        }
    }

    /**
     * Writes one element per variant in list order, filtered the same way. lang goes into the xml
     * namespace as Locale.toString(), and length records the character count only when the value
     * is non-empty, e.g. "Start" gives length=5 and an empty string gets no length attribute.
     */
    protected void serializeOutVariants(VariantControl variantControl, Element controlElement, Locale onlyThisLocale) {
        // variants
        List<VariantControl.Variant<String>> variants = variantControl.getVariants();
        for (VariantControl.Variant<String> variant : variants) {
            if (onlyThisLocale != null && !onlyThisLocale.equals(variant.getLocale())) {
                continue;
            }

            Element variantElement = new Element("variant", CJVSerializer.XMLNS);
            variantElement.setAttribute("lang", variant.getLocale().toString(), Namespace.XML_NAMESPACE);
            variantElement.setText(variant.getValue());
            if (variant.getValue().length() > 0) {
                variantElement.setAttribute("length", String.valueOf(variant.getValue().length()));
            }
            controlElement.addContent(variantElement);
        }
    }
}
