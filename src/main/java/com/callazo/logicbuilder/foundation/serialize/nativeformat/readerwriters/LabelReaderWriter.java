/*
 * Reads and writes a link label as a "label" element. Reading does not build a Label directly. It
 * fetches the "input-label" definition from the librarian, asks it for an add editor, sets the
 * reference name, input flag and display name, and calls setFinalLocation last. Writing stores the
 * input flag, the reference name and the junction point, plus one locale child per value set.
 */
package com.callazo.logicbuilder.foundation.serialize.nativeformat.readerwriters;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.DOMReaderWriter;
import com.callazo.logicbuilder.foundation.serialize.ResourceInputter;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeFormatConstants;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.awt.Point;
import java.util.List;

import org.jdom.Element;

public class LabelReaderWriter implements DOMReaderWriter {
    /**
     * Kept only so it can be passed to createAddEditor during read.
     */
    Foundation.ApplicationContext applicationContext;

    public LabelReaderWriter(Foundation.ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void read(Element labelElement, final ServiceDirector serviceDirector, final AddService addService, Librarian librarian, LogicBlock target, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifierLord valueSetIdentifierLord, SerializeErrorInteraction serializeErrorInteraction, final ResourceInputter resourceInputter, MultiblockHeritageStack heritage, ResourceDirector resourceDirector, LanguageLocaleCorrelator languageLocaleCorrelator, GraphicPropertyService.GraphicInfo graphicInfo, ControlProgram controlProgram) {
        LabelDefinition labelDefinition = (LabelDefinition) librarian.getDefinition("input-label");
        // A missing definition, or a null editor below, makes read return without doing anything
        // and without reporting an error.
        if (labelDefinition == null)
            return;
        // Always uses the default value set identifier; the locale children read below do not
        // affect this choice.
        AddLabelEditor editor = (AddLabelEditor) labelDefinition.createAddEditor(serviceDirector, false, null, target, displayedFieldEditorInfo, displayedFieldEditorInfo, valueSetIdentifierLord.getDefaultValueSetIdentifier(), resourceDirector, graphicInfo, applicationContext, null, controlProgram);
        if (editor == null)
            return;
        String referenceName = labelElement.getAttributeValue("reference-name");
        String isInputText = labelElement.getAttributeValue("is_input");
        // An element without is_input makes this call throw NullPointerException; any value other
        // than exactly "true", such as "TRUE", gives false.
        boolean isInput = isInputText.equals("true");
        Point location = NativeFormatConstants.readPoint(labelElement);

        editor.setReferenceName(referenceName);
        editor.setInput(isInput);
        // Each locale child overwrites the display name, so the last child's value wins; the
        // child's locale attribute is never read.
        for (final Object o : labelElement.getChildren("locale")) {
            Element nameElement = (Element) o;
            String displayName = nameElement.getAttributeValue("value");
            editor.setDisplayName(displayName);
        }
        // The location is applied only after the reference name, input flag and display name are
        // all set on the editor.
        editor.setFinalLocation(location, false);
    }

    public void write(Element parentElement, Object objectToWrite, SerializeErrorInteraction serializeErrorInteraction, List<ValueSetIdentifier> valueSets) {
        Label label = (Label) objectToWrite;

        //write out basic information
        Element labelElement = NativeFormatConstants.addElement(parentElement, "label", label.getReferenceName(), null);
        // Literal true/false, matching the exact "true" comparison done in read.
        labelElement.setAttribute("is_input", (label.isInput()) ? "true" : "false");
        // The reference name is stored again as the reference-name attribute because that
        // attribute is what read takes it from.
        labelElement.setAttribute("reference-name", label.getReferenceName());
        NativeFormatConstants.writePoint(labelElement, label.getJunctionPoint());

        // The same display name is written once per value set and tagged with that set's language
        // code, so value sets for English and French give two locale children, "en" and "fr", with
        // identical values.
        for (ValueSetIdentifier valueSetIdentifier : valueSets) {
            String displayName = label.getDisplayName();

            Element nameElement = new Element("locale");
            labelElement.addContent(nameElement);
            nameElement.setAttribute("locale", valueSetIdentifier.getLanguageInfo().getLocale().getLanguage());
            nameElement.setAttribute("value", displayName);
        }
    }
}
