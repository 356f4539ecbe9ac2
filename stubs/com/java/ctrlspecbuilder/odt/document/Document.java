/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the work is done here.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;
import com.java.ctrlspecbuilder.odt.zip.ZipStreamDataInputter;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document being filled from an ODT template: the template's entries, with content.xml and
 * styles.xml parsed so that placeholders, templates, sections and conditionals can be worked on.
 * A section named "Templates" holds patterns only and is taken out of the body.
 */
public class Document {
    static final String CONTENT = "content.xml";
    static final String STYLES = "styles.xml";
    private static final String TEMPLATES_SECTION = "Templates";

    private final String name;
    private final DocumentTemplate documentTemplate;
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    private final Map<String, UpdateEntry> updateEntries = new LinkedHashMap<String, UpdateEntry>();
    private final Templates templates;
    private final Placeholders placeholders;
    private final Sections sections;
    private final Conditionals conditionals;
    /** The patterns section, kept apart so its tables can still be found as templates. */
    private org.dom4j.Element templatesHolder;

    /**
     * @throws IllegalStateException when the template is not available or not a valid ODT
     */
    public Document(String name, DocumentTemplate documentTemplate) {
        this.name = name;
        this.documentTemplate = documentTemplate;
        ZipStreamDataInputter inputter = documentTemplate.getDocumentTemplateZipInputter();
        if (inputter == null)
            throw new IllegalStateException("ODT template '" + documentTemplate.getTemplateFileName() + "' is not available");
        for (String entryName : inputter.getEntryNames())
            entries.put(entryName, inputter.getEntry(entryName));
        for (String xmlName : new String[]{CONTENT, STYLES}) {
            byte[] data = entries.get(xmlName);
            if (data != null)
                updateEntries.put(xmlName, new UpdateEntry(xmlName, parse(xmlName, data)));
        }
        if (getContent() == null)
            throw new IllegalStateException("ODT template '" + documentTemplate.getTemplateFileName() + "' has no " + CONTENT);
        templates = new Templates(this);
        org.dom4j.Element patterns = findSection(getContent().getRootElement(), TEMPLATES_SECTION);
        if (patterns != null) {
            patterns.detach();
            templatesHolder = patterns;
        }
        placeholders = new Placeholders(getContent(), getStyles());
        sections = new Sections(getContent());
        conditionals = new Conditionals(getContent());
    }

    org.dom4j.Element getTemplatesHolder() {
        return templatesHolder;
    }

    private static org.dom4j.Document parse(String entryName, byte[] data) {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            // the parser does not know the feature; the template is our own data
        }
        try {
            return reader.read(new ByteArrayInputStream(data));
        } catch (DocumentException e) {
            throw new IllegalStateException("Cannot parse " + entryName + " of the ODT template", e);
        }
    }

    private static org.dom4j.Element findSection(org.dom4j.Element element, String sectionName) {
        if (Odf.TEXT.getURI().equals(element.getNamespaceURI()) && "section".equals(element.getName())
                && sectionName.equals(element.attributeValue(Odf.text("name"))))
            return element;
        for (org.dom4j.Element child : element.elements()) {
            org.dom4j.Element found = findSection(child, sectionName);
            if (found != null)
                return found;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public DocumentTemplate getDocumentTemplate() {
        return documentTemplate;
    }

    public Templates getTemplates() {
        return templates;
    }

    public Placeholders getPlaceholders() {
        return placeholders;
    }

    public Sections getSections() {
        return sections;
    }

    public Conditionals getConditionals() {
        return conditionals;
    }

    /**
     * @return the parsed XML entry (content.xml or styles.xml), or null
     */
    public UpdateEntry getUpdateEntry(String entryName) {
        return updateEntries.get(entryName);
    }

    org.dom4j.Document getContent() {
        UpdateEntry entry = updateEntries.get(CONTENT);
        return entry == null ? null : entry.getXml();
    }

    org.dom4j.Document getStyles() {
        UpdateEntry entry = updateEntries.get(STYLES);
        return entry == null ? null : entry.getXml();
    }

    /**
     * Renders what was added and returns the entries of the finished document, in template order.
     */
    Map<String, byte[]> finish() {
        placeholders.apply();
        sections.apply();
        Map<String, byte[]> result = new LinkedHashMap<String, byte[]>(entries);
        for (UpdateEntry entry : updateEntries.values())
            result.put(entry.getName(), entry.getXml().asXML().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return result;
    }
}
